/*
 * A single static flag, written by set and read by isActive, that starts false.
 */
package com.galriria.supesmod.client;

/** Whether the local player's Ghost Rider is out, as synced from the server. */
public final class ClientGhostRider {
    private ClientGhostRider() {}

    private static boolean active;

    public static void set(boolean on) {
        active = on;
    }

    public static boolean isActive() {
        return active;
    }
}
