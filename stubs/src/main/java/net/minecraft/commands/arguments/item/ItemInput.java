// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.commands.arguments.item;

import net.minecraft.world.item.ItemStack;

/** An item and its components as a command gave them. */
public final class ItemInput {
    private final ItemStack prototype;

    ItemInput(ItemStack prototype) {
        this.prototype = prototype;
    }

    public ItemStack createItemStack(int count) {
        // Unlike the game, a count above the item's stack limit passes.
        return prototype.copyWithCount(count);
    }
}
