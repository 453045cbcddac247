/*
 * Draws the genetic chamber menu from its texture through MachineScreen, then overlays a pulse and
 * a column of three lamps, all in the KREE colour. The overlay positions are offsets from the
 * centred panel origin.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.menu.GeneticChamberMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** The genetic chamber's screen, with a pulse and three lit lamps over the texture. */
public class GeneticChamberScreen extends MachineScreen<GeneticChamberMenu> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/genetic_chamber.png");
    private static final int KREE = 0x60E2D6;

    public GeneticChamberScreen(GeneticChamberMenu menu, Inventory playerInventory,
            Component title) {
        super(menu, playerInventory, title, TEXTURE);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.renderBg(g, partialTick, mouseX, mouseY);
        // Recomputes the centred panel origin that the overlay offsets are measured from.
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        Anim.pulse(g, x + 88, y + 43, 24, KREE, 0.4f);
        // A column of three lamps, all lit.
        for (int i = 0; i < 3; i++) {
            // Lamps are 8 pixels apart, at y + 22, 30 and 38.
            Anim.lamp(g, x + 136, y + 22 + i * 8, true, KREE);
        }
    }
}
