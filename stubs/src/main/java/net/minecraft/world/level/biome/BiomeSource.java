// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

/** Where biomes come from: the stand-in world has one biome everywhere. */
public class BiomeSource {
}
