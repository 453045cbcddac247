// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** An item or something (a block) that has one. */
public interface ItemLike {
    Item asItem();
}
