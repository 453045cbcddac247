package com.galriria.supesmod.client;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which entities carry a matrix. A {@link Set} rather than a map: membership is the state.
 */
public final class ClientMatrix {
    private ClientMatrix() {}

    private static final Set<Integer> CARRIERS = ConcurrentHashMap.newKeySet();

    /** Full replace with the given ids. */
    public static void set(List<Integer> ids) {
        // Ids absent from the list are dropped and duplicates collapse to one entry.
        CARRIERS.clear();
        CARRIERS.addAll(ids);
    }

    public static boolean carries(int entityId) {
        return CARRIERS.contains(entityId);
    }

    /** True if anyone carries a matrix. */
    public static boolean any() {
        return !CARRIERS.isEmpty();
    }

    public static void clear() {
        CARRIERS.clear();
    }
}
