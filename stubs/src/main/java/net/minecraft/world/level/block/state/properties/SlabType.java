// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

/**
 * No DOUBLE constant, unlike the game's, so no full double slab.
 */
public enum SlabType {
    TOP,
    BOTTOM
}
