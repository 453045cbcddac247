// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.WorldGenLevel;

/** Where a placed feature is being placed: the level, and the placed feature itself. */
public record PlacementContext(WorldGenLevel level, PlacedFeature topFeature) {
}
