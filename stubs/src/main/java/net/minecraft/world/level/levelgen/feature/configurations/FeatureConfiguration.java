// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.feature.configurations;

/** The settings of a configured feature. */
public interface FeatureConfiguration {
}
