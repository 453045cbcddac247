/*
 * An invisible block that acts as a constant, full-strength redstone source. isSignalSource marks
 * it as a source, and getSignal returns 15, the maximum, toward every direction, so nearby
 * redstone components power up for as long as the block exists.
 */
package com.galriria.supesmod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The invisible static charge an electric player carries at their feet near circuitry. It powers
 * the redstone around it at full strength, so doors, lamps and pistons answer as they pass.
 */
public class StaticChargeBlock extends Block {

    public StaticChargeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE means no model is drawn at all.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // No outline, so the charge can never be targeted or clicked.
        return Shapes.empty();
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Marks the block as a power source, so redstone wire connects to it and reads its signal.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direction is ignored, so every side gives the same strength of 15.
        return 15;
    }
}
