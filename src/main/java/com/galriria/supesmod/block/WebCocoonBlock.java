/*
 * Block that drags any entity inside its cell through makeStuckInBlock, which the engine calls on
 * each tick the entity overlaps the block. The drag is far stronger than the quicksand block's 0.9
 * and 1.5 multipliers.
 */
package com.galriria.supesmod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A web cocoon spun around a target. Like a cobweb, it holds whatever is inside almost still.
 */
public class WebCocoonBlock extends Block {

    public WebCocoonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // A cobweb's drag: a quarter of the speed sideways, a twentieth up and down.
        entity.makeStuckInBlock(state, new Vec3(0.25, 0.05, 0.25));
    }
}
