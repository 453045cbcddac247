/*
 * Centrifuge machine block. MachineBlock supplies the menu on click and the slot spilling on
 * removal, while this class creates a CentrifugeBlockEntity for each placed block and binds the
 * server ticker to its static serverTick. getTicker is asked once per level side, so the client
 * gets no ticker at all.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.CentrifugeBlockEntity;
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
 * Machine block backed by CentrifugeBlockEntity, which ticks only on the server.
 */
public class CentrifugeBlock extends MachineBlock {

    /**
     * CODEC recreates the block from its properties only; codec() returns it so that the block
     * type serialises as CentrifugeBlock.
     */
    public static final MapCodec<CentrifugeBlock> CODEC = simpleCodec(CentrifugeBlock::new);

    public CentrifugeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CentrifugeBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each position gets its own entity, built from the position and the block's current
        // state.
        return new CentrifugeBlockEntity(pos, state);
    }

    /**
     * The ticker lambda ignores the generic type, and createTickerHelper's type check is what
     * makes the cast to CentrifugeBlockEntity hold.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker, so client copies of the centrifuge never run serverTick.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns null unless the type is CENTRIFUGE, so the ticker only runs on
        // matching entities.
        return createTickerHelper(type, GalririaBlockEntities.CENTRIFUGE.get(),
                (lvl, pos, st, be) -> CentrifugeBlockEntity.serverTick(lvl, pos, st, be));
    }
}
