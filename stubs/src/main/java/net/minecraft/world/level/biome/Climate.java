// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** Climate: where in a layout each place falls. The stand-in has no climate noise. */
public final class Climate {
    private Climate() {}

    /** A point in climate space where a layout puts a biome (compared by identity). */
    public static final class ParameterPoint {
    }

    /**
     * The climate of each place, from the world seed. The stand-in's climate is a random per cell
     * of {@link #CELL} × {@link #CELL} blocks, seeded by the world seed and the cell.
     */
    public record Sampler(long seed) {
        public static final int CELL = 256;

        public RandomSource sample(int quartX, int quartY, int quartZ) {
            // quartY is ignored, so the climate never changes with height, unlike the game's
            // three-dimensional climate noise.
            return WorldgenRandom.seeded(seed, Math.floorDiv(quartX << 2, CELL), Math.floorDiv(quartZ << 2, CELL));
        }
    }
}
