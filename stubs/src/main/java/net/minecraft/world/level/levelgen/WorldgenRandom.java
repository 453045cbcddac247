// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/**
 * The randoms of world generation: each is seeded from the world seed and the place (and a salt),
 * so a chunk generates the same whenever and in whatever order it is reached.
 */
public final class WorldgenRandom {
    private WorldgenRandom() {}

    /** A random seeded by all the parts, each mixed in so that neighbouring places differ. */
    public static RandomSource seeded(long... parts) {
        long h = 0x9E3779B97F4A7C15L;
        for (long part : parts) {
            h = (h ^ part) * 0xBF58476D1CE4E5B9L;
            h ^= h >>> 31;
        }
        return RandomSource.create(h);
    }
}
