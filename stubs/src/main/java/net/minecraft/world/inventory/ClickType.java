// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

/** How a slot was clicked. */
public enum ClickType {
    /**
     * Only two of the game's click types; the game also has SWAP, CLONE, THROW, QUICK_CRAFT and
     * PICKUP_ALL.
     */
    PICKUP,
    QUICK_MOVE
}
