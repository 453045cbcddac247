// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

/** The loaded chunks of a server level, and the generation of those players come near. */
public class ChunkMap {
    /** How far from a player, in chunks, the world is generated (the game's default view distance). */
    private static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;
    private final Set<Long> generated = new HashSet<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** For the host: the chunks generated so far, which a restart keeps (they are not generated again). */
    public Set<Long> generated() {
        return generated;
    }

    /** A holder for each chunk asked for or written to so far (all of them ticking). */
    public Iterable<ChunkHolder> getChunks() {
        List<ChunkHolder> out = new ArrayList<>();
        for (LevelChunk chunk : new ArrayList<>(level.loadedChunks())) out.add(new ChunkHolder(chunk));
        return out;
    }

    /**
     * A player arrived or moved: each chunk within the view distance of the player's chunk that
     * has not been generated yet is generated now, by the level's generator.
     */
    public void move(ServerPlayer player) {
        ChunkPos centre = player.chunkPosition();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        for (int x = centre.x - VIEW_DISTANCE; x <= centre.x + VIEW_DISTANCE; x++) {
            for (int z = centre.z - VIEW_DISTANCE; z <= centre.z + VIEW_DISTANCE; z++) {
                if (!generated.add(ChunkPos.asLong(x, z))) continue;
                ChunkPos chunk = new ChunkPos(x, z);
                // These steps run at once on the calling thread. The game generates chunks in
                // stages off the main thread and loads saved ones from disk.
                generator.buildSurface(level, chunk);
                generator.applyBiomeDecoration(level, chunk);
                generator.spawnOriginalMobs(level, chunk);
            }
        }
    }
}
