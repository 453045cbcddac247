// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

/** The dye colours the mod and the stand-in use. */
public enum DyeColor {
    /**
     * The game has sixteen colours, so these ordinals differ from its own.
     */
    RED,
    BLACK
}
