// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Where a dimension's biomes come from. */
public abstract class BiomeSource {

    /** The biome at a place, in quarter-block coordinates (block coordinate >> 2). */
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    /**
     * The nearest place to (x, z), at most radius blocks off on either axis, whose biome is
     * allowed: places step blocks apart are tried in square rings from the centre out, and the
     * nearest of the first ring that has one is given, or null.
     */
    public Pair<BlockPos, Holder<Biome>> findBiomeHorizontal(int x, int y, int z, int radius, int step,
            Predicate<Holder<Biome>> allowed, Climate.Sampler sampler) {
        // The game's version also takes a random source and a flag that lets it pick a random
        // match within a ring; this one always returns the nearest match.
        for (int ring = 0; ring * step <= radius; ring++) {
            Pair<BlockPos, Holder<Biome>> best = null;
            for (int i = -ring; i <= ring; i++) {
                for (int[] d : new int[][] {{i, -ring}, {i, ring}, {-ring, i}, {ring, i}}) {
                    BlockPos at = new BlockPos(x + d[0] * step, y, z + d[1] * step);
                    Holder<Biome> biome = getNoiseBiome(at.getX() >> 2, y >> 2, at.getZ() >> 2, sampler);
                    if (allowed.test(biome) && (best == null || distSqr(best.first(), x, z) > distSqr(at, x, z))) {
                        best = new Pair<>(at, biome);
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    private static long distSqr(BlockPos at, int x, int z) {
        long dx = at.getX() - x, dz = at.getZ() - z;
        return dx * dx + dz * dz;
    }
}
