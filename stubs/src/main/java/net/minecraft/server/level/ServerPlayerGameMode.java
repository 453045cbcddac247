// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** A server player's game mode (survival at first), and the breaking of a block the player mined. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** Changes the mode; false when it is the mode already. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        // Only the field changes in this stub, where the game's method also updates the player's
        // abilities; here ServerPlayer.setGameMode does that.
        gameModeForPlayer = mode;
        return true;
    }

    /**
     * Breaks the block the player mined, after BreakEvent (cancelled, it stays): it drops its
     * items when the player may harvest it (never in creative).
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        boolean drops = !player.isCreative() && player.hasCorrectToolForDrops(state);
        // Unlike the game, the held tool takes no wear and no experience drops.
        return level.destroyBlock(pos, drops, player);
    }
}
