/*
 * Caches one scan result (entity id, health, max health, effect and power strings) with the
 * wall-clock time it arrived. has() only succeeds for the matching id within 3 s, while the
 * getters return the last values whatever their age.
 */
package com.galriria.supesmod.client;

import java.util.List;

/** 最近一次扫描结果的 client 缓存，3 秒内有效。[UI] 文字怎么摆。 */
public final class ClientScan {
    private ClientScan() {}

    private static int entityId = -1;
    private static float health, maxHealth;
    private static List<String> effects = List.of();
    private static List<String> powers = List.of();
    private static long stamp;

    public static void set(
            int id, float hp, float max, List<String> fx, List<String> pw) {
        entityId = id;
        health = hp;
        maxHealth = max;
        // A null list becomes empty, and List.copyOf takes a snapshot, so later changes by the
        // caller do not show here.
        effects = fx == null ? List.of() : List.copyOf(fx);
        powers = pw == null ? List.of() : List.copyOf(pw);
        stamp = System.currentTimeMillis();
    }

    /** 该实体此刻有有效扫描（3 秒内）。 */
    public static boolean has(int id) {
        return entityId == id && System.currentTimeMillis() - stamp < 3000L;
    }

    public static float health() {
        return health;
    }

    public static float maxHealth() {
        return maxHealth;
    }

    public static List<String> effects() {
        return effects;
    }

    public static List<String> powers() {
        return powers;
    }

    /**
     * After reset to -1, has() fails for every id other than -1; the health values are left
     * untouched.
     */
    public static void clear() {
        entityId = -1;
        effects = List.of();
        powers = List.of();
    }
}
