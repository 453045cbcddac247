/*
 * Charger machine block. MachineBlock handles the menu and slot spilling, this class supplies a
 * ChargerBlockEntity per block, and the server-only ticker forwards each tick to
 * ChargerBlockEntity.serverTick. The client side gets a null ticker and so never ticks the entity.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.ChargerBlockEntity;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Machine block backed by ChargerBlockEntity, which ticks only on the server.
 */
public class ChargerBlock extends MachineBlock {

    /**
     * CODEC recreates the block from its properties only; codec() returns it so that the block
     * type serialises as ChargerBlock.
     */
    public static final MapCodec<ChargerBlock> CODEC = simpleCodec(ChargerBlock::new);

    public ChargerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends ChargerBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each position gets its own entity, built from the position and the block's current
        // state.
        return new ChargerBlockEntity(pos, state);
    }

    /**
     * The ticker lambda ignores the generic type, and createTickerHelper's type check is what
     * makes the cast to ChargerBlockEntity hold.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker, so client copies of the charger never run serverTick.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns null unless the type is CHARGER, so the ticker only runs on
        // matching entities.
        return createTickerHelper(type, GalririaBlockEntities.CHARGER.get(),
                (lvl, pos, st, be) -> ChargerBlockEntity.serverTick(lvl, pos, st, be));
    }
}
