/*
 * Block whose behaviour lives entirely in SymbioteMeteorBlockEntity. It creates one block entity
 * for each position and, on the server only, installs a ticker that calls serverTick every tick.
 * The block itself handles no clicks and keeps the default shape, drawn with its model.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.SymbioteMeteorBlockEntity;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The core of a symbiote meteor. Its block entity, ticking on the server, releases symbiotes when
 * a player comes near.
 */
public class SymbioteMeteorBlock extends BaseEntityBlock {

    /**
     * Built from Properties alone.
     */
    public static final MapCodec<SymbioteMeteorBlock> CODEC = simpleCodec(SymbioteMeteorBlock::new);

    public SymbioteMeteorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SymbioteMeteorBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn as a normal model instead of BaseEntityBlock's invisible default.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SymbioteMeteorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker: all ticking work runs on the server.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns the lambda only when the requested type is SYMBIOTE_METEOR,
        // and null for any other type.
        return createTickerHelper(type, GalririaBlockEntities.SYMBIOTE_METEOR.get(),
                (lvl, pos, st, be) -> SymbioteMeteorBlockEntity.serverTick(lvl, pos, st, be));
    }
}
