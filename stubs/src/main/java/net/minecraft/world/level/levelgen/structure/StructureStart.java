// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A generated structure: its pieces, ready to be written into the level chunk by chunk. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(List.of());

    private final List<StructurePiece> pieces;

    public StructureStart(List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    /** The box around all pieces. */
    public BoundingBox getBoundingBox() {
        BoundingBox out = pieces.get(0).getBoundingBox();
        for (StructurePiece p : pieces) out = out.encapsulate(p.getBoundingBox());
        return out;
    }

    /**
     * Lets each piece that reaches into {@code box} write its blocks there. The pivot is the
     * bottom centre of the whole structure.
     */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox box, ChunkPos chunkPos) {
        if (pieces.isEmpty()) return;
        BoundingBox all = getBoundingBox();
        // The pivot here comes from the box around all pieces, while the game takes it from the
        // first piece's box alone and then also runs the structure's afterPlace.
        BlockPos pivot = new BlockPos((all.minX() + all.maxX()) / 2, all.minY(), (all.minZ() + all.maxZ()) / 2);
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) {
                piece.postProcess(level, structureManager, generator, random, box, chunkPos, pivot);
            }
        }
    }
}
