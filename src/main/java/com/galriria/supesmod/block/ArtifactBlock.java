/*
 * Small relic block with a centred, cube-shaped outline. An empty-hand click on the server removes
 * it, drops its stone item and plays two sounds, and clicks with an item in hand pass on to that
 * empty-hand handling.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A relic block. Right-clicking it without an item removes the block and drops its stone.
 */
public class ArtifactBlock extends Block {

    /** The item dropped when the block is taken. */
    private final Supplier<? extends Item> stone;
    /**
     * Outline cube computed once in the constructor from radiusPx.
     */
    private final VoxelShape shape;

    public ArtifactBlock(BlockBehaviour.Properties properties, Supplier<? extends Item> stone,
                         double radiusPx) {
        super(properties);
        this.stone = stone;
        // radiusPx is in sixteenths of a block, centred on 8: e.g. a radius of 3 gives x and z
        // from 5 to 11 and a height from 0 to 6.
        double lo = 8 - radiusPx;
        double hi = 8 + radiusPx;
        this.shape = Block.box(lo, 0, lo, hi, radiusPx * 2, hi);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                               CollisionContext context) {
        return shape;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(p -> new ArtifactBlock(p, stone, 3));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Passing on leads to useWithoutItem, so holding an item does not stop the relic from
        // being taken.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            // The client only reports success; removal, drop and sounds happen on the server.
            return InteractionResult.SUCCESS;
        }
        // Removed before the drop is spawned; the false argument is the moving-block flag.
        level.removeBlock(pos, false);
        // popResource spawns the stone as an item entity at this position.
        popResource(level, pos, new ItemStack(stone.get()));
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS,
                1.2F, 0.6F);
        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS,
                0.8F, 1.4F);
        return InteractionResult.CONSUME;
    }
}
