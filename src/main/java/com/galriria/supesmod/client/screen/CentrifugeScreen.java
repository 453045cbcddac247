package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.menu.CentrifugeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Centrifuge screen: a spinning rotor, a progress bar and two status lamps drawn
 * over the machine texture.
 */
public class CentrifugeScreen extends MachineScreen<CentrifugeMenu> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/centrifuge.png");
    private static final int CHILL = 0x96CEE8; // cooling-blue machine palette

    public CentrifugeScreen(CentrifugeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, TEXTURE);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // The texture goes down first; everything below is drawn over it.
        super.renderBg(g, pt, mx, my);
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        // A rotor behind the centre: fast while working, slow when idle.
        float p = menu.progress();
        // Any progress above zero counts as working.
        boolean busy = p > 0f;
        // Rotor speeds are radians per second.
        Anim.rotor(g, x + 79, y + 37, 11, busy ? 7f : 0.9f, CHILL);
        // Progress bar, plus status lamps.
        Anim.bar(g, x + 66, y + 56, 26, 6, p, CHILL);
        // Both lamps follow the same busy flag, 8 px apart.
        Anim.lamp(g, x + 160, y + 22, busy, CHILL);
        Anim.lamp(g, x + 160, y + 30, busy, CHILL);
    }
}
