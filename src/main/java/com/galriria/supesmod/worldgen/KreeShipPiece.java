/*
 * Builds a crashed-ship site as one structure piece: postProcess carves a round bowl under the
 * stored center, has ShipDesigns.kree build the lander one block above the rim, sets the energy
 * core at the ship's center and spawns a kree alien beside it. The center is the piece's only
 * state, written to and read back from the tag as CenterX, CenterY and CenterZ, so a reloaded
 * piece rebuilds the same site. Every block goes through place, which drops positions outside the
 * box handed to postProcess, so each call writes only its share.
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
 * Crashed Kree lander: a shallow bowl of blackstone and magma, the Kree ship
 * built above it with a Kree Energy Core at its center, plus a {@code kree_alien}.
 */
public class KreeShipPiece extends StructurePiece {

    /**
     * Crater center in world coordinates; the bowl rim lies at cy and the ship stands on cy + 1.
     */
    private final int cx, cy, cz;

    public KreeShipPiece(BlockPos center) {
        super(GalririaStructures.KREE_SHIP_PIECE.get(), 0, box(center));
        this.cx = center.getX();
        this.cy = center.getY();
        this.cz = center.getZ();
    }

    public KreeShipPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(GalririaStructures.KREE_SHIP_PIECE.get(), tag);
        this.cx = tag.getInt("CenterX");
        this.cy = tag.getInt("CenterY");
        this.cz = tag.getInt("CenterZ");
    }

    /**
     * Fixed extent of 23 blocks on x and 19 on z, from 6 below to 10 above the center, which holds
     * the radius-7 bowl whose floor goes at most 3 below.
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
        // Seeded from the center alone, so every postProcess call for this piece draws the same
        // sequence; one value is drawn per floor cell whether or not place keeps it, which keeps
        // later cells and the ship alike across calls.
        RandomSource rng = RandomSource.create(cx * 5273L ^ cz * 91711L);
        BlockState hull = Blocks.CYAN_CONCRETE.defaultBlockState();
        BlockState panel = Blocks.BLUE_CONCRETE.defaultBlockState();
        BlockState core = GalririaBlocks.KREE_ENERGY_CORE.get().defaultBlockState();

        int radius = 7;
        int depth = 3;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dist > radius) continue;
                // Depth falls off with the square of the distance: at the center 3 * (1 - 0) = 3
                // gives air at cy..cy-2 and floor at cy-3; at distance 5, 3 * (1 - 0.51) = 1.47
                // rounds to 1; at the rim it is 0, so only a floor block at cy.
                int bowl = (int) Math.round(depth * (1.0 - (dist / radius) * (dist / radius)));
                for (int dy = 0; dy <= bowl; dy++) {
                    m.set(cx + dx, cy - dy, cz + dz);
                    BlockState b;
                    if (dy < bowl) b = Blocks.AIR.defaultBlockState();
                    else b = rng.nextInt(4) == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : Blocks.BLACKSTONE.defaultBlockState();
                    place(level, m, b, box);
                }
            }
        }

        // The lander from the shared ship generator, with the core at its center.
        int fy = cy + 1;
        ShipDesigns.kree((q, s) -> place(level, q, s, box), new BlockPos(cx, fy, cz), rng, 0.15f);
        place(level, m.set(cx, fy, cz), core, box);

        // m still holds the core position set by the line above, so only the call whose box holds
        // the core spawns the alien, on the standing spot found one block east of it.
        if (box.isInside(m)) {
            AlienEntity.spawnAt(level, GalririaEntities.KREE_ALIEN.get(),
                    ShipDesigns.standingRoom(level, m.immutable().east()));
        }
    }

    private void place(WorldGenLevel level, BlockPos pos, BlockState state, BoundingBox box) {
        if (!box.isInside(pos)) return;
        level.setBlock(pos, state, 2);
    }
}
