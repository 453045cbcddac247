// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome, known here by its temperature alone. */
public class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    /** Snow falls where the temperature, less 0.00125 for each block above y 80, is below 0.15. */
    public boolean coldEnoughToSnow(BlockPos pos) {
        float t = baseTemperature - Math.max(0, pos.getY() - 80) * 0.00125F;
        return t < 0.15F;
    }
}
