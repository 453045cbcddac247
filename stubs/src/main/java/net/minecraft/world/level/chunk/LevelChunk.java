// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16 x 16 column of a level; its blocks and block entities live in the level. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos at) {
        return level.getBlockState(at);
    }

    /** The block entities standing in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // Builds a new map on each call by filtering the level's whole list; the game's chunk
        // returns its own stored map instead.
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntityList()) {
            BlockPos at = be.getBlockPos();
            if (at.getX() >> 4 == pos.x && at.getZ() >> 4 == pos.z) out.put(at, be);
        }
        return out;
    }
}
