/*
 * Builds a crashed Lantern site as one structure piece whose look depends on a stored emotion
 * string. postProcess turns that string into a LanternColor ordinal, uses it for the accent block,
 * the random seed and the pilot remains, carves the crater with carveCrater, has
 * ShipDesigns.lantern build the lander one block above the rim, and seats the remains in the
 * cockpit. The center and the emotion are saved to and read from the tag as CenterX, CenterY,
 * CenterZ and Emotion. Crater and ship go through place, which keeps each write inside the box of
 * the current call.
 */
package com.galriria.supesmod.worldgen;

import com.galriria.supesmod.block.LanternConstructBlock;
import com.galriria.supesmod.block.PilotRemainsBlock;
import com.galriria.supesmod.block.entity.PilotRemainsBlockEntity;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * Crashed Lantern lander. The ship's {@link com.galriria.supesmod.power.LanternColor}
 * {@code emotion} drives the {@link
 * com.galriria.supesmod.block.LanternConstructBlock} accent colour and the emotion
 * of the {@link com.galriria.supesmod.block.PilotRemainsBlock} seated in the cockpit.
 */
public class LanternShipPiece extends StructurePiece {

    private final int cx, cy, cz;
    /**
     * LanternColor id kept as given; postProcess resolves it, and it is stored as is on the
     * remains block entity.
     */
    private final String emotion;

    public LanternShipPiece(BlockPos center, String emotion) {
        super(GalririaStructures.LANTERN_SHIP_PIECE.get(), 0, box(center));
        this.cx = center.getX();
        this.cy = center.getY();
        this.cz = center.getZ();
        this.emotion = emotion;
    }

    public LanternShipPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(GalririaStructures.LANTERN_SHIP_PIECE.get(), tag);
        this.cx = tag.getInt("CenterX");
        this.cy = tag.getInt("CenterY");
        this.cz = tag.getInt("CenterZ");
        this.emotion = tag.getString("Emotion");
    }

    /**
     * Spans 23 by 19 blocks, from 6 below to 10 above the center.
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
        tag.putString("Emotion", emotion);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
                            ChunkGenerator generator, RandomSource random,
                            BoundingBox box, ChunkPos chunkPos, BlockPos pos) {
        // An id that byId does not match falls back to ordinal 1, so an unknown or empty emotion
        // still gives a valid accent.
        int idx = LanternColor.byId(emotion).map(Enum::ordinal).orElse(1);
        BlockState accent = GalririaBlocks.LANTERN_CONSTRUCT.get().defaultBlockState()
                .setValue(LanternConstructBlock.EMOTION, idx);
        BlockState hull = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        BlockState panel = Blocks.GRAY_CONCRETE.defaultBlockState();
        // The ordinal is mixed into the seed, so two wrecks at the same spot with different
        // emotions get different crater floors and ship damage, while every call for one piece
        // replays the same draws.
        RandomSource rng = RandomSource.create(cx * 341873L ^ cz * 132897L ^ idx);

        carveCrater(level, box, rng);
        ShipDesigns.lantern((q, s) -> place(level, q, s, box), new BlockPos(cx, cy + 1, cz), rng, 0.08f, accent);

        // Pilot's remains seated in the cockpit, tagged with this wreck's emotion.
        BlockPos seat = new BlockPos(cx + 3, cy, cz);
        // The remains are set straight with setBlock after the ship, so they replace whatever the
        // ship put at cy, and only the call whose box holds the seat writes them.
        if (box.isInside(seat)) {
            level.setBlock(seat, GalririaBlocks.PILOT_REMAINS.get().defaultBlockState()
                    .setValue(PilotRemainsBlock.FACING, Direction.EAST), 2);
            // The emotion is set on the block entity only if the placed block created one of the
            // expected type; otherwise the remains keep their default.
            if (level.getBlockEntity(seat) instanceof PilotRemainsBlockEntity remains) {
                remains.setEmotion(emotion);
            }
        }
    }

    /**
     * Bowl of radius 7 and depth 3: at distance 3, t = 0.43 and 3 * (1 - 0.18) = 2.45 rounds to 2,
     * so air at cy and cy-1 and floor at cy-2; about 1 floor cell in 5 is magma.
     */
    private void carveCrater(WorldGenLevel level, BoundingBox box, RandomSource rng) {
        int radius = 7;
        int depth = 3;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dist > radius) continue;
                double t = dist / radius;
                int bowl = (int) Math.round(depth * (1.0 - t * t));
                for (int dy = 0; dy <= bowl; dy++) {
                    m.set(cx + dx, cy - dy, cz + dz);
                    if (dy == bowl) {
                        BlockState floor = rng.nextInt(5) == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                                : Blocks.BLACKSTONE.defaultBlockState();
                        place(level, m, floor, box);
                    } else {
                        place(level, m, Blocks.AIR.defaultBlockState(), box);
                    }
                }
            }
        }
    }

    private void place(WorldGenLevel level, BlockPos pos, BlockState state, BoundingBox box) {
        if (!box.isInside(pos)) return;
        // Flag 2 updates clients without notifying neighbours.
        level.setBlock(pos, state, 2);
    }
}
