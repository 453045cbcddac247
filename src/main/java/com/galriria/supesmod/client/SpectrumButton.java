/*
 * Draws a 20x18 button as a framed face, lighter on hover, holding one bar per LanternColor scaled
 * by ClientSpectrum.get, with the bar of ClientSpectrum.dominant marked; pressing it runs the
 * given action.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.LanternColor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * A small button showing one bar per lantern colour, each as tall as the client's
 * charge in that colour, with a white tick above the dominant one.
 */
public class SpectrumButton extends Button {

    private static final int FRAME = 0xFF2B2B31;
    private static final int FACE = 0xFF1A1A20;
    private static final int FACE_HOVER = 0xFF2A2A32;

    public SpectrumButton(int x, int y, OnPress onPress) {
        super(x, y, 20, 18, Component.translatable("gui.galriria.spectrum"), onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = this.getX(), y = this.getY();
        boolean hovered = this.isHovered();

        g.fill(x, y, x + this.width, y + this.height, FRAME);
        g.fill(x + 1, y + 1, x + this.width - 1, y + this.height - 1,
                hovered ? FACE_HOVER : FACE);

        LanternColor dominant = ClientSpectrum.dominant();
        LanternColor[] colours = LanternColor.values();
        int n = colours.length;
        // The bars share a 16-pixel bay between 2-pixel side margins, rising from 3 pixels above
        // the bottom edge to at most 12 pixels tall.
        int bayLeft = x + 2, bayRight = x + this.width - 2;
        int bayW = bayRight - bayLeft;
        int barMaxH = this.height - 6;
        int baseY = y + this.height - 3;

        for (int i = 0; i < n; i++) {
            LanternColor colour = colours[i];
            // Each bar starts at its rounded share of the bay and is one pixel narrower than its
            // slot, leaving a gap. With 8 colours, for example, each slot is 2 pixels and each bar
            // 1 pixel.
            int bx = bayLeft + Math.round((float) (i * bayW) / n);
            int bw = Math.max(1, Math.round((float) bayW / n) - 1);
            float charge = ClientSpectrum.get(colour);
            // Even a zero charge keeps a 1-pixel bar, and a charge of 0.5 gives 6 pixels.
            int barH = Math.max(1, Math.round(barMaxH * charge));
            int by = baseY - barH;

            int argb = 0xFF000000 | colour.rgb();
            g.fill(bx, by, bx + bw, baseY, argb);

            // Mark the dominant colour with a white line above its bar.
            if (colour == dominant) {
                g.fill(bx, by - 2, bx + bw, by - 1, 0xFFFFFFFF);
            }
        }

        // The tooltip is set again on every frame drawn while hovered.
        if (hovered) this.setTooltip(Tooltip.create(Component.translatable("gui.galriria.spectrum.tooltip")));
    }
}
