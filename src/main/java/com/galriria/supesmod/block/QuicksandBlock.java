/*
 * Defines a block with no collision whose only behaviour is to slow whatever enters it. The empty
 * collision shape lets entities pass into the cell, and each tick they overlap it the engine calls
 * entityInside, which applies a stuck-in-block drag.
 */
package com.galriria.supesmod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Sandman's quicksand. Like powder snow, nothing stands on it: whatever is caught sinks in and
 * is held, and a head under the sand suffocates.
 */
public class QuicksandBlock extends Block {

    public QuicksandBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With no collision box an entity drops into the cell instead of landing on top, and only
        // then does entityInside run for it.
        return Shapes.empty();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Powder snow's drag: motion starts over every tick, so the caught sink at a steady pace
        // instead of falling.
        entity.makeStuckInBlock(state, new Vec3(0.9, 1.5, 0.9));
    }
}
