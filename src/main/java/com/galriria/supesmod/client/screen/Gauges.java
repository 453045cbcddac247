package com.galriria.supesmod.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Shared gauges for the machine screens: a charge tube that fills up from
 * its bottom, and a flame strip that fills from the left.
 */
public final class Gauges {
    private static final int CHARGE_HOT = 0xFFE8A020;
    private static final int CHARGE_COOL = 0xFF8A4A08;
    private static final int FLAME_HOT = 0xFFFFC65A;
    private static final int FLAME_COOL = 0xFFE0661E;

    /** Colours of the item gauge. */
    private static final int ITEM_FULL = 0xFF48C8F0;
    private static final int ITEM_LOW = 0xFF1A6A88;

    private Gauges() {}

    /** A bottom-up charge tube. */
    public static void charge(GuiGraphics g, int x, int y, int w, int h, float fill) {
        bar(g, x, y, w, h, fill, CHARGE_COOL, CHARGE_HOT);
    }

    /** A bottom-up tube in the item colours, the twin of {@link #charge}. */
    public static void item(GuiGraphics g, int x, int y, int w, int h, float fill) {
        bar(g, x, y, w, h, fill, ITEM_LOW, ITEM_FULL);
    }

    private static void bar(GuiGraphics g, int x, int y, int w, int h, float fill,
            int cool, int hot) {
        // Fill is clamped to 0..1 and rounded to whole pixels. Half of a 50 px tube is 25 px,
        // running from y + 25 to y + 50, and zero draws nothing.
        int filled = Math.round(Mth.clamp(fill, 0f, 1f) * h);
        if (filled <= 0) return;
        int top = y + h - filled;
        g.fill(x, top, x + w, y + h, cool);
        // A 2 px hot band sits on the fill's top edge. The min keeps it inside the tube when only
        // 1 px is filled.
        g.fill(x, top, x + w, Math.min(y + h, top + 2), hot);
    }

    /** The flame strip: fills left-to-right, with a hot band along its top. */
    public static void flame(GuiGraphics g, int x, int y, int w, int h, float fill) {
        int filled = Math.round(Mth.clamp(fill, 0f, 1f) * w);
        if (filled <= 0) return;
        g.fill(x, y, x + filled, y + h, FLAME_COOL);
        // The hot band runs along the strip's top, across the filled width only.
        g.fill(x, y, x + filled, y + 2, FLAME_HOT);
    }

    /** Hover readout of stored and total energy over a gauge's area. */
    public static void chargeTooltip(GuiGraphics g, Screen screen, int mouseX, int mouseY,
            int x, int y, int w, int h, int stored, int capacity) {
        // Same half-open bounds as the screens' hit tests.
        if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
            g.renderTooltip(screen.getMinecraft().font,
                    Component.translatable("gui.galriria.energy", stored, capacity),
                    mouseX, mouseY);
        }
    }
}
