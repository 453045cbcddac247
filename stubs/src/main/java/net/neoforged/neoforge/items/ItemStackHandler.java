// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.items;

import java.util.Arrays;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * A fixed array of item slots. Each slot holds at most the smaller of its limit and the item's
 * own stack size; every change made through the handler calls onContentsChanged.
 */
public class ItemStackHandler implements IItemHandlerModifiable {

    protected final ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int getSlots() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack existing = stacks[slot];
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!existing.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(stack, existing)) return stack;
            limit -= existing.getCount();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            if (existing.isEmpty()) {
                stacks[slot] = stack.copyWithCount(moved);
            } else {
                existing.grow(moved);
            }
            onContentsChanged(slot);
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.EMPTY;
        ItemStack existing = stacks[slot];
        if (existing.isEmpty()) return ItemStack.EMPTY;
        int taken = Math.min(amount, Math.min(existing.getCount(), existing.getMaxStackSize()));
        if (simulate) return existing.copyWithCount(taken);
        if (taken == existing.getCount()) {
            stacks[slot] = ItemStack.EMPTY;
            onContentsChanged(slot);
            return existing;
        }
        // Shrinks the stored stack in place, unlike NeoForge, which puts a new, smaller copy in
        // the slot.
        existing.shrink(taken);
        onContentsChanged(slot);
        return existing.copyWithCount(taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 99;
    }

    /** Each non-empty slot's stack under its index. */
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        // Keys each stack by its slot index, unlike NeoForge, which writes an Items list of
        // entries with a Slot number, plus a Size.
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < stacks.length; i++) {
            if (!stacks[i].isEmpty()) tag.put(Integer.toString(i), stacks[i].saveOptional(provider));
        }
        return tag;
    }

    /** Reads what serializeNBT wrote; slots it does not name become empty. */
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        for (int i = 0; i < stacks.length; i++) {
            String key = Integer.toString(i);
            stacks[i] = tag.contains(key) ? ItemStack.parseOptional(provider, tag.getCompound(key)) : ItemStack.EMPTY;
        }
    }

    protected void onContentsChanged(int slot) {}
}
