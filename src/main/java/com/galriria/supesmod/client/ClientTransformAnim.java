package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Power;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side transformation animation progress: advances linearly while
 * transformed, and is dropped on detransform.
 */
public final class ClientTransformAnim {
    /**
     * A missing entry reads as 1 in get(), so an entity that was never ticked shows as fully
     * changed.
     */
    private static final Map<Integer, Float> PROGRESS = new ConcurrentHashMap<>();
    private ClientTransformAnim() {}

    /** Duration of the change animation, in ticks. */
    public static int duration(Power power) {
        // Durations are in ticks, at 20 per second. Returning 1 means the change completes in a
        // single tick.
        return switch (power) {
            case HULK, RED_HULK, ABOMINATION -> 60;            // ~3s
            case SYMBIOTE, LANTERN, HUMAN_TORCH -> 20;         // ~1s
            case BLACK_PANTHER          -> 24;
            case SHAZAM                 -> 24;
            case ATTACK_TITAN, ARMORED_TITAN, COLOSSAL_TITAN -> 40;
            case GHOST_RIDER            -> 100;
            default                     -> 1;                  // instant change (snaps)
        };
    }

    /** Advance one tick toward the target state. */
    public static void tick(int entityId, boolean active, int durationTicks) {
        float p = PROGRESS.getOrDefault(entityId, 0f);
        if (active) {
            // The step is 1/duration, so 60 gives 1/60 per tick. Math.max keeps a zero or negative
            // duration from dividing by zero.
            p = Math.min(1f, p + 1f / Math.max(1, durationTicks));
            PROGRESS.put(entityId, p);
        } else {
            // Dropping the entry makes get() return 1 again, not 0.
            PROGRESS.remove(entityId);
        }
    }

    // ── Departure-ring fade (client-only) ───────
    private static final Map<Integer, Float> DOWN = new ConcurrentHashMap<>();
    private static final Map<Integer, String> DOWN_CORPS = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> WAS_UP = new ConcurrentHashMap<>();

    /** Detect up->down transitions; with a corps given, starts a ~1s fade-out
     *  remembered with that corps. */
    public static void tickRing(int entityId, boolean active, String corps) {
        // This must run every tick. WAS_UP holds the state from the previous call to detect the
        // transition.
        boolean was = WAS_UP.getOrDefault(entityId, false);
        WAS_UP.put(entityId, active);
        // Going active cancels a running fade. DOWN_CORPS is left as is.
        if (active) { DOWN.remove(entityId); return; }
        // A fade starts only on the tick of the up-to-down transition, and only with a non-empty
        // corps. That tick does not count down.
        if (was && corps != null && !corps.isEmpty()) {
            DOWN.put(entityId, 1f);
            DOWN_CORPS.put(entityId, corps);
            return;
        }
        Float left = DOWN.get(entityId);
        if (left != null) {
            // The fade takes about 20 ticks from 1 to 0. Both maps are cleared once it runs out.
            float next = left - 1f / 20f; // ~1s fade
            if (next <= 0f) {
                DOWN.remove(entityId); DOWN_CORPS.remove(entityId);
            } else DOWN.put(entityId, next);
        }
    }

    /** -1 = no departure animation; else 1..0 remaining fade. */
    public static float ringDown(int entityId) {
        return DOWN.getOrDefault(entityId, -1f);
    }

    public static String ringDownCorps(int entityId) {
        return DOWN_CORPS.get(entityId);
    }

    /** 0..1 fraction of the change animation complete (1 when not animating). */
    public static float get(int entityId) {
        return PROGRESS.getOrDefault(entityId, 1f);
    }

    public static void clear() { PROGRESS.clear(); DOWN.clear(); DOWN_CORPS.clear(); WAS_UP.clear(); }
}
