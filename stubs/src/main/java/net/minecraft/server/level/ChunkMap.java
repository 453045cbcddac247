// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.chunk.LevelChunk;

/** The loaded chunks of a server level. */
public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** A holder for each chunk asked for or written to so far (all of them ticking). */
    public Iterable<ChunkHolder> getChunks() {
        List<ChunkHolder> out = new ArrayList<>();
        for (LevelChunk chunk : new ArrayList<>(level.loadedChunks())) out.add(new ChunkHolder(chunk));
        return out;
    }
}
