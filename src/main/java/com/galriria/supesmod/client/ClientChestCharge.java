package com.galriria.supesmod.client;

import com.galriria.supesmod.power.BeamType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Client mirror of each entity's chest-beam charge, plus a short timer that keeps a fired
 *  chest beam shown. */
public final class ClientChestCharge {
    private ClientChestCharge() {}

    private static final int FIRE_TICKS = 20; // how long a fired chest beam stays shown

    /** Stores the charge as reported (removed when near zero); a positive {@code firing} shows the
     *  chest beam and (re)starts its timer. */
    public static void set(int entityId, float charge, float firing) {
        // Near-zero charges are removed rather than stored, and of() then reports 0.
        if (charge <= 0.001f) CHARGE.remove(entityId); else CHARGE.put(entityId, charge);
        if (firing > 0f) {
            ClientBeams.set(entityId, BeamType.CHEST.id(), firing);
            // Every positive firing report restarts the 20-tick timer, so repeated reports keep
            // the beam shown.
            FIRING.put(entityId, FIRE_TICKS);
        }
    }

    public static float of(int entityId) {
        return CHARGE.getOrDefault(entityId, 0f);
    }

    public static void tickAll() {
        // Removing through the iterator is permitted on this concurrent map during iteration.
        for (var it = FIRING.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            int left = e.getValue() - 1;
            // After 20 ticks without a new firing report, the entity's beam is set to an empty id.
            if (left <= 0) { it.remove(); ClientBeams.set(e.getKey(), ""); }
            else e.setValue(left);
        }
    }

    public static void clear() {
        CHARGE.clear();
        FIRING.clear();
    }

    private static final Map<Integer, Float> CHARGE = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> FIRING = new ConcurrentHashMap<>();
}
