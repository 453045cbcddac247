/*
 * Draws the analyser's machine background, then uses the menu's progress to animate it: a helix
 * while progress is above zero, a gauge filled in proportion to progress, and two lamps that light
 * while busy.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.menu.DnaAnalyserMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class DnaAnalyserScreen extends MachineScreen<DnaAnalyserMenu> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/dna_analyser.png");

    private static final int HELIX = 0x78F096;

    public DnaAnalyserScreen(DnaAnalyserMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, TEXTURE);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.renderBg(g, partialTick, mouseX, mouseY);

        // Top-left of the centred texture, where all overlay positions are anchored.
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        float progress = menu.progress();
        // Any progress above zero counts as busy, so at zero the helix is hidden and both lamps
        // stay off.
        boolean busy = progress > 0f;

        // Draw the helix while it works; the gauge fills with progress.
        if (busy) {
            Anim.helix(g, x + 76, y + 20, 24, 44, HELIX);
        }
        // The gauge is drawn even when idle, showing empty at zero progress.
        Anim.bar(g, x + 76, y + 68, 24, 6, progress, HELIX);

        Anim.lamp(g, x + 152, y + 22, busy, HELIX);
        Anim.lamp(g, x + 160, y + 22, busy, HELIX);
    }
}
