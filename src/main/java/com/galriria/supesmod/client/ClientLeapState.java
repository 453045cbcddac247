package com.galriria.supesmod.client;

/**
 * Leap charge state as synced from the server: whether charging, and the charge fraction.
 */
public final class ClientLeapState {
    private ClientLeapState() {}

    private static boolean charging;
    private static float fraction;

    /**
     * Both values are replaced together; the fraction is stored as given, without clamping.
     */
    public static void set(boolean charging, float fraction) {
        ClientLeapState.charging = charging;
        ClientLeapState.fraction = fraction;
    }

    public static boolean isCharging() { return charging; }
    public static float getFraction() { return fraction; }
}
