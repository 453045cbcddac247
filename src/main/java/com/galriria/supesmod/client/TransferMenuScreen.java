/*
 * Shows a non-pausing screen with one button per power id and reports the player's pick to the
 * server. Each button sends its id and then closes the screen. Closing any other way sends an
 * empty selection instead.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.network.TransferSelectC2S;
import com.galriria.supesmod.power.Power;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Lets the player pick one of the listed powers to transfer, one button per power.
 *  Does not pause the game. */
public class TransferMenuScreen extends Screen {

    private final List<String> powers;
    /**
     * Set by a button before it calls onClose, so that closing after a choice does not also send
     * the empty selection.
     */
    private boolean chose;

    public TransferMenuScreen(List<String> powers) {
        super(Component.translatable("gui.galriria.transfer_title"));
        this.powers = powers;
    }

    @Override
    public void onClose() {
        // Closing without a choice sends an empty selection.
        if (!chose) PacketDistributor.sendToServer(new TransferSelectC2S(""));
        super.onClose();
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // Rows are 24 pixels apart, so the column is centred vertically: with 3 powers, top is
        // height/2 - 36.
        int top = height / 2 - (powers.size() * 24) / 2;
        for (int i = 0; i < powers.size(); i++) {
            String id = powers.get(i);
            // Ids that Power.byId does not resolve are labelled with the raw id.
            Component label = Power.byId(id).map(p -> (Component) Component.translatable(p.nameKey()))
                    .orElse(Component.literal(id));
            addRenderableWidget(Button.builder(label, b -> {
                this.chose = true;
                PacketDistributor.sendToServer(new TransferSelectC2S(id));
                onClose();
            }).bounds(cx - 90, top + i * 24, 180, 20).build());
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        // Puts the title 20 pixels above the first button's row.
        g.drawCenteredString(font, title, width / 2, height / 2 - (powers.size() * 24) / 2 - 20, 0xFFFFFFFF);
        for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
