/*
 * Builds an abandoned underground test chamber as a single piece. It has a central tank apparatus,
 * observer and lectern rows, wall equipment, a warning sign, and a ladder shaft up to a surface
 * pad. Every position derives from one stored top position, which is saved and restored through
 * the tag keys. postProcess replays the whole plan on each call and clips every write to the given
 * box, so each call lands only its own slice. Order matters because later writes overwrite earlier
 * ones: the shaft cuts through the ceiling, the ladder is restored after the pad, and the trapdoor
 * goes in after the headroom is cleared.
 */
package com.galriria.supesmod.worldgen;

import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * Weapon X bunker as a single structure piece: a sealed underground test
 * chamber, a central Adamantium Infusion Tank apparatus, observer
 * "cameras", equipment racks and warning signs. Entry is a hatch and
 * ladder shaft leading up to a surface pad.
 */
@SuppressWarnings("null")
public class WeaponXBunkerPiece extends StructurePiece {

    /**
     * Walls sit at HALF+1, so with HALF 6 the shell spans 15 blocks and the box reaches cx±7.
     */
    private static final int HALF = 6;        // chamber half-size (13x13)
    private static final int HEIGHT = 6;      // chamber interior height
    /**
     * The floor layer lies one block below the chamber floor, so the box's lower edge is DEPTH+1
     * under the top, 25 with DEPTH 24.
     */
    public static final int DEPTH = 24;       // chamber floor depth below the top position

    /**
     * Top position, at the level of the surface pad; it is saved under the Center keys, but the
     * chamber itself is centered DEPTH blocks lower.
     */
    private final int cx, cy, cz;

    /**
     * A fresh piece at generation depth 0, with its bounds derived from the top position.
     */
    public WeaponXBunkerPiece(BlockPos top) {
        super(GalririaStructures.WEAPON_X_BUNKER_PIECE.get(), 0, box(top));
        this.cx = top.getX();
        this.cy = top.getY();
        this.cz = top.getZ();
    }

    /**
     * Rebuilds a saved piece; the keys must match addAdditionalSaveData, and a missing key reads
     * as 0.
     */
    public WeaponXBunkerPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(GalririaStructures.WEAPON_X_BUNKER_PIECE.get(), tag);
        this.cx = tag.getInt("CenterX");
        this.cy = tag.getInt("CenterY");
        this.cz = tag.getInt("CenterZ");
    }

    /**
     * Spans the shell ring horizontally, from the floor layer up to the headroom cleared over the
     * pad; for top (0,64,0) it runs from (-7,39,-7) to (7,67,7).
     */
    private static BoundingBox box(BlockPos c) {
        return new BoundingBox(c.getX() - HALF - 1, c.getY() - DEPTH - 1, c.getZ() - HALF - 1,
                c.getX() + HALF + 1, c.getY() + 3, c.getZ() + HALF + 1);
    }

    /**
     * Writes the top position under the keys the tag constructor reads; the base class saves the
     * type and bounds.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("CenterX", cx);
        tag.putInt("CenterY", cy);
        tag.putInt("CenterZ", cz);
    }

    /**
     * May run several times for one bunker, each time with a different box; every write goes
     * through a box check, so the full plan is replayed and only the part inside box is written.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pos) {
        // Deterministic per-bunker flavor roll (chunkPos differs per chunk).
        RandomSource rng = RandomSource.create(cx * 7341L ^ cz * 104729L);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // For top y 64 and DEPTH 24 the floor is 40, the floor layer 39 and the ceiling 46.
        int floor = cy - DEPTH;

        BlockState wall = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState plate = Blocks.IRON_BLOCK.defaultBlockState();

        // Shell + interior plan (relative to center): room y = floor .. floor+HEIGHT.
        for (int dx = -(HALF + 1); dx <= HALF + 1; dx++) {
            for (int dz = -(HALF + 1); dz <= HALF + 1; dz++) {
                // dy runs from the floor layer (-1) to the ceiling (HEIGHT), so interior cells dy
                // 0..5 are set to air.
                for (int dy = -1; dy <= HEIGHT; dy++) {
                    boolean shell = Math.abs(dx) == HALF + 1 || Math.abs(dz) == HALF + 1
                            || dy == -1 || dy == HEIGHT;
                    BlockState b;
                    // Ceiling lanterns fall where both offsets are multiples of 3 in -6..6, a 5 by
                    // 5 grid of 25, since ±7 never qualifies. Plating uses != so exactly one
                    // offset lies on the ring, which skips the corner columns, and needs dx+dz
                    // divisible by 4, e.g. (7,1) or (-7,-1).
                    if (shell) {
                        if (dy == -1) {
                            // Java's % keeps the sign, so odd sums give 1 or -1; dx -3, dz 0 gives
                            // -1, andesite, and the checkerboard holds across negative offsets.
                            b = ((dx + dz) % 2 == 0) ? Blocks.SMOOTH_STONE.defaultBlockState()
                                    : Blocks.POLISHED_ANDESITE.defaultBlockState();
                        } else if (dy == HEIGHT && dx % 3 == 0 && dz % 3 == 0) {
                            b = Blocks.SEA_LANTERN.defaultBlockState();    // ceiling lighting
                        } else if (dy == 2 && (Math.abs(dx) == HALF + 1) != (Math.abs(dz) == HALF + 1)
                                && (dx + dz) % 4 == 0) {
                            b = plate;                                     // riveted wall plating
                        } else {
                            // The roll happens before place checks the box, so every call draws
                            // the same sequence and cracked tiles agree across box edges.
                            b = rng.nextInt(9) == 0 ? Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState() : wall;
                        }
                    } else {
                        b = Blocks.AIR.defaultBlockState();
                    }
                    // Air is written as well, hollowing the interior out of whatever terrain was
                    // there.
                    place(level, m.set(cx + dx, floor + dy, cz + dz), b, box);
                }
            }
        }

        // Abandonment dressing: cobwebs in the upper corners.
        for (int i = 0; i < 6; i++) {
            // Six draws over four upper corners one below the ceiling; repeats overwrite, so at
            // most four webs appear.
            int sx = rng.nextBoolean() ? HALF : -HALF;
            int sz = rng.nextBoolean() ? HALF : -HALF;
            place(level, m.set(cx + sx, floor + HEIGHT - 1, cz + sz), Blocks.COBWEB.defaultBlockState(), box);
        }

        // ── Infusion Tank apparatus at center ──
        place(level, m.set(cx, floor, cz), GalririaBlocks.ADAMANTIUM_TANK.get().defaultBlockState(), box);
        // Each of the eight cells around the tank gets a plate base, two glass layers and a plate
        // cap, while the center column keeps air above the tank up to the core.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                place(level, m.set(cx + dx, floor, cz + dz), plate, box);          // base
                for (int dy = 1; dy <= 2; dy++) {                                  // glass ring
                    // dz -1 is the north side, toward the ladder shaft.
                    boolean front = dx == 0 && dz == -1;                           // keep a viewing window open
                    place(level, m.set(cx + dx, floor + dy, cz + dz),
                            front ? Blocks.AIR.defaultBlockState() : Blocks.GLASS.defaultBlockState(), box);
                }
                place(level, m.set(cx + dx, floor + 3, cz + dz), plate, box);      // cap
            }
        }
        place(level, m.set(cx, floor + 3, cz), Blocks.HEAVY_CORE.defaultBlockState(), box); // "adamantium core"
        // dy 4 and 5 fill the gap between the cap and the ceiling: bars to the east and west, a
        // chain to the south.
        for (int dy = 4; dy < HEIGHT; dy++) {
            place(level, m.set(cx - 1, floor + dy, cz), Blocks.IRON_BARS.defaultBlockState(), box);
            place(level, m.set(cx + 1, floor + dy, cz), Blocks.IRON_BARS.defaultBlockState(), box);
            place(level, m.set(cx, floor + dy, cz + 1), Blocks.CHAIN.defaultBlockState(), box);
        }

        // ── Observation wall (south, +z) — "cameras" ──
        for (int dx = -3; dx <= 3; dx += 2) {
            // Odd offsets -3..3 get observers and the cell east of each a lectern, alternating
            // from -3 to 4 along the row just inside the south wall.
            place(level, m.set(cx + dx, floor, cz + HALF), Blocks.OBSERVER.defaultBlockState(), box);
            place(level, m.set(cx + dx + 1, floor, cz + HALF), Blocks.LECTERN.defaultBlockState(), box);
        }

        // ── Equipment along the side walls ──
        place(level, m.set(cx - HALF, floor, cz + 2), Blocks.BREWING_STAND.defaultBlockState(), box);
        place(level, m.set(cx - HALF, floor, cz + 3), Blocks.CAULDRON.defaultBlockState(), box);
        place(level, m.set(cx + HALF, floor, cz + 2), Blocks.ANVIL.defaultBlockState(), box);
        place(level, m.set(cx + HALF, floor, cz + 3), Blocks.SMITHING_TABLE.defaultBlockState(), box);

        // ── Warning signs ──
        sign(level, m.set(cx, floor + 3, cz + HALF), Direction.NORTH, box,
                "WEAPON X", "Adamantium", "Infusion Tank", "");

        // ── Egress: ladder shaft at the north wall up to the surface ──
        int shaftZ = cz - HALF + 1;
        // shaftZ is one row in from the north wall, cz-5 with HALF 6; each pass rebuilds one level
        // of the shaft from the floor to the top.
        for (int y = floor; y <= cy; y++) {
            // 3x3 walled shaft
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    // Bricks ring the shaft from the ceiling layer upward; inside the room only
                    // the north row from floor+3 is bricked, so the lowest three levels stay open
                    // to the chamber.
                    if (y >= floor + HEIGHT || (y >= floor && dz == -1 && y > floor + 2)) {
                        place(level, m.set(cx + dx, y, shaftZ + dz), Blocks.STONE_BRICKS.defaultBlockState(), box);
                    }
                }
            }
            place(level, m.set(cx, y, shaftZ), Blocks.AIR.defaultBlockState(), box);
            // The north neighbor is always brick, backing the south-facing ladder all the way
            // down.
            place(level, m.set(cx, y, shaftZ - 1), Blocks.STONE_BRICKS.defaultBlockState(), box);
            // At floor+HEIGHT this replaces the ceiling block, opening the shaft into the chamber.
            place(level, m.set(cx, y, shaftZ), Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.SOUTH), box);
        }
        // Surface platform at the shaft, 5x5.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Pad rolls follow the shell and cobweb rolls in the same seeded sequence, one in
                // five cracked.
                BlockState pad = rng.nextInt(5) == 0 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                        : Blocks.GRAY_CONCRETE.defaultBlockState();
                // At cy this overwrites the top shaft level, ladder included.
                place(level, m.set(cx + dx, cy, shaftZ + dz), pad, box);
                for (int dy = 1; dy <= 3; dy++) {
                    // Three blocks of headroom above the pad.
                    place(level, m.set(cx + dx, cy + dy, shaftZ + dz), Blocks.AIR.defaultBlockState(), box);
                }
            }
        }
        // Concealed trapdoor + ladder up to the pad.
        place(level, m.set(cx, cy, shaftZ), Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH), box);
        // Must follow the headroom clearing, which would otherwise erase it.
        place(level, m.set(cx, cy + 1, shaftZ), Blocks.IRON_TRAPDOOR.defaultBlockState()
                .setValue(TrapDoorBlock.FACING, Direction.SOUTH), box);
        // Iron-bar posts around the pad.
        for (int[] c : new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {3, 3}}) {
            // Posts stand one block diagonally outside each pad corner, two high.
            for (int dy = 1; dy <= 2; dy++) {
                place(level, m.set(cx + c[0], cy + dy, shaftZ + c[1]), Blocks.IRON_BARS.defaultBlockState(), box);
            }
        }
        // Surface sign pointing to the hatch.
        place(level, m.set(cx + 2, cy + 1, shaftZ - 2), Blocks.SPRUCE_FENCE.defaultBlockState(), box);
        BlockPos signAt = new BlockPos(cx + 2, cy + 2, shaftZ - 2);
        // Checked directly because sign() only handles wall signs.
        if (box.isInside(signAt)) {
            level.setBlock(signAt, Blocks.SPRUCE_SIGN.defaultBlockState()
                    .setValue(StandingSignBlock.ROTATION, 0), 2);
            text(level, signAt, "RESTRICTED", "WEAPON X", "Property of the", "Dept. H");
        }
    }

    /**
     * A wall sign facing NORTH hangs on the block to its south, here the south wall.
     */
    private void sign(WorldGenLevel level, BlockPos at, Direction facing, BoundingBox box, String... lines) {
        if (!box.isInside(at)) return;
        level.setBlock(at, Blocks.SPRUCE_WALL_SIGN.defaultBlockState()
                .setValue(WallSignBlock.FACING, facing), 2);
        text(level, at.immutable(), lines);
    }

    /** Writes glowing red front text onto the sign: the text is encoded with the
     *  sign-text codec into the block entity's saved tag, which is then loaded back
     *  through loadWithComponents. */
    private static void text(WorldGenLevel level, BlockPos at, String... lines) {
        // Returns without writing when no sign block entity is present.
        if (!(level.getBlockEntity(at) instanceof SignBlockEntity sign)) return;
        SignText t = new SignText().setColor(DyeColor.RED).setHasGlowingText(true);
        // Lines beyond four are ignored; empty strings leave blank lines.
        for (int i = 0; i < Math.min(4, lines.length); i++) {
            t = t.setMessage(i, Component.literal(lines[i]));
        }
        RegistryAccess registries = level.registryAccess();
        // The saved tag is edited, so only front_text changes; if encoding fails the tag is
        // reloaded unchanged.
        CompoundTag tag = sign.saveWithoutMetadata(registries);
        SignText.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, t)
                .result().ifPresent(text -> tag.put("front_text", text));
        sign.loadWithComponents(tag, registries);
    }

    private void place(WorldGenLevel level, BlockPos pos, BlockState state, BoundingBox box) {
        // Flag 2 sends the change to clients without neighbor updates; positions outside box are
        // skipped silently.
        if (box.isInside(pos)) level.setBlock(pos, state, 2);
    }
}
