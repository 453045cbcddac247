// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A feature with its configuration (data: worldgen/configured_feature). */
public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {

    public boolean place(WorldGenLevel level, RandomSource random, BlockPos origin) {
        // No chunk generator is passed here, unlike the game's place and its context.
        return feature.place(new FeaturePlaceContext<>(level, random, origin, config));
    }
}
