package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Charge fill for meteor orbs. The server reports a wanted fill per orb; the
 * client eases each orb's shown fill toward that target every tick instead of
 * jumping straight to the last reported value.
 */
public final class ClientMeteor {
    private ClientMeteor() { }

    private record Ball(float shown, float target) { }

    private static final Map<Integer, Ball> BALLS = new ConcurrentHashMap<>();

    /** Fraction of the remaining gap closed per client tick. */
    private static final float EASE = 0.45f;

    public static void set(int entityId, float fill) {
        // A fill of zero or less starts a fade-out: the shown value is kept and the target set to
        // 0, so tickAll eases it down. An unknown orb, or one already at almost nothing, is
        // dropped at once.
        if (fill <= 0) {
            Ball b = BALLS.get(entityId);
            if (b == null || b.shown <= 0.001f) {
                BALLS.remove(entityId);
            } else {
                BALLS.put(entityId, new Ball(b.shown, 0f));
            }
            return;
        }
        Ball b = BALLS.get(entityId);
        // A new orb starts from 0 shown, so it grows in rather than popping to its target.
        BALLS.put(entityId, new Ball(b == null ? 0f : b.shown, fill));
    }

    /** Eases every orb one step; orbs fading out to nothing are dropped. */
    public static void tickAll() {
        for (var entry : BALLS.entrySet()) {
            Ball b = entry.getValue();
            // From 0 toward 1 the shown value goes 0.45, 0.6975, 0.834 and so on, never quite
            // reaching the target.
            float next = b.shown + (b.target - b.shown) * EASE;
            if (b.target <= 0f && next < 0.005f) {
                // ConcurrentHashMap allows removal while iterating over its entries.
                BALLS.remove(entry.getKey());
            } else {
                entry.setValue(new Ball(next, b.target));
            }
        }
    }

    public static float fill(int entityId) {
        Ball b = BALLS.get(entityId);
        return b == null ? 0f : b.shown;
    }

    public static void clear() {
        BALLS.clear();
    }
}
