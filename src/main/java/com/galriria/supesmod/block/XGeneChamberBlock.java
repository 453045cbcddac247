/*
 * Makes a block that a player clicks to be sealed into an awakening run by
 * XGeneChamberBlockEntity. A click on the server finds the block entity at the clicked position
 * and, if it is not busy, hands it the ServerPlayer. From then on the server-only ticker calls
 * serverTick each tick to move the awakening forward. Busy status and progress live in the block
 * entity, not in the block.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.XGeneChamberBlockEntity;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The X-Gene Chamber. Clicking a free chamber seals the player in it and starts the awakening.
 */
public class XGeneChamberBlock extends BaseEntityBlock {

    /**
     * Builds the block from its Properties alone, and codec() returns it.
     */
    public static final MapCodec<XGeneChamberBlock> CODEC = simpleCodec(XGeneChamberBlock::new);
    /** Only a thin floor is solid, so the player sealed in stands in the block's cell. */
    private static final VoxelShape FLOOR = Block.box(0, 0, 0, 16, 1, 16);

    public XGeneChamberBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends XGeneChamberBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return FLOOR;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            // The client only reports success so the hand swings; every change happens in the
            // server branch below.
            return InteractionResult.SUCCESS;
        }
        // A chamber already holding someone leaves a second player where they are.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof XGeneChamberBlockEntity be
                && !be.isBusy()) {
            be.startAwakening(sp);
        }
        // CONSUME is returned even when the chamber was busy or the block entity was missing, so
        // the server always treats the click as handled.
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new XGeneChamberBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker: the awakening advances only on the server.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper gives this ticker only when the requested type is XGENE_CHAMBER, and
        // null for any other type.
        return createTickerHelper(type, GalririaBlockEntities.XGENE_CHAMBER.get(),
                (lvl, pos, st, be) -> XGeneChamberBlockEntity.serverTick(lvl, pos, st, be));
    }
}
