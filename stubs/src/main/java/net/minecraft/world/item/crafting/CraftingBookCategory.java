// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.crafting;

/** The recipe book tab of a crafting recipe. */
public enum CraftingBookCategory {
    /**
     * The game also has BUILDING, REDSTONE and EQUIPMENT tabs; here any of them is unknown.
     */
    MISC
}
