/*
 * Tracks kinetic charge per entity id in a concurrent map, keeping only positive values so that a
 * missing entry means not charging.
 */
package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kinetic charge per entity. 0 = not charging.
 */
public final class ClientKinetic {
    private ClientKinetic() {}

    private static final Map<Integer, Float> CHARGE = new ConcurrentHashMap<>();

    public static void set(int entityId, float charge) {
        // Non-positive charges remove the entry; get then reports 0.
        if (charge <= 0f) CHARGE.remove(entityId);
        else CHARGE.put(entityId, charge);
    }

    public static float get(int entityId) {
        Float c = CHARGE.get(entityId);
        return c == null ? 0f : c;
    }

    public static void clear() {
        CHARGE.clear();
    }
}
