package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.menu.ChargerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Charger screen: the held item's charge column, the stored-charge column on the
 * right, and charge traces between them. The stored-charge column fills vertically.
 */
public class ChargerScreen extends MachineScreen<ChargerMenu> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/charger.png");

    public ChargerScreen(ChargerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, TEXTURE);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        super.renderBg(g, pt, mx, my);
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        // Charge rising up the held item's strip.
        Anim.column(g, x + 56, y + 31, 18, 22, menu.itemCharge(), 0x5ABEFF);
        // Stored energy rising in the reservoir, with a charge trace feeding it
        // across the busbar while the machine holds a charge.
        float level = (float) menu.stored() / menu.capacity();
        // This rectangle must match the tooltip area in render.
        Anim.column(g, x + 150, y + 20, 16, 56, level, 0x5ABEFF);
        for (int i = 0; i < 3; i++) {
            // Three traces 4 px apart end at x + 148, just left of the reservoir.
            Anim.trace(g, x + 102, y + 38 + i * 4, x + 148, 0x5ABEFF,
                    level > 0f ? 0.9f : 0f); // an empty machine's traces stand still
        }
        // The lamps show stored charge, not active transfer.
        Anim.lamp(g, x + 140, y + 22, level > 0f, 0x5ABEFF);
        Anim.lamp(g, x + 140, y + 30, level > 0f, 0x5ABEFF);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Drawn after super.render so the tooltip lands on top of the screen.
        super.render(g, mx, my, pt);
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;

        Gauges.chargeTooltip(g, this, mx, my, x + 150, y + 20, 16, 56,
                menu.stored(), menu.capacity());
    }
}
