/*
 * A Block subclass with only a constructor, so it acts exactly like a plain Block built from the
 * given properties.
 */
package com.galriria.supesmod.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Wakandan veil stone: a plain building block whose behaviour comes from its properties alone.
 */
public class WakandaVeilBlock extends Block {

    public WakandaVeilBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
