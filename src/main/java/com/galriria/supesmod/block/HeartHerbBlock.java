/*
 * Bush block with no behaviour of its own. CODEC recreates it from properties, and codec() returns
 * CODEC so that serialisation yields this subclass.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The heart-shaped herb. As a bush it survives only on dirt or farmland, which the herb-seam
 * feature checks before placing it.
 */
public class HeartHerbBlock extends BushBlock {

    public static final MapCodec<HeartHerbBlock> CODEC = simpleCodec(HeartHerbBlock::new);

    public HeartHerbBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }
}
