// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.dimension;

/**
 * A dimension's kind; the stand-in keeps whether it has a sky, whether it has a roof, its build
 * heights (lowest y and height) and its logical height.
 */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight) {
}
