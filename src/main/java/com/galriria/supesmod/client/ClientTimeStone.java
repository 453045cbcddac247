package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Active Time Stone time-stop state per entity. */
public final class ClientTimeStone {
    private ClientTimeStone() {}

    /**
     * Presence of a key is the flag. The stored value is always TRUE.
     */
    private static final Map<Integer, Boolean> ACTIVE = new ConcurrentHashMap<>();
    // Entities currently frozen by the time stop.
    private static final Map<Integer, Boolean> STOPPED = new ConcurrentHashMap<>();

    /**
     * The two flags are independent, so one id may be both the stopper and stopped.
     */
    public static void set(int entityId, boolean on, boolean stopped) {
        if (on) ACTIVE.put(entityId, Boolean.TRUE); else ACTIVE.remove(entityId);
        if (stopped) STOPPED.put(entityId, Boolean.TRUE); else STOPPED.remove(entityId);
    }

    /** True while this entity is the time-stopper. */
    public static boolean active(int entityId) {
        return ACTIVE.containsKey(entityId);
    }

    /** True while this entity is frozen by the time stop. */
    public static boolean stopped(int entityId) {
        return STOPPED.containsKey(entityId);
    }

    public static void clear() { ACTIVE.clear(); STOPPED.clear(); }
}
