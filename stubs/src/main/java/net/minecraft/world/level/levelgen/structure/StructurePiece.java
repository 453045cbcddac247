// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** One part of a structure: its box, and how it writes its blocks into each chunk it spans. */
public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    /**
     * This stub keeps no orientation, mirror or rotation, which the game's piece keeps.
     */
    protected BoundingBox boundingBox;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /** Reads a saved piece: its box ("BB") and depth ("GD"). */
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        // A malformed "BB" gives a one-block box at the origin here, where the game throws.
        this(type, tag.getInt("GD"), BoundingBox.fromArray(tag.getIntArray("BB")));
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    /** Writes the part of the piece inside {@code box} (one chunk's column) into the level. */
    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                     RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot);
}
