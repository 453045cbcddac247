/*
 * Coal generator machine block with a LIT state. A placed block starts unlit, the block entity
 * created here holds the machine's data, and the server-only ticker calls
 * CoalGeneratorBlockEntity.serverTick every tick. MachineBlock adds the menu on click and slot
 * spilling on removal.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.CoalGeneratorBlockEntity;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Machine block backed by CoalGeneratorBlockEntity, which ticks only on the server and sets LIT
 * while fuel burns.
 */
public class CoalGeneratorBlock extends MachineBlock {

    /**
     * CODEC recreates the block from its properties only; codec() returns it so that the block
     * type serialises as CoalGeneratorBlock.
     */
    public static final MapCodec<CoalGeneratorBlock> CODEC = simpleCodec(CoalGeneratorBlock::new);
    /**
     * LIT reuses the shared vanilla lit property instead of creating a new one, so anything keyed
     * to BlockStateProperties.LIT sees the same property.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public CoalGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A placed generator starts cold; the block entity lights it once fuel burns.
        this.registerDefaultState(this.stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends CoalGeneratorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Block's constructor calls this before the body of this constructor runs, so LIT already
        // exists when the default state sets it; without this line, setValue would throw.
        builder.add(LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each position gets its own entity, built from the position and the block's current
        // state.
        return new CoalGeneratorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker, so client copies of the generator never run serverTick.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns null unless the type is COAL_GENERATOR, so the ticker only
        // runs on generator entities.
        return createTickerHelper(type, GalririaBlockEntities.COAL_GENERATOR.get(),
                (lvl, pos, st, be) -> CoalGeneratorBlockEntity.serverTick(lvl, pos, st, be));
    }
}
