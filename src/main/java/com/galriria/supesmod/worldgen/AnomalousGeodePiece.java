/*
 * Carves nested shells around a stored centre: smooth basalt out to radius+1, then calcite, a
 * crying-obsidian lining with scattered shroomlight, and a cave-air hollow, with vertical distance
 * weighted by 1.15 so the body is slightly squat. Centre and radius are the only state, saved to
 * and read back from the piece tag so a reloaded piece carves the same shape.
 */
package com.galriria.supesmod.worldgen;

import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * A large hollow geode formation. The whole body is laid from {@link #postProcess}, clipped to the box of
 * each chunk being generated. The body shape is a deterministic function of block coords, so carving the
 * same blob in successive chunks is consistent.
 */
public class AnomalousGeodePiece extends StructurePiece {
    private final int cx, cy, cz, radius;

    public AnomalousGeodePiece(BlockPos centre, int radius) {
        // The box extends radius+2 each way, one block beyond the furthest offset the carving loop
        // visits, so every block it can write lies inside.
        super(GalririaStructures.ANOMALOUS_GEODE_PIECE.get(), 0,
                new BoundingBox(centre.getX() - radius - 2, centre.getY() - radius - 2, centre.getZ() - radius - 2,
                        centre.getX() + radius + 2, centre.getY() + radius + 2, centre.getZ() + radius + 2));
        this.cx = centre.getX();
        this.cy = centre.getY();
        this.cz = centre.getZ();
        this.radius = radius;
    }

    public AnomalousGeodePiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(GalririaStructures.ANOMALOUS_GEODE_PIECE.get(), tag);
        // Keys must match addAdditionalSaveData; the superclass constructor restores the bounding
        // box from the same tag.
        this.cx = tag.getInt("X");
        this.cy = tag.getInt("Y");
        this.cz = tag.getInt("Z");
        this.radius = tag.getInt("R");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("X", cx);
        tag.putInt("Y", cy);
        tag.putInt("Z", cz);
        tag.putInt("R", radius);
    }

    /**
     * Hashes the absolute block position to a value from 0 to 1, used instead of the random source
     * so any chunk computes the same noise for the same block.
     */
    private static double jitter(int x, int y, int z) {
        long h = (x * 3129871L) ^ (z * 116129781L) ^ (y * 9123L);
        h = h * h * 42317861L + h * 11L;
        return ((h >> 16) & 0xFFFFL) / 65535.0;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        int r = radius;
        BlockState shell = Blocks.SMOOTH_BASALT.defaultBlockState();
        BlockState step = Blocks.CALCITE.defaultBlockState();
        BlockState core = Blocks.CRYING_OBSIDIAN.defaultBlockState();
        BlockState spark = Blocks.SHROOMLIGHT.defaultBlockState();

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dy = -r - 1; dy <= r + 1; dy++) {
                for (int dz = -r - 1; dz <= r + 1; dz++) {
                    int x = cx + dx, y = cy + dy, z = cz + dz;
                    // Only blocks in the chunk currently being generated are written; the rest are
                    // left for the calls covering their chunks.
                    if (!box.isInside(x, y, z)) continue;
                    double j = jitter(x, y, z);
                    // Worked case, radius 5: d above 6 is skipped, (5,6] is basalt, (4,5] calcite,
                    // (3,4] lining and 3 or less air; the jitter adds up to 0.35, roughening each
                    // boundary.
                    double d = Math.sqrt(dx * dx + dy * dy * 1.15 + dz * dz) + j * 0.35;
                    if (d > r + 1.0) continue;
                    m.set(x, y, z);
                    if (level.getBlockState(m).is(Blocks.BEDROCK)) continue;
                    BlockState put;
                    if (d > r) put = shell;
                    else if (d > r - 1.0) put = step;
                    else if (d > r - 2.0) put = (j > 0.94 ? spark : core);
                    else put = Blocks.CAVE_AIR.defaultBlockState();
                    level.setBlock(m, put, 2);
                }
            }
        }
        // Lowest hollow block under the centre: for radius 5, 3/sqrt(1.15) ≈ 2.80 floors to 2; at
        // dy -2 d is about 2.14 plus jitter, still air, while dy -3 gives about 3.22, inside the
        // lining, so the obsidian sits on the cavity floor.
        int anchorY = cy - (int) Math.floor((r - 2) / Math.sqrt(1.15));
        BlockPos anchor = new BlockPos(cx, anchorY, cz);
        if (box.isInside(anchor)) level.setBlock(anchor, core, 2);
        if (box.isInside(anchor.above())) level.setBlock(anchor.above(), GalririaBlocks.UNSTABLE_PLASM.get().defaultBlockState(), 2);
    }
}
