/*
 * Builds the Mjolnir site as one structure piece: postProcess carves a shallow bowl, stands basalt
 * debris around its rim, builds a 3 by 3 pedestal with the Mjolnir on top at the center, then sets
 * up to three Uru ore lumps into the floor. The center is the only state, saved to and read from
 * the tag as CenterX, CenterY and CenterZ. A generator seeded from the center drives every random
 * choice, and place drops any write outside the box of the current call, so the per-chunk calls
 * together build one site.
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
 * Mjolnir Site structure piece: a scorched impact pit holding the
 * Mjolnir on a pedestal, with Uru ore in the crater floor.
 */
public class MjolnirSitePiece extends StructurePiece {

    private final int cx, cy, cz;

    public MjolnirSitePiece(BlockPos center) {
        super(GalririaStructures.MJOLNIR_SITE_PIECE.get(), 0, box(center));
        this.cx = center.getX();
        this.cy = center.getY();
        this.cz = center.getZ();
    }

    public MjolnirSitePiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(GalririaStructures.MJOLNIR_SITE_PIECE.get(), tag);
        this.cx = tag.getInt("CenterX");
        this.cy = tag.getInt("CenterY");
        this.cz = tag.getInt("CenterZ");
    }

    /**
     * 17 by 17 blocks around the center, from 5 below to 4 above: room for the radius-6 bowl, the
     * debris stacks and the Mjolnir at cy + 1.
     */
    private static BoundingBox box(BlockPos c) {
        return new BoundingBox(c.getX() - 8, c.getY() - 5, c.getZ() - 8,
                c.getX() + 8, c.getY() + 4, c.getZ() + 8);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("CenterX", cx);
        tag.putInt("CenterY", cy);
        tag.putInt("CenterZ", cz);
    }

    /**
     * Cap on Uru ore lumps placed in one site.
     */
    private static final int URU_LUMPS = 3;

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
                            ChunkGenerator generator, RandomSource random,
                            BoundingBox box, ChunkPos chunkPos, BlockPos pos) {
        // Fixed seed from the center, so all calls for this piece draw the same floor, debris
        // heights and lump spots.
        RandomSource rng = RandomSource.create(cx * 7919L ^ cz * 104729L);
        BlockState scorch = Blocks.BLACKSTONE.defaultBlockState();
        BlockState magma = Blocks.MAGMA_BLOCK.defaultBlockState();
        BlockState basalt = Blocks.POLISHED_BASALT.defaultBlockState();
        BlockState pedestal = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();

        // Impact crater: bowl carved into the ground, magma glowing in it.
        int radius = 6;
        int depth = 2;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dist > radius) continue;
                // With depth 2 the center cell gives 2 (air at cy and cy-1, floor at cy-2), and
                // distance 5 gives 2 * (1 - 0.69) = 0.61, rounded to 1.
                int bowl = (int) Math.round(depth * (1.0 - (dist / radius) * (dist / radius)));
                for (int dy = 0; dy <= bowl; dy++) {
                    m.set(cx + dx, cy - dy, cz + dz);
                    BlockState b;
                    if (dy < bowl) b = Blocks.AIR.defaultBlockState();
                    else b = rng.nextInt(7) == 0 ? magma : scorch;
                    place(level, m, b, box);
                }
            }
        }
        // Rim debris around the crater.
        for (int i = 0; i < 8; i++) {
            // Eight spots at 45-degree steps on a circle of radius 5: step 0 rounds to (5, 0),
            // step 1 to (3.54, 3.54), that is (4, 4); each stack is 1 or 2 basalt blocks rising
            // from cy.
            double a = i * (Math.PI / 4.0);
            int sx = (int) Math.round(Math.cos(a) * (radius - 1));
            int sz = (int) Math.round(Math.sin(a) * (radius - 1));
            int h = 1 + rng.nextInt(2);
            for (int dy = 0; dy < h; dy++) {
                place(level, m.set(cx + sx, cy + dy, cz + sz), basalt, box);
            }
        }
        // Pedestal + the Mjolnir at its center.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The pedestal sits at cy, the level of the uncarved ground, over the deepest part
                // of the bowl, and the Mjolnir goes one block above its middle.
                place(level, m.set(cx + dx, cy, cz + dz), pedestal, box);
            }
        }
        place(level, m.set(cx, cy + 1, cz), GalririaBlocks.MJOLNIR.get().defaultBlockState(), box);
        // Uru ore lumps in the crater floor, away from the pedestal.
        int laid = 0;
        // At most 60 draws, stopping once 3 lumps are set, so a site can end up with fewer lumps
        // if too many draws are rejected.
        for (int tries = 0; tries < 60 && laid < URU_LUMPS; tries++) {
            int dx = rng.nextInt(radius * 2 + 1) - radius;
            int dz = rng.nextInt(radius * 2 + 1) - radius;
            double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
            // Rejects spots beyond distance 5 and any spot inside the 3 by 3 pedestal footprint.
            if (dist > radius - 1 || (Math.abs(dx) <= 1 && Math.abs(dz) <= 1)) continue;
            // Lumps replace the floor block: for dx = 3, dz = 2 the distance is 3.61, t squared is
            // 0.36, and 2 * 0.64 = 1.28 rounds to 1, so the ore goes at cy-1.
            int bowl = (int) Math.round(depth * (1.0 - (dist / radius) * (dist / radius)));
            m.set(cx + dx, cy - bowl, cz + dz);
            // Every drawn lump counts, inside this call's box or not, so each per-chunk call replays
            // the same lumps and place keeps to this chunk's part of them.
            place(level, m, GalririaBlocks.URU_ORE.get().defaultBlockState(), box);
            laid++;
        }
    }

    private void place(WorldGenLevel level, BlockPos pos, BlockState state, BoundingBox box) {
        if (!box.isInside(pos)) return;
        // Flag 2 sends the block to clients without neighbour updates.
        level.setBlock(pos, state, 2);
    }
}
