/*
 * Base for machine menus. A subclass adds the machine's slots through addMachineSlots, and the
 * constructor then appends the 36 player slots, so the machine always holds indices 0 to
 * machineSlots - 1. quickMoveStack relies on that split to route shift-clicks. On the client,
 * resolve reads the block position the server wrote when opening the menu and finds the matching
 * block entity, so the same menu can be built there.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.MachineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The menu of a {@link MachineBlockEntity}: the machine's slots first, then the player's 27
 * inventory slots and 9 hotbar slots.
 */
public abstract class MachineMenu extends AbstractContainerMenu {

    /**
     * The machine this menu shows; stillValid checks the player against it.
     */
    protected final MachineBlockEntity blockEntity;
    /** Menu slots below this index belong to the machine. */
    private final int machineSlots;

    protected MachineMenu(MenuType<?> type, int containerId, Inventory playerInventory,
                          MachineBlockEntity blockEntity, int machineSlots) {
        super(type, containerId);
        this.blockEntity = blockEntity;
        this.machineSlots = machineSlots;
        // This runs from the base constructor, before a subclass's own fields are set, so an
        // override may use only the handler it is given.
        addMachineSlots(blockEntity.getItems());
        // The player's slots sit where the default 176x166 screen draws them.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 form the main grid. For example, row 1, column 2 is
                // index 20, drawn at x 44, y 102.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8, drawn on their own row at y 142.
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    /** Client side: the machine at the block position the server wrote when opening the menu. */
    public static <T extends MachineBlockEntity> T resolve(Inventory playerInventory, RegistryFriendlyByteBuf buf,
                                                           Class<T> type) {
        // Must read exactly what the server wrote: one block position.
        BlockPos pos = buf.readBlockPos();
        BlockEntity be = playerInventory.player.level().getBlockEntity(pos);
        if (type.isInstance(be)) return type.cast(be);
        // Throwing keeps the client menu from opening against some other block.
        throw new IllegalStateException(type.getSimpleName() + " not found at " + pos);
    }

    /** Adds the machine's slots, in handler order. */
    protected abstract void addMachineSlots(IItemHandler handler);

    protected void addSlot(IItemHandler handler, int index, int x, int y) {
        // SlotItemHandler writes through to the machine's IItemHandler, so changes in the menu
        // reach the block entity directly.
        addSlot(new SlotItemHandler(handler, index, x, y));
    }

    /** Shift-click moves a machine stack to the player's slots, and a player stack into the machine. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        // With 3 machine slots, for example, index 1 moves into player slots 3 to 38, filled from
        // the end (hotbar first), while index 10 moves into machine slots 0 to 2.
        boolean fromMachine = index < machineSlots;
        // moveItemStackTo shrinks stack in place. False means nothing moved, and returning EMPTY
        // ends the shift-click.
        if (!moveItemStackTo(stack, fromMachine ? machineSlots : 0,
                fromMachine ? machineSlots + 36 : machineSlots, fromMachine)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared; a partly moved one is only marked changed.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns the copy taken before the move; a non-empty result lets the caller repeat the
        // move.
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes once the machine is gone or the player is too far away.
        return Container.stillValidBlockEntity(blockEntity, player);
    }
}
