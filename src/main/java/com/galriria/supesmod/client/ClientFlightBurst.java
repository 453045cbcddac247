package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Cosmetic burst fired with the flight boost; tracks per-entity start times. Purely visual; the
 * actual speed shove is {@link ClientFlightBoost}.
 */
public final class ClientFlightBurst {

    /** Ticks the burst lasts. */
    public static final int TICKS = 14;

    private ClientFlightBurst() {}

    /** Per-entity burst start, in game time. */
    private static final Map<Integer, Long> BURSTS = new ConcurrentHashMap<>();

    public static void start(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, no start is recorded and the burst never shows.
        if (mc.level != null) BURSTS.put(entityId, mc.level.getGameTime());
    }

    /** 0..1 progress through the burst, or -1 when idle/expired. */
    public static float progress(int entityId, float partialTick) {
        Long start = BURSTS.get(entityId);
        Minecraft mc = Minecraft.getInstance();
        if (start == null || mc.level == null) return -1f;
        // Adding partialTick makes the progress smooth between game ticks.
        float elapsed = (mc.level.getGameTime() - start) + partialTick;
        // Expired entries are only removed here, so any() and all() can still include a burst
        // until its progress is read.
        if (elapsed > TICKS) {
            BURSTS.remove(entityId);
            return -1f;
        }
        // The clamp keeps progress at 0 if the game time reads earlier than the start.
        return Math.max(0f, elapsed / TICKS);
    }

    /** True while any burst is live. */
    public static boolean any() {
        return !BURSTS.isEmpty();
    }

    /** Live bursts by entity id. */
    public static Iterable<Map.Entry<Integer, Long>> all() {
        // This is a live view of the map and can include expired entries that have not been
        // removed yet.
        return BURSTS.entrySet();
    }

    public static void clear() {
        BURSTS.clear();
    }
}
