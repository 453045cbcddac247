// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/**
 * A biome: its temperature, the mobs that spawn in it and the features placed in it (which
 * biome modifiers add to).
 */
public class Biome {
    private final float baseTemperature;
    private final MobSpawnSettings mobSettings;
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings();

    public Biome(float baseTemperature) {
        this(baseTemperature, MobSpawnSettings.EMPTY);
    }

    public Biome(float baseTemperature, MobSpawnSettings mobSettings) {
        this.baseTemperature = baseTemperature;
        this.mobSettings = mobSettings;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    /** Snow falls where the temperature, less 0.00125 for each block above y 80, is below 0.15. */
    public boolean coldEnoughToSnow(BlockPos pos) {
        // The game also adds a temperature noise above y 80; here only height lowers the
        // temperature.
        float t = baseTemperature - Math.max(0, pos.getY() - 80) * 0.00125F;
        return t < 0.15F;
    }
}
