/*
 * Holds the local player's charge in two static fields. start and stop reset the count, and tick
 * advances it only while a blast type is set. fraction turns the count into the bar's fill, and a
 * null type means nothing is charging.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.BlastType;

/**
 * The local player's blast charge, counted on the client while the key is held so the HUD bar
 * fills in step with the server's own count.
 */
public final class ClientBlastCharge {
    private ClientBlastCharge() {}

    private static BlastType type;
    private static int ticks;

    /** A press: charging starts again from empty. */
    public static void start(BlastType blast) {
        type = blast;
        ticks = 0;
    }

    /** The release: the charge is gone. */
    public static void stop() {
        type = null;
        ticks = 0;
    }

    /** One client tick of charging; the count stops at a full charge, as the server's does. */
    public static void tick() {
        if (type != null && ticks < BlastType.FULL_CHARGE_TICKS) ticks++;
    }

    public static boolean isCharging() {
        return type != null;
    }

    /** The blast being charged, or null. */
    public static BlastType type() {
        return type;
    }

    /** 0 to 1 over the full charge: 20 of 40 ticks gives 0.5. */
    public static float fraction() {
        // The min keeps the fill at 1 even if ticks ever exceeds the full count.
        return Math.min(1f, ticks / (float) BlastType.FULL_CHARGE_TICKS);
    }
}
