/*
 * Block with no block entity whose click hands a server player to SoulBargain.open, where the
 * bargain itself is carried out.
 */
package com.galriria.supesmod.block;

import com.galriria.supesmod.power.SoulBargain;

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
 * The Soul Altar on Vormir. Clicking it opens the bargain: a power or a life for the Soul Stone.
 */
public class SoulAltarBlock extends Block {

    public SoulAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client, and any player that is not a ServerPlayer, gets SUCCESS and nothing more, so
        // open runs only on the server and always with a real ServerPlayer.
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        SoulBargain.open(sp);
        return InteractionResult.CONSUME;
    }
}
