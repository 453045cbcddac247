// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/**
 * "minecraft:random_spread": the world is cut into regions of spacing × spacing chunks, and in
 * each the set may start in one chunk, picked (from the world seed, the region and the salt) among
 * the first spacing - separation chunks on each axis, so that two starts are at least separation
 * chunks apart.
 */
public record RandomSpreadStructurePlacement(int spacing, int separation, int salt) {

    /** The chunk of the region holding (chunkX, chunkZ) where the set may start. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        RandomSource random = WorldgenRandom.seeded(seed, regionX, regionZ, salt);
        int range = spacing - separation;
        // This is always the linear spread; the game's placement can also use a triangular spread,
        // which averages two draws.
        return new ChunkPos(regionX * spacing + random.nextInt(range), regionZ * spacing + random.nextInt(range));
    }
}
