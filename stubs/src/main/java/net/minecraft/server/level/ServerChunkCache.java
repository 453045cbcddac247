// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import org.jetbrains.annotations.Nullable;

/** A server level's chunks and the generator behind them. */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.generator = generator;
        this.randomState = new RandomState(level.getSeed());
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** Every chunk exists in the stand-in world. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        // The game's getChunkNow returns null for a chunk not yet loaded and never loads one.
        // Here, whatever level.getChunk gives comes back.
        return level.getChunk(chunkX, chunkZ);
    }
}
