/*
 * Single block with a SuitTailorBlockEntity. A server-side click passes the player to that block
 * entity's open method, and choosing cuts and tailoring happen there. There is no ticker, so the
 * tailor changes only through its screen.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.SuitTailorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The suit tailor. A click opens its screen, where a cut is chosen and a carried suit tailored.
 */
public class SuitTailorBlock extends BaseEntityBlock {

    public static final MapCodec<SuitTailorBlock> CODEC = simpleCodec(SuitTailorBlock::new);

    public SuitTailorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SuitTailorBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides BaseEntityBlock's invisible default so the block's model is drawn.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client just reports success; the screen is opened from the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof SuitTailorBlockEntity be) {
            be.open(sp);
        }
        // Returned even if the block entity is missing or the player is not a ServerPlayer, so the
        // click always stops here.
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SuitTailorBlockEntity(pos, state);
    }
}
