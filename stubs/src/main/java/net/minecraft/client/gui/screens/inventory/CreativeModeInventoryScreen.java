// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The creative inventory screen. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {

    public CreativeModeInventoryScreen(Player player) {
        // The game uses its own item-picker menu, not the player's.
        super(player.inventoryMenu, player.getInventory(), Component.translatable("itemGroup.search"));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
