// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu, always open under the others: one slot for each inventory slot (0-40),
 * then the 2x2 crafting grid's result (41) and the grid (42-45).
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final Player owner;
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final SimpleContainer resultSlots = new SimpleContainer(1);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        // In the game's menu, slot 0 is the result, 1-4 the grid, 5-8 armour, 9-44 the inventory
        // and 45 the offhand. Here the inventory's own order comes first.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            addSlot(new Slot(inventory, i, 0, 0));
        }
        addSlot(new ResultSlot(craftSlots, resultSlots, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
    }

    @Override
    public void slotsChanged(Container container) {
        CraftingMenu.slotChangedCraftingGrid(owner.level(), craftSlots, resultSlots);
    }

    /** A shift-click moves a piece of armour from the inventory (0-35) into its armour slot, if empty; nothing else moves. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack stack = slots.get(index).getItem();
        EquipmentSlot worn = stack.getItem().getEquipmentSlot(stack);
        if (index >= 36 || worn == null || worn == EquipmentSlot.BODY) return ItemStack.EMPTY;
        ItemStack moved = stack.copy();
        int armour = 36 + worn.getIndex();
        return moveItemStackTo(stack, armour, armour + 1, false) ? moved : ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The game's inventory menu is always valid; this stub is valid only for its owner.
        return player == owner;
    }
}
