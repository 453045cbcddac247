/*
 * Caches rage per entity id in a concurrent map. set stores only positive values and removes the
 * entry otherwise, so get's default of 0 covers both absent and cleared entities.
 */
package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Current rage per entity, as synced from the server. */
public final class ClientRage {

    private ClientRage() {}

    private static final Map<Integer, Float> RAGE = new ConcurrentHashMap<>();

    public static void set(int entityId, float rage) {
        if (rage <= 0f) RAGE.remove(entityId);
        else RAGE.put(entityId, rage);
    }

    public static float get(int entityId) {
        Float r = RAGE.get(entityId);
        return r == null ? 0f : r;
    }

    public static void clear() {
        RAGE.clear();
    }
}
