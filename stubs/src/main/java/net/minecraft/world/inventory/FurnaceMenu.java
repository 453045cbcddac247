// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * The furnace's menu: what cooks in slot 0, the fuel in slot 1 (only a fuel goes there), the result
 * in slot 2 (taken out, never put in), then the player's 27 inventory slots and 9 hotbar slots.
 * Its data: the burn time left, the fuel's whole burn time, the cooking progress and the cooking time.
 */
public class FurnaceMenu extends AbstractContainerMenu {
    private final Container container;
    private final Level level;

    public FurnaceMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(3), new SimpleContainerData(4));
    }

    public FurnaceMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
        super(MenuType.FURNACE, containerId);
        this.container = container;
        this.level = inventory.player.level();
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only items with a burn time go in here; the game's fuel slot also takes an empty
                // bucket.
                return isFuel(stack);
            }
        });
        // A plain slot that refuses input. The game's furnace result slot also gives the cooking
        // experience when taken, which this one never does.
        addSlot(new Slot(container, 2, 116, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, i + 9, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        addDataSlots(data);
    }

    private static boolean isFuel(ItemStack stack) {
        return stack.getBurnTime(RecipeType.SMELTING) > 0;
    }

    private boolean canSmelt(ItemStack stack) {
        return level instanceof net.minecraft.server.level.ServerLevel server
                && server.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), level).isPresent();
    }

    /**
     * The result and the furnace's slots go to the inventory (the result hotbar end first); from the
     * inventory, what smelts goes in to cook, a fuel to the fuel, anything else across.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        boolean done;
        if (index < 3) done = moveItemStackTo(stack, 3, 39, index == 2);
        else if (canSmelt(stack)) done = moveItemStackTo(stack, 0, 1, false);
        else if (isFuel(stack)) done = moveItemStackTo(stack, 1, 2, false);
        else done = moveItemStackTo(stack, index < 30 ? 30 : 3, index < 30 ? 39 : 30, false);
        if (!done) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (index == 2) slot.onTake(player, moved);
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
