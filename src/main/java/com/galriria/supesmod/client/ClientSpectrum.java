/*
 * Caches, as last set, one fill value per lantern colour indexed by ordinal, a bonded flag and a
 * list of tied strings; dominant picks the colour with the highest fill.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.LanternColor;

import java.util.List;

/**
 * 各灯色的填充值、是否已缔结以及绑定对的 client 缓存。
 */
public final class ClientSpectrum {
    private ClientSpectrum() {}

    private static float[] fill = new float[LanternColor.values().length];
    private static boolean bonded;
    private static List<String> tied = List.of();

    public static void set(float[] f, boolean b, List<String> t) {
        // The array and list are copied, so later changes by the sender do not reach the cache; a
        // shorter array makes get return 0 for the missing colours.
        fill = f.clone();
        bonded = b;
        tied = List.copyOf(t);
    }

    public static float get(LanternColor c) {
        int i = c.ordinal();
        return i < fill.length ? fill[i] : 0f;
    }

    public static boolean bonded() {
        return bonded;
    }

    public static List<String> tied() {
        return tied;
    }

    /** 填得最满的颜色；全为 0 时返回 null。 */
    public static LanternColor dominant() {
        LanternColor best = null;
        for (LanternColor c : LanternColor.values()) {
            // On ties the earlier colour in enum order wins, because only a strictly greater fill
            // replaces best.
            if (best == null || get(c) > get(best)) best = c;
        }
        // If the highest fill is 0 or below, the result is null.
        return best != null && get(best) > 0 ? best : null;
    }
}
