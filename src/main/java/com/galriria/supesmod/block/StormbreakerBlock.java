/*
 * Block whose only job is to create a StormbreakerBlockEntity at its position. It has no ticker,
 * click handling or shape overrides, so everything beyond placement happens in that block entity
 * and outside this class.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.StormbreakerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A resting Stormbreaker, holding its owner in the block entity. Its block entity renderer draws
 * the axe, so the block has no model. Lifting it is handled by the right-click event.
 */
public class StormbreakerBlock extends BaseEntityBlock {

    /**
     * Built from Properties only, and codec() returns it.
     */
    public static final MapCodec<StormbreakerBlock> CODEC = simpleCodec(StormbreakerBlock::new);

    public StormbreakerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends StormbreakerBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // getRenderShape is not overridden, so the block keeps BaseEntityBlock's invisible default
        // and only the renderer draws it.
        return new StormbreakerBlockEntity(pos, state);
    }
}
