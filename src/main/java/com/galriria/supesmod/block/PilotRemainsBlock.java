/*
 * Block for a wreck's pilot remains, turned horizontally to face the player who places it. The
 * single ring is tracked in the block entity's ringGoneAt: a negative value means the ring is
 * still there. The first server click stamps ringGoneAt with the game time, marks the entity for
 * saving, resends the block to clients and gives the player the item that ring() builds.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.PilotRemainsBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The remains of a lantern pilot, seated at the helm of a wreck. A click takes the lantern ring
 * of the remains' emotion, once.
 */
public class PilotRemainsBlock extends BaseEntityBlock {

    /**
     * CODEC recreates the block from its properties only; codec() returns it so that the block
     * type serialises as PilotRemainsBlock.
     */
    public static final MapCodec<PilotRemainsBlock> CODEC = simpleCodec(PilotRemainsBlock::new);
    /**
     * HORIZONTAL_FACING has only the four compass directions, so the remains never face up or
     * down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public PilotRemainsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends PilotRemainsBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player faces, so its opposite turns the remains
        // toward them: placed while facing north, the block faces south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Without MODEL, BaseEntityBlock's default of drawing nothing would hide the block.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // ringGoneAt < 0 is the only guard, so any value of 0 or more counts as taken. The value
        // is set before the item is handed out, so a repeat click fails this check.
        if (level.getBlockEntity(pos) instanceof PilotRemainsBlockEntity remains && remains.ringGoneAt < 0) {
            // The remains hold one ring: once taken, it is gone from their hand.
            remains.ringGoneAt = level.getGameTime();
            // setChanged marks the block entity for saving, so the new ringGoneAt survives a
            // reload.
            remains.setChanged();
            // Asks the level to resend the block to clients. Old and new state are the same, since
            // only the block entity's data changed.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            ItemStack ring = remains.ring();
            // With a full inventory the ring drops at the player's feet.
            if (!player.getInventory().add(ring)) {
                player.drop(ring, false);
            }
        }
        // CONSUME is also returned for remains already emptied, so a repeat click ends without
        // effect.
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PilotRemainsBlockEntity(pos, state);
    }
}
