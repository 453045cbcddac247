/*
 * Machine block for the mixer: it creates a MixerBlockEntity for its position and ticks it only on
 * the server, through MixerBlockEntity.serverTick.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.MixerBlockEntity;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MixerBlock extends MachineBlock {

    /**
     * Codec built from the properties-only constructor, as returned by codec().
     */
    public static final MapCodec<MixerBlock> CODEC = simpleCodec(MixerBlock::new);

    public MixerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends MixerBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A new block entity holding this block's position and state.
        return new MixerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) {
            // No client ticker, so client copies of the block entity never run serverTick.
            return null;
        }
        // createTickerHelper returns null unless the type is MIXER, so the ticker only runs on
        // matching entities.
        return createTickerHelper(type, GalririaBlockEntities.MIXER.get(),
                (lvl, pos, st, be) -> MixerBlockEntity.serverTick(lvl, pos, st, be));
    }
}
