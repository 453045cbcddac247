/*
 * Draws the Mixer's moving parts over the texture drawn by the parent: a liquid column, a stirring
 * paddle, a progress bar and two lamps. All of them are driven by the menu's progress value.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.menu.MixerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** The Mixer's machine screen. */
public class MixerScreen extends MachineScreen<MixerMenu> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/mixer.png");

    private static final int BREW = 0x6CC876;

    public MixerScreen(MixerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, TEXTURE);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.renderBg(g, partialTick, mouseX, mouseY);
        // Top-left corner of the centred texture; every offset below is relative to it.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        float p = this.menu.progress();
        // Any progress above zero counts as brewing; the column then reads 0.25 + p * 0.6 full,
        // from a quarter at the start to 0.85 at p = 1, and it is empty when idle.
        boolean busy = p > 0f;

        // The liquid column fills with progress while brewing.
        Anim.liquid(g, x + 62, y + 20, 32, 50, busy ? 0.25f + p * 0.60f : 0f, BREW);

        // The paddle stirs while it brews.
        if (busy) {
            // The paddle is drawn only while brewing.
            Anim.paddle(g, x + 77, y + 22, y + 68, 9, BREW);
        }

        Anim.bar(g, x + 100, y + 33, 16, 6, p, BREW);
        Anim.lamp(g, x + 152, y + 22, busy, BREW);
        Anim.lamp(g, x + 160, y + 22, busy, BREW);
    }
}
