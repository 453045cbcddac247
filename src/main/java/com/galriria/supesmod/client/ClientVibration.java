package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Active Vibration / negative-vibration shake per entity. */
public final class ClientVibration {
    private ClientVibration() {}

    /**
     * Presence means shaking. The value holds the negative flag.
     */
    private static final Map<Integer, Boolean> SHAKING = new ConcurrentHashMap<>();

    public static void set(int entityId, boolean on, boolean negative) {
        // Turning off also drops the negative flag.
        if (on) SHAKING.put(entityId, negative); else SHAKING.remove(entityId);
    }

    /** True while this entity is vibrating. */
    public static boolean on(int entityId) { return SHAKING.containsKey(entityId); }

    /** True when the vibration is negative. False if not shaking. */
    public static boolean negative(int entityId) { return Boolean.TRUE.equals(SHAKING.get(entityId)); }

    public static void clear() { SHAKING.clear(); }
}
