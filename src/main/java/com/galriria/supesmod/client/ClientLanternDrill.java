package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lantern drill render state per wielder. The spin speed is not synced: each tick it eases
 * toward the synced {@code cutting} target, and the angle accumulates from it, so the drill
 * winds up and spins down smoothly.
 */
public final class ClientLanternDrill {
    private ClientLanternDrill() {}

    /**
     * One drill. {@code angle}/{@code rate} are client render state advanced in {@link #tick};
     * a new drill starts at {@code 0/0}.
     */
    public record Drill(int rgb, boolean cutting, float angle, float rate) {}

    private static final Map<Integer, Drill> DRILLS = new ConcurrentHashMap<>();

    /** Degrees per tick at full speed. */
    private static final float SPIN = 23f;
    /** Per-tick ease factor toward the target speed. */
    private static final float SPOOL = 0.18f;

    public static void set(int entityId, boolean out, int rgb, boolean cutting) {
        if (!out) DRILLS.remove(entityId);
        else {
            // Keep the eased speed/angle across a re-sync so the glide never resets.
            Drill was = DRILLS.get(entityId);
            // Colour and cutting are replaced; angle and rate carry over.
            DRILLS.put(entityId, new Drill(rgb, cutting,
                    was == null ? 0f : was.angle(), was == null ? 0f : was.rate()));
        }
    }

    /**
     * Advances every drill one tick: eases {@code rate} toward {@code cutting ? 1 : 0},
     * then accumulates {@code angle} by it.
     */
    public static void tick() {
        for (Map.Entry<Integer, Drill> e : DRILLS.entrySet()) {
            Drill d = e.getValue();
            float target = d.cutting() ? 1f : 0f;
            // An exponential ease. From rest the rate goes 0.18 and then 0.3276; from full speed
            // it goes 0.82 and then 0.6724.
            float rate = d.rate() + (target - d.rate()) * SPOOL;
            // Without this cutoff the ease would only approach 0. From full speed it drops below
            // 0.004 after 28 ticks.
            if (rate < 0.004f) rate = 0f; // settle at true rest so the drill actually stops
            // The modulo keeps the angle within 0..360 however long the drill spins. setValue
            // writes back into the map.
            e.setValue(new Drill(d.rgb(), d.cutting(), (d.angle() + SPIN * rate) % 360f, rate));
        }
    }

    /** The drill's current render state, or {@code null} when this wielder has no drill out. */
    public static Drill get(int entityId) {
        return DRILLS.get(entityId);
    }

    public static boolean out(int entityId) {
        return DRILLS.containsKey(entityId);
    }

    /** Every wielder's drill. */
    public static java.util.Map<Integer, Drill> all() {
        // Callers get the live map itself, not a copy.
        return DRILLS;
    }

    public static void clear() {
        DRILLS.clear();
    }
}
