/*
 * Base block entity that keeps its items in an ItemStackHandler sized by the slot count its
 * subclass passes in. It saves the items under the "Items" tag and reloads them from that tag.
 * Each change made through the handler calls the onSlotChanged hook and then setChanged, and the
 * handler asks slotLimit for each slot's cap. drops spills the current stacks at the block's
 * position, for use when the block is removed.
 */
package com.galriria.supesmod.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * A block entity with a fixed number of item slots and a menu. Subclasses give the slot count,
 * the display name and the menu, and may react to slot changes or cap a slot's stack size.
 */
public abstract class MachineBlockEntity extends BlockEntity implements MenuProvider {

    protected final ItemStackHandler items;

    protected MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots) {
        super(type, pos, state);
        // Every change through the handler reaches onSlotChanged and marks the entity for saving.
        this.items = new ItemStackHandler(slots) {
            @Override
            protected void onContentsChanged(int slot) {
                onSlotChanged(slot);
                setChanged();
            }

            @Override
            public int getSlotLimit(int slot) {
                // Delegated so a subclass can cap a single slot without replacing the handler.
                return slotLimit(slot);
            }
        };
    }

    public ItemStackHandler getItems() {
        return items;
    }

    /** Called after a slot's contents changed through the handler. */
    protected void onSlotChanged(int slot) {
    }

    /** The most items a slot takes; each item's own stack size caps it further. */
    protected int slotLimit(int slot) {
        return Item.ABSOLUTE_MAX_STACK_SIZE;
    }

    /** Spills every slot at the block's position, as when the machine is broken. */
    public void drops() {
        // With no level there is nowhere to spill, so nothing happens.
        if (level == null) return;
        ItemStack[] stacks = new ItemStack[items.getSlots()];
        for (int i = 0; i < stacks.length; i++) {
            // Gathers the slots in order into an array, so SimpleContainer can pass them to
            // dropContents.
            stacks[i] = items.getStackInSlot(i);
        }
        Containers.dropContents(level, worldPosition, new SimpleContainer(stacks));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Written under "Items", the same key that loadAdditional reads back.
        tag.put("Items", items.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A save without the key leaves every slot empty.
        items.deserializeNBT(registries, tag.getCompound("Items"));
    }
}
