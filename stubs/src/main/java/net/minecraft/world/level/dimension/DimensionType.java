// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.dimension;

/** A dimension's kind; the stand-in keeps whether it has a sky. */
public record DimensionType(boolean hasSkyLight) {
}
