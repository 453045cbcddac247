// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The world-seeded state of world generation: here, the climate sampler biome sources read. */
public final class RandomState {
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.sampler = new Climate.Sampler(seed);
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
