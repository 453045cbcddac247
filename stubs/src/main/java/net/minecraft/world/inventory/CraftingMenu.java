// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * The crafting table's menu: the result in slot 0, the 3x3 grid in slots 1-9, then the player's
 * 27 inventory slots and 9 hotbar slots. Closing it gives back what is left in the grid.
 */
public class CraftingMenu extends AbstractContainerMenu {
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) {
        super(MenuType.CRAFTING, containerId);
        this.player = inventory.player;
        addSlot(new ResultSlot(craftSlots, resultSlots, 0, 124, 35));
        for (int i = 0; i < 9; i++) addSlot(new Slot(craftSlots, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, i + 9, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
    }

    /** On the server: the result slot shows what the first crafting recipe that matches the grid makes, or nothing. */
    static void slotChangedCraftingGrid(Level level, TransientCraftingContainer craftSlots, Container resultSlots) {
        // Unlike the game's, this does not check whether the player may use the recipe under
        // limited crafting, and it sends no slot packet to the player. It only sets the result
        // container.
        if (!(level instanceof ServerLevel server)) return;
        CraftingInput input = craftSlots.asCraftInput();
        resultSlots.setItem(0, server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(recipe -> recipe.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY));
    }

    @Override
    public void slotsChanged(Container container) {
        slotChangedCraftingGrid(player.level(), craftSlots, resultSlots);
    }

    /** The result goes to the inventory (hotbar end first), the grid's stacks too; the inventory's into the grid, else across. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        boolean done = index < 10 ? moveItemStackTo(stack, 10, 46, index == 0)
                : moveItemStackTo(stack, 1, 10, false) || moveItemStackTo(stack, index < 37 ? 37 : 10, index < 37 ? 46 : 37, false);
        if (!done) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (index == 0) slot.onTake(player, moved);
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true here. The game's crafting menu stays valid only while the crafting table
        // block is still there and the player is near it.
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, craftSlots);
    }
}
