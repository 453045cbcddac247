package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-entity frost state for rendering: how much frost to draw on an entity
 * and whether it is iced. Entries with no frost and no ice are dropped.
 */
public final class ClientSuitFrost {
    private ClientSuitFrost() {}

    private record Cold(float frost, boolean iced) {}

    /**
     * Keyed by entity id.
     */
    private static final Map<Integer, Cold> COLD = new ConcurrentHashMap<>();

    public static void set(int entityId, float frost, boolean iced) {
        // Dropping empty entries keeps the map to frosted entities; a removed id reads as no frost
        // and not iced.
        if (frost <= 0F && !iced) {
            COLD.remove(entityId);
        } else {
            COLD.put(entityId, new Cold(frost, iced));
        }
    }

    /** The entity's frost level, 0 when none is stored. */
    public static float frost(int entityId) {
        Cold c = COLD.get(entityId);
        return c == null ? 0F : c.frost();
    }

    public static boolean iced(int entityId) {
        Cold c = COLD.get(entityId);
        return c != null && c.iced();
    }

    public static void clear() { COLD.clear(); }
}
