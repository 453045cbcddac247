package com.galriria.supesmod.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Client memory of who is at super speed, at what level and with which colour. */
public final class ClientSpeed {
    private ClientSpeed() {}

    private static final Map<Integer, Integer> RUNNING = new ConcurrentHashMap<>();

    // Colour per running entity.
    private static final Map<Integer, Integer> COLOUR = new ConcurrentHashMap<>();

    /**
     * A level of zero or below drops the entity from both maps, so running() turns false, level()
     * returns 0 and colour() falls back to its default.
     */
    public static void set(int entityId, int level, int colour) {
        if (level <= 0) {
            RUNNING.remove(entityId);
            COLOUR.remove(entityId);
        } else {
            RUNNING.put(entityId, level);
            COLOUR.put(entityId, colour);
        }
    }

    public static boolean running(int entityId) {
        return RUNNING.containsKey(entityId);
    }

    public static int level(int entityId) {
        return RUNNING.getOrDefault(entityId, 0);
    }

    public static int colour(int entityId) {
        return COLOUR.getOrDefault(entityId, 0xFFE8D21E);
    }

    /** Everyone we know is running. */
    public static Set<Integer> everyone() {
        // This is a live view of RUNNING, so later set calls show up in it.
        return RUNNING.keySet();
    }

    public static void clear() {
        RUNNING.clear();
        COLOUR.clear();
    }
}
