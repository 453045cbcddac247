// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** The stand-in's generator: the flat world of stone below y 64 and one biome. */
public class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The y of the top generated block of a column (the flat world's last stone layer). */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return Level.FLAT_SURFACE - 1;
    }
}
