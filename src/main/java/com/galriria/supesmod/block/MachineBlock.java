/*
 * Abstract base for machine blocks: subclasses add the codec, the block entity and the ticker.
 * This class draws the block's model, sends empty-handed server clicks to the MachineBlockEntity's
 * menu, and calls drops on removal before running the normal removal logic.
 */
package com.galriria.supesmod.block;

import com.galriria.supesmod.block.entity.MachineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A block holding a {@link MachineBlockEntity}: a click opens its menu, and breaking it spills its
 * slots.
 */
public abstract class MachineBlock extends BaseEntityBlock {

    protected MachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock draws nothing by default, so MODEL is needed for the block's model to
        // render.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            // The client reports success at once; only the server opens the menu.
            return InteractionResult.SUCCESS;
        }
        // The position goes along, since every machine menu's client constructor reads it back.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof MachineBlockEntity be) {
            // The block entity itself is passed as the menu provider, and the lambda writes the
            // extra data that the client receives.
            sp.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        // CONSUME is returned even when the block entity is missing or of another type, so the
        // click ends here.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real block change spills the slots, not a change of this block's own state.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof MachineBlockEntity be) {
            be.drops();
        }
        // super.onRemove, which removes the block entity, runs after drops so the slots are still
        // readable when they spill.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
