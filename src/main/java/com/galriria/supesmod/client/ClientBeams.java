/*
 * Tracks which beam each entity fires in two concurrent collections keyed by entity id: a map of
 * beam records and a set of off-hand ids. Every overload of set funnels into the five-argument
 * one, which updates both collections together. get and mainHand read them, all hands out the live
 * map, and clear empties both.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.BeamType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Client mirror of each entity's beam: which beam is firing, at what scale and tint, and from
 *  which hand. Drives {@link BeamRenderer} and the arm poses. */
public final class ClientBeams {
    private ClientBeams() {}

    /** A tint of 0 keeps the beam type's own colours. */
    public record Beam(BeamType type, float scale, int tint) {}

    private static final Map<Integer, Beam> BEAMS = new ConcurrentHashMap<>();
    /** Entities whose beam fires from the off hand; absent means the main hand. */
    private static final java.util.Set<Integer> OFF_HAND = ConcurrentHashMap.newKeySet();

    /** Starts or replaces a beam; an empty or unknown id stops it. */
    public static void set(int entityId, String beamId, float scale, int tint, boolean mainHand) {
        BeamType type = BeamType.byId(beamId);
        // The hand entry goes too, so no stale off-hand id outlives its beam.
        if (type == null) {
            BEAMS.remove(entityId);
            OFF_HAND.remove(entityId);
            return;
        }
        BEAMS.put(entityId, new Beam(type, scale, tint));
        if (mainHand) OFF_HAND.remove(entityId); else OFF_HAND.add(entityId);
    }

    /** As the server's overloads: the tint falls back to 0 and the main hand is assumed. */
    public static void set(int entityId, String beamId, float scale) {
        set(entityId, beamId, scale, 0, true);
    }

    /**
     * This gives scale 1, tint 0 and the main hand.
     */
    public static void set(int entityId, String beamId) {
        set(entityId, beamId, 1f);
    }

    /** The beam this entity is firing, or null. */
    public static BeamType get(int entityId) {
        Beam b = BEAMS.get(entityId);
        return b == null ? null : b.type();
    }

    /** True unless the entity's beam fires from the off hand. */
    public static boolean mainHand(int entityId) {
        return !OFF_HAND.contains(entityId);
    }

    /**
     * This is the map itself, not a copy, so callers see later updates.
     */
    public static Map<Integer, Beam> all() {
        return BEAMS;
    }

    public static void clear() {
        BEAMS.clear();
        OFF_HAND.clear();
    }
}
