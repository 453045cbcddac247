/*
 * Block whose empty-handed use, on the server, starts a RealityInfection for the player, or
 * reports the days left when one is already running.
 */
package com.galriria.supesmod.block;

import com.galriria.supesmod.power.RealityInfection;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Aether Seal. Touching it infects the player with the Aether; after three days the
 * infection crystallises into the Reality Stone. An infected player is told how long is left.
 */
public class AetherSealBlock extends Block {

    public AetherSealBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // On the client, or for a player that is not a ServerPlayer, nothing happens, but the
        // click still counts as handled.
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        // Touching it again does not restart a running infection.
        if (RealityInfection.afflicted(sp)) {
            // remaining is treated as ticks and divided by 24,000, the ticks in a Minecraft day,
            // with integer division rounding down: 30,000 ticks left shows as 1 day. The true flag
            // puts the message on the action bar.
            sp.displayClientMessage(Component.translatable("power.galriria.aether.days_left",
                    RealityInfection.remaining(sp) / 24_000), true);
        } else {
            RealityInfection.infect(sp);
        }
        // CONSUME is returned on both branches, so the click always ends here on the server.
        return InteractionResult.CONSUME;
    }
}
