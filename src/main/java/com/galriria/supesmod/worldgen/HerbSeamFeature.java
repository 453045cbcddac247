/*
 * Plants a heart-shaped herb where it can survive on a replaceable block, then scatters vibranium
 * ore in a cube below it; nothing is written at all if the herb cannot be placed. The seam is best
 * effort: a depth too close to the world bottom, or attempts landing on non-stone blocks, simply
 * place fewer ores.
 */
package com.galriria.supesmod.worldgen;

import com.mojang.serialization.Codec;
import com.galriria.supesmod.registry.GalririaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Places a single heart_shaped_herb plant at the origin, then carves a small clustered seam of
 * vibranium ore into the stone 14 to 34 blocks below the plant.
 */
public class HerbSeamFeature extends Feature<NoneFeatureConfiguration> {
    private static final int MIN_DEPTH = 14;
    private static final int MAX_DEPTH = 34;
    // vibranium seam size
    private static final int MIN_BLOCKS = 3;
    private static final int MAX_BLOCKS = 7;
    /**
     * Each axis offset is drawn from -2 to 2, so ore lands within a 5-by-5-by-5 cube around the
     * seam centre.
     */
    private static final int SPREAD = 2;

    public HerbSeamFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        RandomSource random = context.random();

        BlockState herb = GalririaBlocks.HEART_SHAPED_HERB.get().defaultBlockState();
        if (!herb.canSurvive(level, origin) || !level.getBlockState(origin).canBeReplaced()) {
            return false;
        }
        level.setBlock(origin, herb, 2);
        seam(level, origin, random);
        return true;
    }

    private void seam(WorldGenLevel level, BlockPos origin, RandomSource random) {
        int depth = MIN_DEPTH + random.nextInt(MAX_DEPTH - MIN_DEPTH + 1);
        BlockPos centre = origin.below(depth);
        // Skips the seam when its centre is within one block of the build floor; the herb stays
        // placed and place still reports success.
        if (centre.getY() <= level.getMinBuildHeight() + 1) {
            return;
        }
        BlockState ore = GalririaBlocks.VIBRANIUM_ORE.get().defaultBlockState();
        // Three to seven attempts; offsets can repeat, so the seam may hold fewer distinct ores
        // than the count.
        int count = MIN_BLOCKS + random.nextInt(MAX_BLOCKS - MIN_BLOCKS + 1);
        for (int i = 0; i < count; i++) {
            BlockPos at = centre.offset(
                    random.nextInt(SPREAD * 2 + 1) - SPREAD,
                    random.nextInt(SPREAD * 2 + 1) - SPREAD,
                    random.nextInt(SPREAD * 2 + 1) - SPREAD
            );
            // Only stone- or deepslate-replaceable blocks turn to ore, so caves, air and other
            // ores inside the cube stay as they are.
            if (isReplaceableStone(level.getBlockState(at))) {
                level.setBlock(at, ore, 2);
            }
        }
    }

    private boolean isReplaceableStone(BlockState state) {
        return state.is(BlockTags.STONE_ORE_REPLACEABLES) || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES);
    }
}
