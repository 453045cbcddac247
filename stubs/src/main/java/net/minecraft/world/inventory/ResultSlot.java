// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The result slot of a crafting grid: nothing can be put in, and taking the result uses up one of
 * each stack in the grid, leaving what that item leaves behind (a water bucket its bucket) in its
 * place, or in the player's inventory when the place is still taken.
 */
public class ResultSlot extends Slot {
    private final TransientCraftingContainer craftSlots;

    public ResultSlot(TransientCraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        // The game's result slot takes leftovers from the recipe's remaining items, and it also
        // counts the craft and fires the crafted event. This stub does none of that.
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack ingredient = craftSlots.getItem(i);
            if (ingredient.isEmpty()) continue;
            ItemStack remainder = ingredient.getCraftingRemainingItem();
            craftSlots.removeItem(i, 1);
            if (remainder.isEmpty()) continue;
            if (craftSlots.getItem(i).isEmpty()) craftSlots.setItem(i, remainder);
            else if (!player.getInventory().add(remainder)) player.drop(remainder, false);
        }
        super.onTake(player, stack);
    }
}
