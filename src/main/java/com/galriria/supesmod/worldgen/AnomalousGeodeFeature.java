package com.galriria.supesmod.worldgen;

import com.mojang.serialization.Codec;
import com.galriria.supesmod.registry.GalririaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Anomalous Geode — a large hollow formation: smooth-basalt shell, a calcite layer, an inner lining of
 * crying obsidian with occasional shroomlight, and an unstable-plasm block on crying obsidian at the floor.
 */
public class AnomalousGeodeFeature extends Feature<NoneFeatureConfiguration> {

    public AnomalousGeodeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource rng = ctx.random();
        BlockPos centre = ctx.origin();
        // nextInt(2) is 0 or 1, so the radius is 5 or 6.
        int r = 5 + rng.nextInt(2); // radius 5-6

        BlockState shell = Blocks.SMOOTH_BASALT.defaultBlockState();
        BlockState step = Blocks.CALCITE.defaultBlockState();
        BlockState core = Blocks.CRYING_OBSIDIAN.defaultBlockState();
        BlockState spark = Blocks.SHROOMLIGHT.defaultBlockState();

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The loop reaches r + 1 on each side because the shell occupies distances from r to r +
        // 1.
        for (int x = -r - 1; x <= r + 1; x++) {
            for (int y = -r - 1; y <= r + 1; y++) {
                for (int z = -r - 1; z <= r + 1; z++) {
                    // Weighting y by 1.15 flattens the blob vertically: at r = 5, a block straight
                    // down reaches d = 5 at about 4.66 blocks. Adding 0 to 0.35 of RNG noise
                    // roughens each layer's boundary.
                    double d = Math.sqrt(x * x + y * y * 1.15 + z * z) + rng.nextDouble() * 0.35;
                    if (d > r + 1.0) continue;
                    m.set(centre.getX() + x, centre.getY() + y, centre.getZ() + z);
                    BlockState existing = level.getBlockState(m);
                    // Bedrock is never overwritten; the loop moves on to the next block.
                    if (existing.is(Blocks.BEDROCK)) continue;
                    BlockState put;
                    if (d > r) put = shell;                       // shell
                    else if (d > r - 1.0) put = step;            // calcite layer
                    else if (d > r - 2.0) put = rng.nextFloat() < 0.06F ? spark : core; // crying-obsidian lining
                    else put = Blocks.CAVE_AIR.defaultBlockState(); // hollow interior
                    // Flag 2 sends the change to clients without triggering neighbour updates.
                    level.setBlock(m, put, 2);
                }
            }
        }
        // Crying obsidian on the cavity floor below the centre, with the unstable plasm on top of it.
        BlockPos anchor = new BlockPos(centre.getX(), centre.getY() - (int) Math.floor((r - 2) / Math.sqrt(1.15)), centre.getZ());
        level.setBlock(anchor, core, 2);
        level.setBlock(anchor.above(), GalririaBlocks.UNSTABLE_PLASM.get().defaultBlockState(), 2);
        return true;
    }
}
