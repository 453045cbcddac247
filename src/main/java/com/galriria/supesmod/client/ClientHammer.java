package com.galriria.supesmod.client;

public final class ClientHammer {
    private static boolean out;
    private static long since;

    /** How long after the hammer goes out a {@link #clear} is ignored. */
    private static final long SETTLE_MS = 1000;

    private ClientHammer() {}

    public static boolean out() { return out; }

    public static void setOut(boolean value) {
        out = value;
        // Only setting the flag to true restarts the settle window.
        if (value) since = System.currentTimeMillis();
    }

    /** Clears the out flag, unless it was set less than {@link #SETTLE_MS} ago. */
    public static void clear() {
        // A clear arriving within one second of setOut(true) is dropped.
        if (out && System.currentTimeMillis() - since < SETTLE_MS) return; // let the catch settle
        out = false;
    }

    /** Clears the flag unconditionally. */
    public static void reset() {
        out = false;
        since = 0;
    }
}
