/*
 * Keeps a thread-safe set of entity ids whose faceplate is open; set adds or removes an id, open
 * checks membership, clear empties it.
 */
package com.galriria.supesmod.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side set of entities whose Faceplate is open. */
public final class ClientFaceplate {

    private ClientFaceplate() {}

    private static final Set<Integer> OPEN = ConcurrentHashMap.newKeySet();

    public static void set(int entityId, boolean open) {
        // Repeating a value is harmless, since adding a present id or removing an absent one
        // changes nothing.
        if (open) OPEN.add(entityId);
        else OPEN.remove(entityId);
    }

    public static boolean open(int entityId) {
        return OPEN.contains(entityId);
    }

    public static void clear() {
        OPEN.clear();
    }
}
