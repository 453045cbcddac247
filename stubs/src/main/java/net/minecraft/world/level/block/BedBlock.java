// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A bed block: used at night (or in a thunderstorm), the player lies down in it. */
public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.CONSUME;
        // Any failure shows this one message, unlike the game, which has its own message for each
        // reason and blows the bed up outside sleep-capable dimensions.
        if (!player.startSleepInBed(pos)) {
            player.displayClientMessage(Component.translatable("block.minecraft.bed.no_sleep"), true);
        }
        return InteractionResult.SUCCESS;
    }
}
