package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lantern bubbles per holder: which entity each holder's bubble holds, and its colour.
 */
public final class ClientLanternBubble {
    private ClientLanternBubble() {}

    /** The held entity's id and the bubble colour. */
    public record Held(int heldId, int rgb) {}

    private static final Map<Integer, Held> BUBBLES = new ConcurrentHashMap<>();

    public static void set(int holderId, int heldId, int rgb, boolean up) {
        // When up is false the entry is removed and heldId and rgb are ignored.
        if (up) BUBBLES.put(holderId, new Held(heldId, rgb));
        else BUBBLES.remove(holderId);
    }

    public static Held of(int holderId) {
        return BUBBLES.get(holderId);
    }

    public static boolean any() {
        return !BUBBLES.isEmpty();
    }

    public static Iterable<Map.Entry<Integer, Held>> all() {
        // This is the live entry view of the concurrent map. Iterating it while other threads
        // write never throws.
        return BUBBLES.entrySet();
    }

    public static void clear() {
        BUBBLES.clear();
    }
}
