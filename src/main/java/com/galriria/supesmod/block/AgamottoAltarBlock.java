/*
 * Altar block whose empty-handed use first tells TimeVault that the server player has solved the
 * vault, then hands off to ArtifactBlock. ArtifactBlock is given the Eye of Agamotto item and a
 * radius of 8.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.power.TimeVault;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Agamotto altar at the end of the Time Vault. Reaching it and taking the Eye of Agamotto
 * solves the vault: the player's loop ends, and with the altar gone no new loop starts.
 */
public class AgamottoAltarBlock extends ArtifactBlock {

    /**
     * CODEC rebuilds the altar from its properties alone; codec() returns it so that serialisation
     * yields this subclass rather than the base block.
     */
    public static final MapCodec<AgamottoAltarBlock> CODEC = simpleCodec(AgamottoAltarBlock::new);

    public AgamottoAltarBlock(BlockBehaviour.Properties properties) {
        // Radius 8 fills the whole block.
        super(properties, GalririaItems.EYE_OF_AGAMOTTO, 8.0);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // solved runs before super, so the vault is marked solved before the altar is removed. On
        // the client only the base interaction runs.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            TimeVault.solved(sp);
        }
        // The base class removes the altar and drops the Eye.
        return super.useWithoutItem(state, level, pos, player, hit);
    }
}
