/*
 * Draws a machine's panel from one texture sheet and shows the hovered slot's tooltip; subclasses
 * only pass in the sheet and add their own overlays.
 */
package com.galriria.supesmod.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * The base of the machine screens: the machine's panel, a 176 x 166 sheet drawn whole, with the
 * hovered slot's tooltip on top. Subclasses draw their animations over the panel
 * after calling {@code super.renderBg}.
 */
public abstract class MachineScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    /**
     * Sheet for the panel, fixed at construction; renderBg draws all of it every frame.
     */
    private final ResourceLocation texture;

    /**
     * Subclasses choose the sheet here; the menu, inventory and title go straight to
     * AbstractContainerScreen.
     */
    protected MachineScreen(M menu, Inventory playerInventory, Component title, ResourceLocation texture) {
        super(menu, playerInventory, title);
        this.texture = texture;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The sheet is exactly the panel's size, as the JEI pages read it too.
        g.blit(texture, leftPos, topPos, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // AbstractContainerScreen.render draws the background, the panel, the slots and the labels.
        super.render(g, mouseX, mouseY, partialTick);
        // This runs after super.render, so the tooltip is drawn last and sits above the slots,
        // labels and any overlay a subclass drew in renderBg.
        renderTooltip(g, mouseX, mouseY);
    }
}
