package com.galriria.supesmod.client;

import com.galriria.supesmod.client.screen.RingOfferScreen;
import com.galriria.supesmod.power.LanternColor;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

/** Client state of a pending lantern ring offer, shown in {@link RingOfferScreen}. */
public final class ClientRingOffer {

    private ClientRingOffer() {}

    // A single offer uses only corps; a pair offers a choice between corps and other.
    private static String corps = "";
    private static String other = "";
    private static boolean pair;
    private static long began;

    public static void set(String corpsId, boolean open) {
        if (open) {
            corps = corpsId;
            // A single offer clears any second ring left over from an earlier pair.
            other = "";
            pair = false;
            // The clock restarts on every new offer, so age() counts from the latest one.
            began = Util.getMillis();
            show();
        } else {
            close();
        }
    }

    /** Offers a choice between two rings. */
    public static void pair(String first, String second) {
        corps = first;
        other = second;
        pair = true;
        began = Util.getMillis();
        show();
    }

    private static void show() {
        Minecraft mc = Minecraft.getInstance();
        // The offer screen replaces any screen currently open.
        mc.setScreen(new RingOfferScreen());
    }

    private static void close() {
        corps = "";
        other = "";
        pair = false;
        // Only dismiss the offer screen, never another one.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof RingOfferScreen) {
            mc.setScreen(null);
        }
    }

    public static boolean open() {
        // Whether an offer is open depends only on corps being non-empty.
        return !corps.isEmpty();
    }

    public static boolean isPair() {
        return pair;
    }

    public static String first() {
        return corps;
    }

    public static String second() {
        return other;
    }

    public static float age() {
        // The result is elapsed seconds since the latest offer, for example 2500 ms gives 2.5.
        return (Util.getMillis() - began) / 1000f;
    }

    public static int colourOf(String id) {
        // An unknown id falls back to WILL's colour.
        return LanternColor.byId(id)
                .orElse(LanternColor.WILL).rgb();
    }
}
