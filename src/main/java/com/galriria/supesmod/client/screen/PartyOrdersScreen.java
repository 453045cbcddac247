/*
 * Offers two buttons that send the House Party gadget packet with order value 1 for defend or 2
 * for attack, then close the screen. `render` draws the title and a description under each button,
 * using the same vertical anchor as `init`.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.network.GadgetC2S;
import com.galriria.supesmod.power.Legion;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Two buttons giving the House Party its order: defend or attack. */
public class PartyOrdersScreen extends Screen {

    private static final int WIDE = 180;

    public PartyOrdersScreen() {
        super(Component.translatable("gui.galriria.party_orders"));
    }

    @Override
    protected void init() {
        // Centres the fixed-width buttons; the anchor y must match the one in `render`.
        int x = (this.width - WIDE) / 2;
        int y = this.height / 2 - 30;
        addRenderableWidget(Button.builder(Component.translatable("gui.galriria.party_orders.defend"),
                        b -> order(1))
                .bounds(x, y, WIDE, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.galriria.party_orders.attack"),
                        b -> order(2))
                .bounds(x, y + 40, WIDE, 20).build());
    }

    /**
     * `which` is the order value sent as the gadget argument: 1 for defend, 2 for attack.
     */
    private void order(int which) {
        PacketDistributor.sendToServer(
                new GadgetC2S(Legion.Gadget.HOUSE_PARTY.ordinal(), which));
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Same anchor as `init`, so each description sits 3 px under its 20 px button.
        int y = this.height / 2 - 30;
        graphics.drawCenteredString(this.font, this.title, this.width / 2, y - 24, 0xFF4FC8F0);
        graphics.drawCenteredString(this.font, Component.translatable("gui.galriria.party_orders.defend.desc"),
                this.width / 2, y + 23, 0xFF9AAAB6);
        graphics.drawCenteredString(this.font, Component.translatable("gui.galriria.party_orders.attack.desc"),
                this.width / 2, y + 63, 0xFF9AAAB6);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
