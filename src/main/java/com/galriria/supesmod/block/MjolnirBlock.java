/*
 * Block that only stores and draws. Each placed Mjolnir gets a MjolnirBlockEntity and renders with
 * its model, and this class has no use handler or ticker.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.MjolnirBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A resting Mjolnir, holding its owner in the block entity. Lifting it is handled by the
 * right-click event, which takes the click before the block sees it.
 */
public class MjolnirBlock extends BaseEntityBlock {

    /**
     * CODEC recreates the block from its properties only; codec() returns it so that the block
     * type serialises as MjolnirBlock.
     */
    public static final MapCodec<MjolnirBlock> CODEC = simpleCodec(MjolnirBlock::new);

    public MjolnirBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends MjolnirBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Without MODEL, BaseEntityBlock's default of drawing nothing would hide the block.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MjolnirBlockEntity(pos, state);
    }
}
