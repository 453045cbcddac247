// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** The ARGB tint for one tint layer of an item's model. */
@FunctionalInterface
public interface ItemColor {

    int getColor(ItemStack stack, int tintIndex);
}
