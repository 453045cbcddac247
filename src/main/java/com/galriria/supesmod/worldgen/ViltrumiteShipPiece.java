/*
 * A structure piece that, for each chunk its box overlaps, digs a bowl, draws the Viltrumite ship
 * from ShipDesigns at 15 percent damage and spawns a Viltrumite alien. Every write goes through
 * place, which drops blocks outside the current chunk box, so each call runs the whole design but
 * commits only its own part. The calls agree across chunks because they share a RandomSource
 * seeded from the centre alone, drawn in the same order every time.
 */
package com.galriria.supesmod.worldgen;

import com.galriria.supesmod.entity.AlienEntity;
import com.galriria.supesmod.registry.GalririaEntities;
import com.galriria.supesmod.registry.GalririaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * A fallen Viltrumite craft: a shallow dish is dug into the ground with a
 * blackstone and magma floor, the damaged ship rests in it, and a Viltrumite
 * is spawned beside it.
 */
public class ViltrumiteShipPiece extends StructurePiece {

    private final int cx;
    private final int cy;
    private final int cz;

    public ViltrumiteShipPiece(BlockPos center) {
        super(GalririaStructures.VILTRUMITE_SHIP_PIECE.get(), 0, box(center));
        this.cx = center.getX();
        this.cy = center.getY();
        this.cz = center.getZ();
    }

    public ViltrumiteShipPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(GalririaStructures.VILTRUMITE_SHIP_PIECE.get(), tag);
        this.cx = tag.getInt("CenterX");
        this.cy = tag.getInt("CenterY");
        this.cz = tag.getInt("CenterZ");
    }

    /**
     * 22 blocks across in x and 18 in z, from 6 below to 10 above the centre, which holds the
     * radius-7 dish and the ship, from legs at cy-3 to a shell top near cy+5.
     */
    private static BoundingBox box(BlockPos c) {
        return new BoundingBox(c.getX() - 11, c.getY() - 6, c.getZ() - 9, c.getX() + 11, c.getY() + 10, c.getZ() + 9);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("CenterX", cx);
        tag.putInt("CenterY", cy);
        tag.putInt("CenterZ", cz);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource random,
                            BoundingBox chunkBox, ChunkPos cp, BlockPos origin) {
        // Seeded only from the centre (each product is computed before the XOR), and the supplied
        // random is ignored. Every chunk call therefore replays the same sequence, and because
        // values are drawn for each position whether or not it lies in chunkBox, magma flecks and
        // hull holes line up across chunk borders.
        RandomSource r = RandomSource.create(cx * 6367L ^ cz * 99991L);
        BlockState white = Blocks.WHITE_CONCRETE.defaultBlockState();
        BlockState grey = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();

        // Shallow ground dish inside the rim.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int radius = 7;
        int depth = 3;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dist > radius) {
                    continue;
                }
                // Depth falls off with the square of the distance. Cut is 3 at the centre (air
                // from cy to cy-2, floor at cy-3), 2 at distance 4, and 0 at the rim, where only
                // the floor block replaces the surface.
                double t = 1.0 - (dist / radius) * (dist / radius);
                int cut = (int) Math.round(depth * t);
                for (int dy = 0; dy <= cut; dy++) {
                    m.set(cx + dx, cy - dy, cz + dz);
                    // Air above the floor; the floor is blackstone with magma flecks.
                    BlockState b = dy < cut ? Blocks.AIR.defaultBlockState()
                            : (r.nextInt(4) == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState());
                    place(level, m, b, chunkBox);
                }
            }
        }

        // Ship resting on the dish floor.
        int keel = 0;
        BlockPos centre = new BlockPos(cx, cy + keel + 1, cz);
        ShipDesigns.viltrumite((bp, st) -> place(level, bp, st, chunkBox), centre, r, 0.15f);
        // Spawn once, from the chunk holding the ship's centre, at free standing room near it.
        m.set(cx, cy + keel + 1, cz);
        // Only the chunk whose box contains this point spawns, so the alien appears once even
        // though postProcess runs for several chunks.
        if (chunkBox.isInside(m)) {
            AlienEntity.spawnAt(level, GalririaEntities.VILTRUMITE_ALIEN.get(), ShipDesigns.standingRoom(level, m));
        }
    }

    private void place(WorldGenLevel level, BlockPos bp, BlockState st, BoundingBox box) {
        if (box.isInside(bp)) {
            // Only the client-update flag is passed, so no neighbour-update flag is set for these
            // writes.
            level.setBlock(bp, st, Block.UPDATE_CLIENTS);
        }
    }
}
