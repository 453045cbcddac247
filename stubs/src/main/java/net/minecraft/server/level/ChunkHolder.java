// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

/** A loaded chunk's place in the chunk map. */
public class ChunkHolder {
    private final LevelChunk chunk;

    ChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    /** The chunk if it ticks; every loaded chunk ticks here. */
    @Nullable
    public LevelChunk getTickingChunk() {
        return chunk;
    }
}
