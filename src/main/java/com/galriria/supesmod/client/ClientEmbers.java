package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The One For All embers HUD: a large countdown clock while the embers burn, and a cooldown line
 * once they have gone cold.
 */
public final class ClientEmbers {

    private ClientEmbers() {}

    private static int left;
    private static int cold;
    private static long at;

    /**
     * Both values are ticks. Stamping the wall-clock time lets render count down between updates.
     */
    public static void set(int l, int c) {
        left = l;
        cold = c;
        at = System.currentTimeMillis();
    }

    private static String clock(int ticks) {
        // Ticks become whole seconds, and negatives show as 0:00. For example, 2450 ticks is 122
        // s, shown as "2:02".
        int s = Math.max(0, ticks) / 20;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    public static void render(GuiGraphics g, Minecraft mc) {
        // Shown only to whoever carries One For All, and only while something is counting down.
        if (!ClientPowerState.owns(Power.ONE_FOR_ALL) || (left <= 0 && cold <= 0)) {
            return;
        }
        // Ticks passed since the last update, counted on the wall clock.
        int gone = (int) ((System.currentTimeMillis() - at) / 50);
        int w = g.guiWidth();

        if (left > 0) {
            int t = left - gone;
            // The last minute, the screen is tinted.
            if (t < 1200) {
                g.fill(0, 0, w, g.guiHeight(), 0x30404048);
            }

            String s = clock(t);
            // Blinks in the last 30 seconds, warmer colours as time runs out.
            int col = t < 600 ? ((gone / 5) % 2 == 0 ? 0xFFFF4030 : 0xFFFFA080) : t < 1200 ? 0xFFFFB040 : 0xFFFFE070;

            // Drawn at double size near the top of the screen.
            g.pose().pushPose();
            g.pose().translate(w / 2f, 22, 0);
            g.pose().scale(2.0f, 2.0f, 1);
            g.drawCenteredString(mc.font, s, 0, 0, col);
            g.pose().popPose();
            g.drawCenteredString(mc.font, Component.translatable("gui.galriria.ofa.embers"), w / 2, 12, 0xFFB09060);
        } else {
            // Once the cooldown runs out the line stays at 0:00, until set brings new values.
            String s = Component.translatable("gui.galriria.ofa.embers_cold", clock(cold - gone)).getString();
            g.drawCenteredString(mc.font, s, w / 2, 14, 0xFF8090A0);
        }
    }
}
