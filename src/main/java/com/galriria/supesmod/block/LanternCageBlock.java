/*
 * Plain block whose only behaviour is the EMOTION state property. It is declared in
 * createBlockStateDefinition while the block is built and set to 0 by the constructor. The range 0
 * to 6 gives the block seven states, and nothing in this class changes the value after placement.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Lantern-cage bars, carrying an integer EMOTION (0–6) block-state property.
 */
public class LanternCageBlock extends Block {

    /** Emotion index, 0 to 6; 0 is the default. */
    public static final IntegerProperty EMOTION = IntegerProperty.create("emotion", 0, 6);

    /**
     * Codec for the block type; the only extra state is the EMOTION property.
     */
    public static final MapCodec<LanternCageBlock> CODEC =
            simpleCodec(LanternCageBlock::new);

    public LanternCageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placed bars start at EMOTION 0.
        this.registerDefaultState(this.stateDefinition.any().setValue(EMOTION, 0));
    }

    /**
     * codec() returns CODEC, so the block type serialises as LanternCageBlock rather than as its
     * parent.
     */
    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // EMOTION must be declared here, or setting it in the constructor would throw.
        builder.add(EMOTION);
    }

}
