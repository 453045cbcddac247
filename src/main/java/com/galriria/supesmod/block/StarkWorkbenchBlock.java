/*
 * Ties the shared MachineBlock behaviour to a StarkWorkbenchBlockEntity and adds nothing else, so
 * the bench's items and state belong to that block entity.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.StarkWorkbenchBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Machine block backed by StarkWorkbenchBlockEntity. The bench does nothing over time, so it has
 * no ticker; its result is worked out whenever the grid changes.
 */
public class StarkWorkbenchBlock extends MachineBlock {

    /**
     * Serialises the block from its Properties only, matching the single-argument constructor.
     */
    public static final MapCodec<StarkWorkbenchBlock> CODEC = simpleCodec(StarkWorkbenchBlock::new);

    public StarkWorkbenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends StarkWorkbenchBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A fresh block entity for each position; the block itself keeps no state.
        return new StarkWorkbenchBlockEntity(pos, state);
    }
}
