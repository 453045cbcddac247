// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory seen slot by slot, as machines and pipes see each other's. */
public interface IItemHandler {

    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Puts the stack in the slot as far as it fits; returns what is left over. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount from the slot; returns what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);
}
