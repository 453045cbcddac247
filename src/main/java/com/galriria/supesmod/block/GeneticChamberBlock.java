/*
 * Chamber machine block that sorts clicks by crouching. A plain click goes to MachineBlock, which
 * opens the menu. A crouching click on the server calls sealed on the block entity, passing the
 * player who clicked. Collision is a one-pixel floor so a player can stand in the cell, and the
 * server-only ticker drives GeneticChamberBlockEntity.serverTick.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.GeneticChamberBlockEntity;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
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
 * Machine block backed by GeneticChamberBlockEntity. A click opens the vial slot; a crouching
 * click seals the chamber on whoever stands in its bay.
 */
public class GeneticChamberBlock extends MachineBlock {

    /**
     * CODEC recreates the block from its properties only; codec() returns it so that the block
     * type serialises as GeneticChamberBlock.
     */
    public static final MapCodec<GeneticChamberBlock> CODEC = simpleCodec(GeneticChamberBlock::new);
    /** Only the floor is solid, so a player can step into the bay, which starts at the base. */
    private static final VoxelShape FLOOR = Block.box(0, 0, 0, 16, 1, 16);

    public GeneticChamberBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends GeneticChamberBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only collision is reduced. getShape is not overridden, so the outline used for aiming
        // keeps the inherited shape and the block can still be clicked.
        return FLOOR;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // A click without crouching takes the machine path unchanged.
        if (!player.isShiftKeyDown()) {
            return super.useWithoutItem(state, level, pos, player, hit);
        }
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof GeneticChamberBlockEntity be) {
            // The one who closes the chamber hears why it does not start when nobody is inside.
            be.sealed(sp);
        }
        // This is returned even when the block entity is missing, so a crouching click never falls
        // back to opening the menu.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each position gets its own entity, built from the position and the block's current
        // state.
        return new GeneticChamberBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker, so client copies of the chamber never run serverTick.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns null unless the type is GENETIC_CHAMBER, so the ticker only
        // runs on chamber entities.
        return createTickerHelper(type, GalririaBlockEntities.GENETIC_CHAMBER.get(),
                (lvl, pos, st, be) -> GeneticChamberBlockEntity.serverTick(lvl, pos, st, be));
    }
}
