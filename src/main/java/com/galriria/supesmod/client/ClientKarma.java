/*
 * Keeps one static karma int, zero until set replaces it; get reads it back.
 */
package com.galriria.supesmod.client;

/**
 * This client's own karma value.
 */
public final class ClientKarma {
    private ClientKarma() {}

    private static int karma = 0;

    public static void set(int value) { karma = value; }

    public static int get() { return karma; }
}
