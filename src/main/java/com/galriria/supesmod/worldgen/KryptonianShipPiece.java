/*
 * Builds a crashed Kryptonian site as one structure piece: postProcess carves a round bowl with
 * ore mixed into its floor, has ShipDesigns.kryptonian build the lander one block above the rim,
 * scatters kryptonite over air left at rim level and spawns a kryptonian alien at the ship's
 * center. The center is the only state, saved to and read from the tag as CenterX, CenterY and
 * CenterZ. All block writes pass through place, which keeps to the box given to each postProcess
 * call.
 */
package com.galriria.supesmod.worldgen;

import com.galriria.supesmod.entity.AlienEntity;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaEntities;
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
 * Crashed Krypton lander: a shallow bowl of blackstone, magma and
 * {@code kryptonite_ore}, the Kryptonian ship built above it, scattered
 * kryptonite, plus a {@code kryptonian_alien}.
 */
public class KryptonianShipPiece extends StructurePiece {

    private final int cx, cy, cz;

    public KryptonianShipPiece(BlockPos center) {
        super(GalririaStructures.KRYPTONIAN_SHIP_PIECE.get(), 0, box(center));
        this.cx = center.getX();
        this.cy = center.getY();
        this.cz = center.getZ();
    }

    public KryptonianShipPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(GalririaStructures.KRYPTONIAN_SHIP_PIECE.get(), tag);
        this.cx = tag.getInt("CenterX");
        this.cy = tag.getInt("CenterY");
        this.cz = tag.getInt("CenterZ");
    }

    /**
     * 23 by 19 blocks across, from 6 below to 10 above the center, enough for the radius-7 bowl
     * and the ship above it.
     */
    private static BoundingBox box(BlockPos c) {
        return new BoundingBox(c.getX() - 11, c.getY() - 6, c.getZ() - 9,
                c.getX() + 11, c.getY() + 10, c.getZ() + 9);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("CenterX", cx);
        tag.putInt("CenterY", cy);
        tag.putInt("CenterZ", cz);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
                            ChunkGenerator generator, RandomSource random,
                            BoundingBox box, ChunkPos chunkPos, BlockPos pos) {
        // Seeded from the center alone, so each per-chunk call replays the same draws for the bowl
        // floor and the ship.
        RandomSource rng = RandomSource.create(cx * 7919L ^ cz * 104729L);
        BlockState hull = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        BlockState panel = Blocks.GRAY_CONCRETE.defaultBlockState();
        BlockState krypt = GalririaBlocks.KRYPTONITE_BLOCK.get().defaultBlockState();
        BlockState ore = GalririaBlocks.KRYPTONITE_ORE.get().defaultBlockState();

        int radius = 7;
        int depth = 3;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dist > radius) continue;
                int bowl = (int) Math.round(depth * (1.0 - (dist / radius) * (dist / radius)));
                for (int dy = 0; dy <= bowl; dy++) {
                    m.set(cx + dx, cy - dy, cz + dz);
                    BlockState b;
                    // The floor draws nextInt(6) first and only on a miss draws nextInt(4), so
                    // about 1 cell in 6 is ore and 1 in 4 of the rest is magma.
                    if (dy < bowl) b = Blocks.AIR.defaultBlockState();
                    else b = rng.nextInt(6) == 0 ? ore
                            : rng.nextInt(4) == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : Blocks.BLACKSTONE.defaultBlockState();
                    place(level, m, b, box);
                }
            }
        }

        // The lander from the shared ship generator.
        int fy = cy + 1;
        ShipDesigns.kryptonian((q, s) -> place(level, q, s, box), new BlockPos(cx, fy, cz), rng, 0.15f);
        // Kryptonite scattered over open spots in the crater.
        for (int i = 0; i < 8; i++) {
            // Offsets run from -6 to 6 on each axis at height cy; a spot gets kryptonite block or
            // ore only where that cell is air, as it is over any part of the bowl deeper than its
            // rim.
            int dx = rng.nextInt(13) - 6;
            int dz = rng.nextInt(13) - 6;
            m.set(cx + dx, cy, cz + dz);
            if (level.getBlockState(m).isAir()) {
                place(level, m, rng.nextBoolean() ? krypt : ore, box);
            }
        }

        // The ship origin; only the call whose box holds it spawns the alien, so it is spawned
        // once per site.
        m.set(cx, fy, cz);
        if (box.isInside(m)) {
            // Spawn the alien in standing room at the ship's center.
            AlienEntity.spawnAt(level, GalririaEntities.KRYPTONIAN_ALIEN.get(),
                    ShipDesigns.standingRoom(level, m));
        }
    }

    private void place(WorldGenLevel level, BlockPos pos, BlockState state, BoundingBox box) {
        if (!box.isInside(pos)) return;
        // Flag 2 sends the change to clients without neighbour updates.
        level.setBlock(pos, state, 2);
    }
}
