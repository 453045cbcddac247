// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

/** How a held item is shown while it is being used. */
public enum UseAnim {
    /**
     * The game's enum also has EAT, BOW, SPEAR, CROSSBOW and others, which this stub lacks.
     */
    NONE,
    DRINK,
    BLOCK
}
