/*
 * Draws a workbench container screen with two views, switched by a tab row whose state is the
 * menu's repairView flag. In the machine view, renderBg animates traces, a bar, a pulse and lamps
 * keyed to whether slot 9 holds an item, plus a column showing how full slots 0–8 are. The repair
 * view instead lists the inventory's damaged iron pieces and their iron cost in a framed panel,
 * adds tooltips after the rest is drawn, and sends a button click to the server as menu button 1.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.block.entity.SuitRepair;
import com.galriria.supesmod.menu.StarkWorkbenchMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class StarkWorkbenchScreen extends MachineScreen<StarkWorkbenchMenu> {
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
        // The inventory label is drawn only in the machine view.
        if (!menu.repairView) {
            g.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040, false);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Calling super first lets the repair tooltips land on top of the slots and panel.
        super.render(g, mx, my, pt);
        if (menu.repairView) {
            int left = (width - imageWidth) / 2;
            int top = (height - imageHeight) / 2;
            List<ItemStack> pieces = damaged();
            RepairPanel.tooltips(g, font, menu.inventory(), left + 26, top + 16, 144,
                    pieces, SuitRepair.ironCost(pieces), mx, my);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // These literal offsets match TAB_X, TAB_Y, PANEL_X, PANEL_Y, PANEL_W and BUTTON_Y; change
        // them together or clicks miss the tabs and button renderBg draws.
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        int tab = RepairPanel.tabAt(mx, my, left + 100, top + 3);
        // A negative result means no tab was hit; index 1 selects the repair view, any other index
        // the machine view.
        if (tab >= 0) { menu.repairView = tab == 1; return true; }
        if (menu.repairView && RepairPanel.button(mx, my, left + 26, top + 62, 144)) {
            // Sends button id 1 to the server-side menu; the screen itself changes nothing.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("galriria",
            "textures/gui/stark_workbench.png");
    private static final int ARC = 0x78D2FF;
    private static final int TAB_X = 100, TAB_Y = 3;
    private static final int PANEL_X = 26, PANEL_Y = 16, PANEL_W = 144, BUTTON_Y = 62;

    public StarkWorkbenchScreen(StarkWorkbenchMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, TEXTURE);
    }

    private List<ItemStack> damaged() {
        return SuitRepair.damagedIron(menu.inventory());
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        super.renderBg(g, pt, mx, my);
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        RepairPanel.tabs(g, font, left + TAB_X, top + TAB_Y, mx, my, menu.repairView,
                Component.translatable("gui.galriria.stark.tab"), ARC);
        if (menu.repairView) {
            g.fill(left + PANEL_X - 3, top + PANEL_Y - 2,
                    left + PANEL_X + PANEL_W + 3, top + BUTTON_Y + 18, 0xFF141A20);
            RepairPanel.frame(g, left + PANEL_X - 3, top + PANEL_Y - 2, PANEL_W + 6,
                    BUTTON_Y - PANEL_Y + 20, 0xFF3A4A58);
            List<ItemStack> pieces = damaged();
            RepairPanel.draw(g, font, menu.inventory(), left + PANEL_X, top + PANEL_Y, PANEL_W,
                    top + BUTTON_Y, pieces, SuitRepair.ironCost(pieces), mx, my, ARC);
            // Returning here keeps the machine animations from drawing under the repair panel.
            return;
        }
        // An item in slot 9 brightens the traces (1.2 instead of 0.35), fills the bar and lights
        // the pulse and lamps.
        boolean ready = menu.getSlot(9).hasItem();
        Anim.trace(g, left + 90, top + 26, left + 116, ARC, ready ? 1.2F : 0.35F);
        Anim.trace(g, left + 90, top + 62, left + 116, ARC, ready ? 1.2F : 0.35F);
        Anim.bar(g, left + 90, top + 40, 26, 6, ready ? 1.0F : 0.0F, ARC);
        if (ready) Anim.pulse(g, left + 132, top + 43, 14, ARC, 0.8F);
        for (int i = 0; i < 3; i++)
            Anim.lamp(g, left + 152 + i * 8, top + 20, ready, ARC);
        int filled = 0;
        for (int i = 0; i < 9; i++)
            if (menu.getSlot(i).hasItem()) filled++;
        // The column fills by the share of slots 0–8 occupied, e.g. 3 items give 3 / 9 ≈ 0.33.
        Anim.column(g, left + 6, top + 20, 16, 52, filled / 9.0F, ARC);
    }

}
