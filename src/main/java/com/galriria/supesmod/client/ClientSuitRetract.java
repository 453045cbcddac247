package com.galriria.supesmod.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The suit's retract peel (CLIENT ONLY): a fade-out of the armour once an
 * entity stops wearing the suit. Advanced once per tick per entity; the peel
 * only starts on the edge from wearing to not wearing.
 */
public final class ClientSuitRetract {
    private ClientSuitRetract() {}

    /** Ticks for the peel to run from full armour to gone. */
    public static final float TICKS = 20F;

    private record Peel(float previous, float current) {}
    private static final Map<Integer, Peel> PEELING = new ConcurrentHashMap<>();
    /** Who was dressed last tick: the start-of-peel test is a wear EDGE, not
     *  mere absence of armour (see {@link #tick}). */
    private static final Set<Integer> WAS_ON = ConcurrentHashMap.newKeySet();

    /**
     * Advance one entity's peel by a tick: wearing cancels any peel, the first
     * tick after wearing starts one at full armour, and a running peel fades
     * out over {@link #TICKS} ticks.
     */
    public static void tick(int entityId, boolean wearing) {
        if (wearing) {
            WAS_ON.add(entityId);
            PEELING.remove(entityId);
            return;
        }
        // remove is true only if the entity was wearing last tick, so an entity never seen dressed
        // never peels.
        if (WAS_ON.remove(entityId)) {
            // Fresh retract: start at full armour and strip over TICKS.
            PEELING.put(entityId, new Peel(1F, 1F));
            return;
        }
        Peel p = PEELING.get(entityId);
        if (p == null) return;
        // Falls 0.05 per tick and reaches 0 after 20 ticks.
        float cur = Math.max(0F, p.current() - 1F / TICKS);
        // One extra tick at 0 lets previous reach 0 too, so the interpolation ends at 0 before the
        // entry goes.
        if (cur <= 0F && p.current() <= 0F) { PEELING.remove(entityId); return; }
        PEELING.put(entityId, new Peel(p.current(), cur));
    }

    /** How much of the armour is still on the body this frame, 0..1 (0 when no peel is running). */
    public static float remaining(int entityId, float partialTick) {
        Peel p = PEELING.get(entityId);
        // No peel reads the same as fully peeled.
        if (p == null) return 0F;
        return p.previous() + (p.current() - p.previous()) * partialTick;
    }

    public static void clear() { PEELING.clear(); WAS_ON.clear(); }
}
