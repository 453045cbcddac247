// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The ARGB tint for one tint layer of a block's model; the level and position are null for a block drawn as an item. */
@FunctionalInterface
public interface BlockColor {

    /**
     * The game passes a BlockAndTintGetter here, not a plain BlockGetter.
     */
    int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex);
}
