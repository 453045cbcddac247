/*
 * A structure piece that holds a crater's centre, radius and depth, saves them to NBT and reloads
 * them, and passes them to MeteorCrater.carve each time it is generated into a chunk. Its bounding
 * box comes from the same values, so the chunks it is processed in are those within radius + 1 of
 * the centre horizontally, from depth + 1 below to 2 above.
 */
package com.galriria.supesmod.worldgen;

import com.galriria.supesmod.registry.GalririaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** Single-piece structure that carves the {@link MeteorCrater} at placement. */
public class SymbioteMeteorPiece extends StructurePiece {

    private final int centerX;
    private final int centerY;
    private final int centerZ;
    private final int radius;
    private final int depth;

    public SymbioteMeteorPiece(BlockPos center, int radius, int depth) {
        // Generation depth is 0. The box is derived from the arguments because it must go to the
        // super constructor before the fields are set.
        super(GalririaStructures.SYMBIOTE_METEOR_PIECE.get(), 0, boxAround(center, radius, depth));
        this.centerX = center.getX();
        this.centerY = center.getY();
        this.centerZ = center.getZ();
        this.radius = radius;
        this.depth = depth;
    }

    /**
     * Load path: the keys must match those written by addAdditionalSaveData, because
     * CompoundTag.getInt returns 0 for a missing key.
     */
    public SymbioteMeteorPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(GalririaStructures.SYMBIOTE_METEOR_PIECE.get(), tag);
        this.centerX = tag.getInt("CenterX");
        this.centerY = tag.getInt("CenterY");
        this.centerZ = tag.getInt("CenterZ");
        this.radius = tag.getInt("Radius");
        this.depth = tag.getInt("Depth");
    }

    private static BoundingBox boxAround(BlockPos center, int radius, int depth) {
        // One-block margin: radius 6 and depth 4 give x and z from centre - 7 to centre + 7 and y
        // from centre - 5 to centre + 2.
        int r = radius + 1;
        return new BoundingBox(center.getX() - r, center.getY() - depth - 1,
                center.getZ() - r, center.getX() + r, center.getY() + 2, center.getZ() + r);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("CenterX", centerX);
        tag.putInt("CenterY", centerY);
        tag.putInt("CenterZ", centerZ);
        tag.putInt("Radius", radius);
        tag.putInt("Depth", depth);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos origin) {
        // Runs once for each chunk the box overlaps. chunkBox tells carve which chunk's area this
        // call covers, and random is that call's own generator, not one fixed per crater.
        MeteorCrater.carve(level, random, centerX, centerY, centerZ, radius, depth, chunkBox);
    }
}
