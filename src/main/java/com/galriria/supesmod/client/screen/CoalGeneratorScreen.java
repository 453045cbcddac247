/*
 * Draws the coal generator's animated parts over the shared machine background. renderBg reads the
 * menu's burn fraction and stored energy for the flame, the burn strip, the charge tube and the
 * lamp. render then adds the charge tooltip over the same tube rectangle.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.menu.CoalGeneratorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Coal generator screen: the fuel's flame over its slot and a strip showing how much of the
 * current fuel is left, with the stored-energy tube on the right.
 */
public class CoalGeneratorScreen extends MachineScreen<CoalGeneratorMenu> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/coal_generator.png");
    /**
     * The ember colour for the flame and lamp, written without an alpha byte.
     */
    private static final int EMBER = 0xFF8A20;

    public CoalGeneratorScreen(CoalGeneratorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, TEXTURE);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        super.renderBg(g, pt, mx, my);
        // Centred the same way as in render, so both methods work from the same origin.
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        // burn is read once, so the flame, the strip and the lamp agree within a frame.
        float burn = menu.burn();
        // The flame over the fuel slot (at 80, 53) shrinks as the fuel burns away.
        Anim.fire(g, x + 80, y + 34, 16, 16, burn, EMBER);
        // The strip under the slot shows the same burn fraction as the flame.
        Gauges.flame(g, x + 62, y + 55, 14, 4, burn);
        // This rectangle must match the tooltip area in render.
        Gauges.charge(g, x + 150, y + 20, 16, 56, (float) menu.stored() / menu.capacity());
        // The lamp is lit whenever burn is above zero.
        Anim.lamp(g, x + 140, y + 22, burn > 0f, EMBER);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        // Called after super.render, so the tooltip is drawn over the rest of the screen.
        Gauges.chargeTooltip(g, this, mx, my, x + 150, y + 20, 16, 56, menu.stored(), menu.capacity());
    }
}
