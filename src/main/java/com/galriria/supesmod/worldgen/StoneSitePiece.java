package com.galriria.supesmod.worldgen;

import com.galriria.supesmod.entity.MindKeeperEntity;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.phys.AABB;

/** Builds a stone site in post-processing. Placement runs masked to each chunk,
 *  so the piece rebuilds the layout from a position-derived {@link RandomSource}
 *  each chunk and writes only the cells inside that chunk.
 *
 *  <p>All build coordinates are relative to the anchor ({@code cx, cy, cz}), so
 *  block coordinates can be negative below it.</p> */
public class StoneSitePiece extends StructurePiece {
    private final int cx;
    private final int cy;
    private final int cz;
    private final StoneSiteStructure.Kind kind;

    public StoneSitePiece(BlockPos centre, StoneSiteStructure.Kind kind) {
        super(GalririaStructures.STONE_SITE_PIECE.get(), 0, box(centre));
        this.cx = centre.getX();
        this.cy = centre.getY();
        this.cz = centre.getZ();
        this.kind = kind;
    }

    public StoneSitePiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(GalririaStructures.STONE_SITE_PIECE.get(), tag);
        this.cx = tag.getInt("CenterX");
        this.cy = tag.getInt("CenterY");
        this.cz = tag.getInt("CenterZ");
        // A missing Kind tag reads as an empty string and falls back to NORDIC_CHURCH. An
        // unrecognised name makes valueOf throw.
        this.kind = StoneSiteStructure.Kind.valueOf(
                tag.getString("Kind").isEmpty() ? "NORDIC_CHURCH" : tag.getString("Kind"));
    }

    /**
     * Example: anchor y 64 gives a box spanning y 38..384 and x/z anchor +/-64.
     */
    private static BoundingBox box(BlockPos c) {
        // local y runs -26..320 so the box covers both the sunken floors and
        // the cliff summit.
        return new BoundingBox(c.getX() - 64, c.getY() - 26, c.getZ() - 64,
                c.getX() + 64, c.getY() + 320, c.getZ() + 64);
    }

    /**
     * Keys must match those read by the loading constructor.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("CenterX", this.cx);
        tag.putInt("CenterY", this.cy);
        tag.putInt("CenterZ", this.cz);
        tag.putString("Kind", this.kind.name());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
                            ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos,
                            BlockPos pos) {
        // Deterministic stream keyed to the site, not the chunk, so per-chunk
        // rebuilds agree on every cell.
        RandomSource rng = RandomSource.create(cx * 7919L ^ cz * 104729L);
        // Every builder must draw from rng in the same order whichever chunk is being placed. The
        // draws are made before put() checks the box, so each chunk replays the same sequence and
        // a cell gets the same roll in every pass. A draw that depended on box.isInside would make
        // neighbouring chunks disagree. The seed uses only cx and cz. A kind with no case here
        // builds nothing.
        switch (this.kind) {
            case NORDIC_CHURCH -> nordicChurch(level, box, rng);
            case POWER_TEMPLE -> powerTemple(level, box, rng);
            case MIND_SANCTUM -> mindSanctum(level, box, rng);
            case AETHER_VAULT -> aetherVault(level, box, rng);
            case TIME_VAULT -> timeVault(level, box, rng);
            case SOUL_CLIFF -> soulCliff(level, box, rng);
        }
    }

    /**
     * Coordinates are relative to the anchor, and only cells inside box are written.
     * UPDATE_CLIENTS alone sends the change without neighbour updates.
     */
    private void put(WorldGenLevel level, BoundingBox box, int x, int y, int z, BlockState state) {
        BlockPos p = new BlockPos(this.cx + x, this.cy + y, this.cz + z);
        if (box.isInside(p)) level.setBlock(p, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Corners may be given in any order, and both ends are inclusive.
     */
    private void fill(WorldGenLevel level, BoundingBox box, int x0, int y0, int z0,
                      int x1, int y1, int z1, BlockState state) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    put(level, box, x, y, z, state);
    }

    /**
     * Corners must be ordered low to high; a reversed range draws nothing.
     */
    private void shell(WorldGenLevel level, BoundingBox box, int x0, int y0, int z0,
                       int x1, int y1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    // A cell is kept if it lies on any of the six faces, so walls are one cell
                    // thick.
                    boolean edge = x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1;
                    if (edge) put(level, box, x, y, z, state);
                }
    }

    // ----------------------------------------------------------------- blocks

    private static BlockState stair(Block block, Direction facing, boolean top) {
        // top selects the upper half, giving an upside-down stair.
        return block.defaultBlockState()
                .setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    private static BlockState slab(Block block, boolean top) {
        return block.defaultBlockState().setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    // ----------------------------------------------------------------- build

    /** Nordic stave church: {@code +z} is the altar end, {@code -z} the doorway
     *  and steeple. A three-tier terraced roof of stairs, panelled wood walls,
     *  a small steeple with bell and lantern, and a crypt below the altar end
     *  holding the tesseract. */
    private void nordicChurch(WorldGenLevel level, BoundingBox box, RandomSource rng) {
        BlockState log = Blocks.DARK_OAK_LOG.defaultBlockState();
        BlockState wood = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        BlockState sill = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState mossy = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        BlockState cracked = Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        // ---- footprint / gable-end clearing
        fill(level, box, -9, 1, -14, 9, 22, 14, air);

        // ---- stone sill base (wider than the walls)
        for (int x = -7; x <= 7; x++)
            for (int z = -12; z <= 12; z++)
                for (int y = -4; y <= 0; y++) {
                    // One draw per cell, 15 * 25 * 5 = 1875 in all: 18% mossy, 12% cracked, 70%
                    // plain sill.
                    float r = rng.nextFloat();
                    put(level, box, x, y, z, r < 0.18F ? mossy : (r < 0.30F ? cracked : sill));
                }
        // front step
        for (int i = 0; i < 2; i++)
            fill(level, box, -2 + i, -i, -13 + i, 2 - i, -i, -13 + i, sill);

        // ---- panelled walls, x = +/-6 and z = +/-11
        for (int z = -11; z <= 11; z++)
            for (int y = 1; y <= 9; y++) {
                put(level, box, -6, y, z, wood);
                put(level, box, 6, y, z, wood);
            }
        for (int x = -6; x <= 6; x++)
            for (int y = 1; y <= 9; y++) {
                put(level, box, x, y, -11, wood);
                put(level, box, x, y, 11, wood);
            }
        // interior clear
        fill(level, box, -5, 1, -10, 5, 9, 10, air);
        // log posts along the side walls + log band under the roof line
        for (int z = -11; z <= 11; z += 3) {
            // Posts fall at z -11, -8, ..., 10 and rise to y 11, two above the wall top at 9. An
            // outer log sits at x +/-7 at their foot.
            fill(level, box, -6, 1, z, -6, 11, z, log);
            fill(level, box, 6, 1, z, 6, 11, z, log);
            put(level, box, -7, 1, z, log);
            put(level, box, 7, 1, z, log);
        }
        fill(level, box, -6, 10, -11, -6, 10, 11, log);
        fill(level, box, 6, 10, -11, 6, 10, 11, log);

        // ---- a few dark stained-glass windows up side walls
        for (int z = -9; z <= 9; z += 3)
            for (int y = 5; y <= 7; y++) {
                put(level, box, -6, y, z, Blocks.BROWN_STAINED_GLASS_PANE.defaultBlockState());
                put(level, box, 6, y, z, Blocks.BROWN_STAINED_GLASS_PANE.defaultBlockState());
            }

        // ---- doorway into the nave
        fill(level, box, -1, 1, -11, 1, 4, -11, air);
        put(level, box, -2, 4, -11, stair(Blocks.DARK_OAK_STAIRS, Direction.EAST, true));
        put(level, box, 2, 4, -11, stair(Blocks.DARK_OAK_STAIRS, Direction.WEST, true));
        put(level, box, 0, 5, -11, Blocks.DARK_OAK_TRAPDOOR.defaultBlockState());

        // ---- terraced roof: three tiers of stair gables symmetric about x = 0,
        //      each narrower and higher than the one below
        //      (half-span, base y)
        int[][] tiers = {{7, 11}, {5, 14}, {3, 17}};
        for (int[] t : tiers) {
            int half = t[0], baseY = t[1];
            for (int z = -12; z <= 12; z++) {
                // The eave course hangs one cell outside and one below the tier's first step, for
                // example x +/-8 at y 10 for the lowest tier.
                put(level, box, -half - 1, baseY - 1, z, stair(Blocks.DARK_OAK_STAIRS, Direction.EAST, true));
                put(level, box, half + 1, baseY - 1, z, stair(Blocks.DARK_OAK_STAIRS, Direction.WEST, true));
            }
            for (int step = 0; step <= half; step++) {
                // Each tier peaks at baseY + half, that is y 18, 19 and 20, and the ridge cap at
                // 21 sits on the highest. At w = 0 both stairs land on x 0, and the west-facing
                // one, written second, stays. Later tiers overwrite earlier ones where they cross.
                int y = baseY + step, w = half - step;
                for (int z = -12; z <= 12; z++) {
                    put(level, box, -w, y, z, stair(Blocks.DARK_OAK_STAIRS, Direction.EAST, false));
                    put(level, box, w, y, z, stair(Blocks.DARK_OAK_STAIRS, Direction.WEST, false));
                    if (w > 1) fill(level, box, -w + 1, y, z, w - 1, y, z, wood); // close the fascia
                }
            }
        }
        for (int z = -12; z <= 12; z++) put(level, box, 0, 21, z, slab(Blocks.DARK_OAK_SLAB, false)); // ridge cap

        // ridge cross posts + carved finials at both gable ends
        for (int z : new int[]{-12, 12}) {
            put(level, box, 0, 22, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
            put(level, box, 0, 23, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        }

        // ---- steeple: hollow wood tower at the -z gable, x -3..3, z -13..-9
        for (int y = 10; y <= 26; y++)
            for (int x = -3; x <= 3; x++)
                for (int z = -13; z <= -9; z++) {
                    boolean wall = x == -3 || x == 3 || z == -13 || z == -9;
                    // Java's % yields 0 for negative multiples too, so a coordinate sum of -14
                    // also gives a log.
                    if (wall) put(level, box, x, y, z, (x + z + y) % 7 == 0 ? log : wood);
                }
        // Clearing the tower core also opens the nave's front wall (z -11) and roof where the
        // tower overlaps them, so this must follow the roof.
        fill(level, box, -2, 10, -12, 2, 25, -10, air);
        // open belfry (fence columns), bell up high, and a little pyramid capping it
        for (int y = 22; y <= 24; y++) {
            // Fences replace the x sides and the -z face for y 22..24. The corner cells and the z
            // -9 face stay solid.
            fill(level, box, -3, y, -12, -3, y, -10, Blocks.DARK_OAK_FENCE.defaultBlockState());
            fill(level, box, 3, y, -12, 3, y, -10, Blocks.DARK_OAK_FENCE.defaultBlockState());
            fill(level, box, -2, y, -13, 2, y, -13, Blocks.DARK_OAK_FENCE.defaultBlockState());
        }
        put(level, box, 0, 24, -11, Blocks.BELL.defaultBlockState());
        // Each step narrows by one on both x and z: step 0 spans z -13..-9 at y 26, and step 2
        // only z -11 at y 28.
        for (int step = 0; step < 4; step++) {                          // spire steps inward
            int w = 3 - step, y = 26 + step;
            for (int z = -13 + step; z <= -9 - step; z++) {
                put(level, box, -w, y, z, stair(Blocks.DARK_OAK_STAIRS, Direction.EAST, false));
                put(level, box, w, y, z, stair(Blocks.DARK_OAK_STAIRS, Direction.WEST, false));
                if (w > 1) fill(level, box, -w + 1, y, z, w - 1, y, z, wood);
            }
        }
        put(level, box, 0, 30, -11, Blocks.DARK_OAK_FENCE.defaultBlockState());
        put(level, box, 0, 31, -11, Blocks.LANTERN.defaultBlockState());

        // ---- stone-tile nave floor
        for (int x = -5; x <= 5; x++)
            for (int z = -10; z <= 10; z++)
                put(level, box, x, 0, z, ((x + z) & 1) == 0
                        ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                        : Blocks.POLISHED_DIORITE.defaultBlockState());

        // ---- aisle of column pairs flanking a central runner, with stair capitals
        for (int z = -8; z <= 6; z += 3) {
            for (int x : new int[]{-3, 3}) {
                fill(level, box, x, 1, z, x, 7, z, log);
                put(level, box, x, 8, z, stair(Blocks.DARK_OAK_STAIRS, x < 0 ? Direction.WEST : Direction.EAST, true));
            }
        }
        // pews facing the altar
        for (int z = -8; z <= 3; z += 2) {
            for (int x = -4; x <= -1; x++) put(level, box, x, 1, z, slab(Blocks.DARK_OAK_SLAB, false));
            for (int x = 1; x <= 4; x++) put(level, box, x, 1, z, slab(Blocks.DARK_OAK_SLAB, false));
        }

        // ---- raised altar dais + a carved reredos behind it
        fill(level, box, -4, 1, 6, 4, 1, 10, Blocks.POLISHED_ANDESITE.defaultBlockState());
        fill(level, box, -2, 2, 8, 2, 3, 9, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        put(level, box, -3, 2, 8, Blocks.LANTERN.defaultBlockState());
        put(level, box, 3, 2, 8, Blocks.LANTERN.defaultBlockState());
        // nave lanterns along the aisle
        for (int z = -8; z <= 4; z += 4) {
            put(level, box, -5, 5, z, Blocks.LANTERN.defaultBlockState());
            put(level, box, 5, 5, z, Blocks.LANTERN.defaultBlockState());
        }

        // ---- crypt under the altar end
        fill(level, box, -5, -3, 4, 5, -1, 11, air);
        // The crypt floor is the bottom layer of the sill base. The & 1 parity stays correct for
        // negative sums.
        for (int x = -6; x <= 6; x++)
            for (int z = 3; z <= 12; z++)
                put(level, box, x, -4, z, (((x + z) & 1) == 0) ? sill : mossy);
        // The crypt ceiling at y 0 replaces nave floor tiles over z 3..10, so it must run after
        // the nave floor.
        for (int z = 3; z <= 12; z++) {                     // side walls flanking the run
            put(level, box, -5, 0, z, stair(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
            put(level, box, 5, 0, z, stair(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
            fill(level, box, -4, 0, z, 4, 0, z, sill);       // ceiling between walls
        }
        // a stepped stair descending from the nave into the crypt
        fill(level, box, -1, -3, 5, 1, 1, 6, air);
        // Treads sit at y 0, -1, -2 and -3 on z 6, 5, 4 and 3, descending toward -z. The last
        // tread lies in the sill base just outside the crypt's air.
        for (int i = 0; i < 4; i++)
            fill(level, box, -1, -i, 6 - i, 1, -i, 6 - i, sill);
        for (int z = 5; z <= 11; z += 2) {                   // soul lanterns in wall niches
            fill(level, box, -5, -3, z, -5, -2, z, air);
            fill(level, box, 5, -3, z, 5, -2, z, air);
            put(level, box, -6, -3, z, Blocks.SOUL_LANTERN.defaultBlockState());
            put(level, box, 6, -3, z, Blocks.SOUL_LANTERN.defaultBlockState());
        }

        // ---- tesseract pedestal and two chests
        fill(level, box, -2, -3, 10, 2, -3, 11, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        // The tesseract rests on the pedestal top at y -3.
        put(level, box, 0, -2, 10, GalririaBlocks.TESSERACT.get().defaultBlockState());
        put(level, box, -2, -3, 6, Blocks.CHEST.defaultBlockState());
        put(level, box, 2, -3, 6, Blocks.CHEST.defaultBlockState());
    }

    /** Stepped temple on an end-stone bowl: a three-tier terraced platform, a
     *  ring of purpur columns (some fallen) under a broken entablature, a
     *  stepped shrine holding the power orb, end-rod pylons and entry steps. */
    private void powerTemple(WorldGenLevel level, BoundingBox box, RandomSource rng) {
        BlockState dark = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState brick = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState chiselled = Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
        BlockState purpur = Blocks.PURPUR_BLOCK.defaultBlockState();
        BlockState pillar = Blocks.PURPUR_PILLAR.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        // ---- end-stone bowl, deepest under the temple
        for (int x = -14; x <= 14; x++)
            for (int z = -14; z <= 14; z++) {
                double d = Math.sqrt(x * x + z * z);
                // Cells beyond radius 14 are skipped, which keeps the bowl round.
                if (d > 14) continue;
                // Example: d = 7 gives (int) 4.5 + 1 = 5.
                int depth = (int) (9 * (1.0 - d / 14.0)) + 1;       // 10 deep at the centre, 1 at rim
                fill(level, box, x, -depth, z, x, 0, z, Blocks.END_STONE.defaultBlockState());
            }

        // ---- clear the volume above the bowl
        fill(level, box, -13, 1, -13, 13, 20, 13, air);

        // ---- three-tier stepped platform (broad base -> smaller top)
        for (int tier = 0; tier < 3; tier++) {
            int half = 11 - tier;                          // 11, 10, 9
            int y = 1 + tier;
            for (int x = -half; x <= half; x++)
                for (int z = -half; z <= half; z++)
                    put(level, box, x, y, z, tier == 2
                            ? (((x + z) & 1) == 0 ? brick : dark) : dark);
        }

        // ---- broken column colonnade ringing the shrine (some fallen)
        int[] ring = {-8, -4, 0, 4, 8};
        for (int a : ring)
            for (int b : new int[]{-8, 8})
                for (int[] c : new int[][]{{a, b}, {b, a}}) {
                    // The four corner cells are reached twice, for example (8, 8) from a = 8, b =
                    // 8 in both orientations. A standing draw writes up to y 11 plus the capital,
                    // and a fallen redraw does not remove those blocks, so a corner stays standing
                    // unless both rolls fall. A fallen roll also consumes a nextInt, so the draw
                    // count varies but stays fixed per seed.
                    boolean fallen = rng.nextFloat() < 0.22F;
                    // Columns start at y 4 on the top tier (y 3). Fallen ones end at y 4..6 with
                    // no capital. Standing ones reach 11, with the capital at 12 under the
                    // entablature at 13.
                    int top = fallen ? 4 + rng.nextInt(3) : 11;
                    fill(level, box, c[0], 4, c[1], c[0], top, c[1], pillar);
                    if (!fallen) put(level, box, c[0], 12, c[1], chiselled); // capital
                }
        // a broken entablature run over the colonnade
        for (int i = -8; i <= 8; i++)
            for (int b : new int[]{-8, 8}) {
                // Each (i, b) roll has an 82% chance of placing one cell on the x run and one on
                // the z run, so corner cells can be written twice.
                if (rng.nextFloat() > 0.18F) {
                    put(level, box, i, 13, b, brick);
                    put(level, box, b, 13, i, brick);
                }
            }

        // ---- central shrine: stacked shelves of purpur with the power orb
        for (int tier = 0; tier < 3; tier++) {
            // Shelves sit at y 4, 5 and 6 with half-spans 3, 2 and 1; the orb rests on the 3x3 top
            // at y 7.
            int half = 3 - tier;                            // 3, 2, 1
            int y = 4 + tier;
            fill(level, box, -half, y, -half, half, y, half,
                    tier == 2 ? chiselled : purpur);
        }
        put(level, box, 0, 7, 0, GalririaBlocks.POWER_ORB.get().defaultBlockState());
        // four end-rod pylons at the shrine corners
        for (int[] c : new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {3, 3}}) {
            // Pylons replace the lowest shelf's corner cells and end-rod-cap at y 7, level with
            // the orb.
            fill(level, box, c[0], 4, c[1], c[0], 6, c[1], pillar);
            put(level, box, c[0], 7, c[1], Blocks.END_ROD.defaultBlockState());
        }

        // ---- entry path on the -z approach
        for (int z = -13; z <= -9; z++)
            fill(level, box, -2, 1, z, 2, 1, z, dark);
    }

    /** Mind sanctum: a buried deepslate hall (floor at {@code y = -16},
     *  ceiling at {@code y = -4}) with pillars, a chiselled central disc ringed
     *  by soul fire where the Mind Keeper is spawned, a ruined marker on the
     *  surface, and a ladder shaft leading down. */
    private void mindSanctum(WorldGenLevel level, BoundingBox box, RandomSource rng) {
        BlockState brick = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState tile = Blocks.DEEPSLATE_TILES.defaultBlockState();
        BlockState cracked = Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
        BlockState chiselled = Blocks.CHISELED_DEEPSLATE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        final int floorY = -16;             // hall floor (surface sits at y=0)
        // roofY is the top air layer, where the lanterns hang; the solid roof is the shell layer
        // at roofY + 1.
        final int roofY = -4;               // hall ceiling

        // ---- hall shell: walls x=-13 / 13, z=-13 / 13, floor + ceiling
        for (int x = -14; x <= 14; x++)
            for (int z = -14; z <= 14; z++)
                for (int y = floorY - 1; y <= roofY + 1; y++) {
                    // Side walls are two cells thick (|x| or |z| 13..14), while floor (y -17) and
                    // roof (y -3) are single layers. Only edge cells draw from rng, because the
                    // continue comes first.
                    boolean edge = x <= -13 || x >= 13 || z <= -13 || z >= 13
                            || y <= floorY - 1 || y >= roofY + 1;
                    if (!edge) continue;
                    put(level, box, x, y, z, rng.nextFloat() < 0.15F ? cracked : brick);
                }
        // interior air
        fill(level, box, -12, floorY + 1, -12, 12, roofY, 12, air);

        // ---- floor: chequered tiles around a chiselled centre
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++) {
                double d = Math.sqrt(x * x + z * z);
                BlockState f = d < 4 ? chiselled
                        : (((x / 2) + (z / 2)) & 1) == 0 ? tile : brick;
                // The 10% crack roll is drawn for every cell. The disc pass later rewrites radius
                // 4 as plain chiselled, so cracks show only outside it.
                put(level, box, x, floorY, z, rng.nextFloat() < 0.1F ? cracked : f);
            }

        // ---- eight pillars on a grid around the centre
        for (int x = -8; x <= 8; x += 8)
            for (int z = -8; z <= 8; z += 8) {
                // x and z taken from {-8, 0, 8}, minus the centre, gives eight pillars. Each shaft
                // spans y -15..-6, with brackets and capital at -5.
                if (x == 0 && z == 0) continue;
                fill(level, box, x, floorY + 1, z, x, roofY - 2, z, tile);
                // stair brackets, capital and lantern up at the ceiling
                put(level, box, x + 1, roofY - 1, z, stair(Blocks.DEEPSLATE_BRICK_STAIRS, Direction.WEST, true));
                put(level, box, x - 1, roofY - 1, z, stair(Blocks.DEEPSLATE_BRICK_STAIRS, Direction.EAST, true));
                put(level, box, x, roofY - 1, z + 1, stair(Blocks.DEEPSLATE_BRICK_STAIRS, Direction.NORTH, true));
                put(level, box, x, roofY - 1, z - 1, stair(Blocks.DEEPSLATE_BRICK_STAIRS, Direction.SOUTH, true));
                put(level, box, x, roofY - 1, z, chiselled);
                put(level, box, x, roofY, z, Blocks.SOUL_LANTERN.defaultBlockState());
            }

        // ---- central chiselled disc with crying obsidian at its centre
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++)
                if (Math.sqrt(x * x + z * z) <= 4)
                    put(level, box, x, floorY, z, chiselled);
        // This is the cell the keeper stands on, since stand is one above the floor.
        put(level, box, 0, floorY, 0, Blocks.CRYING_OBSIDIAN.defaultBlockState());

        // four soul-fire braziers ringing the disc
        for (int[] c : new int[][]{{-4, 0}, {4, 0}, {0, -4}, {0, 4}})
            put(level, box, c[0], floorY + 1, c[1], Blocks.SOUL_FIRE.defaultBlockState());

        // ---- spawn the Mind Keeper on the disc, gated by a nearby search so
        //      an existing keeper is not duplicated
        BlockPos stand = new BlockPos(cx, cy + floorY + 1, cz);
        // Only the chunk whose box holds the stand cell gets past this test, so the keeper is
        // created at most once per placement pass rather than once per chunk. The 24-block search
        // also skips the spawn when a keeper is already nearby.
        if (box.isInside(stand)
                && level.getLevel().getEntitiesOfClass(MindKeeperEntity.class,
                        new AABB(stand).inflate(24.0)).isEmpty()) {
            // If create returns null, nothing is spawned in this pass.
            MindKeeperEntity keeper = MindKeeperEntity.create(level.getLevel());
            if (keeper != null) {
                // The +0.5 centres the keeper in the cell.
                keeper.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.0F, 0.0F);
                keeper.finalizeSpawn(level, level.getCurrentDifficultyAt(stand),
                        MobSpawnType.STRUCTURE, null);
                level.addFreshEntity(keeper);
            }
        }

        // ---- ruined surface marker: cracked slab with broken corner stubs
        fill(level, box, -4, 0, -4, 4, 2, 4, air);
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++)
                put(level, box, x, 0, z, rng.nextFloat() < 0.4F ? cracked : brick);
        // A stub top of 1 + nextInt(3) puts stubs 1 to 3 blocks high.
        for (int[] c : new int[][]{{-4, -4}, {4, -4}, {-4, 4}, {4, 4}})
            fill(level, box, c[0], 1, c[1], c[0], 1 + rng.nextInt(3), c[1], chiselled);

        // ---- ladder shaft from the surface down through the ceiling
        fill(level, box, -1, roofY, -1, 1, 0, 1, air);
        // Ladders go at y -1, -2 and -3, the last in the roof layer. A ladder facing north is held
        // by the block to its south, which is the brick at z 1.
        for (int y = -1; y > roofY; y--) {
            put(level, box, 0, y, 0,
                    Blocks.LADDER.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
            put(level, box, 0, y, 1, brick);
        }
    }

    /** Aether vault: a blackstone-brick hall on a basalt bed with lava channels
     *  along the side walls and an obsidian shrine holding the Aether Seal; a
     *  chest sits in one corner. */
    private void aetherVault(WorldGenLevel level, BoundingBox box, RandomSource rng) {
        BlockState brick = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState cracked = Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState chiselled = Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
        BlockState basalt = Blocks.POLISHED_BASALT.defaultBlockState();
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        // ---- clear the site and lay a basalt / blackstone bed
        fill(level, box, -11, -1, -11, 11, 14, 11, air);
        // The clear above reached y -1, so the top bed layer is written after it.
        for (int x = -11; x <= 11; x++)
            for (int z = -11; z <= 11; z++)
                for (int y = -3; y <= -1; y++)
                    put(level, box, x, y, z,
                            rng.nextFloat() < 0.2F ? Blocks.BLACKSTONE.defaultBlockState()
                                    : Blocks.BASALT.defaultBlockState());

        // ---- blackstone-brick shell, x -8..8, z -8..8, walls 0..10
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++)
                for (int y = 0; y <= 10; y++) {
                    // Both the floor (y 0) and the roof (y 10) belong to the shell.
                    boolean edge = x == -8 || x == 8 || z == -8 || z == 8
                            || y == 0 || y == 10;
                    if (edge) put(level, box, x, y, z,
                            rng.nextFloat() < 0.16F ? cracked : brick);
                }
        fill(level, box, -7, 1, -7, 7, 9, 7, air);

        // four basalt corner pillars with chiselled caps
        for (int[] c : new int[][]{{-8, -8}, {8, -8}, {-8, 8}, {8, 8}}) {
            // Pillars rise past the roof at 10 to y 12, with caps at 13.
            fill(level, box, c[0], 0, c[1], c[0], 12, c[1], basalt);
            put(level, box, c[0], 13, c[1], chiselled);
        }

        // doorway on the -z side with a brick approach
        fill(level, box, -1, 1, -8, 1, 4, -8, air);
        for (int z = -11; z <= -9; z++)
            fill(level, box, -2, 0, z, 2, 0, z, brick);
        put(level, box, -2, 1, -8, chiselled);
        put(level, box, 2, 1, -8, chiselled);

        // interior basalt columns with chiselled caps
        for (int z = -5; z <= 5; z += 5)
            for (int x : new int[]{-5, 5}) {
                fill(level, box, x, 1, z, x, 8, z, basalt);
                put(level, box, x, 9, z, chiselled);
            }
        // lava channels along the side walls (sit on the floor)
        for (int z = -6; z <= 6; z++) {
            // x +/-7 is the innermost air column beside each wall, on the floor at y 0.
            put(level, box, -7, 1, z, Blocks.LAVA.defaultBlockState());
            put(level, box, 7, 1, z, Blocks.LAVA.defaultBlockState());
        }

        // ---- obsidian shrine with the Aether Seal
        for (int x = -3; x <= 3; x++)
            for (int z = 2; z <= 7; z++)
                for (int y = 1; y <= 6; y++) {
                    // The shrine's own floor is y 1, resting on the vault floor.
                    boolean edge = x == -3 || x == 3 || z == 2 || z == 7 || y == 1 || y == 6;
                    if (edge) put(level, box, x, y, z, obsidian);
                }
        fill(level, box, -2, 2, 3, 2, 5, 6, air);
        fill(level, box, -1, 2, 2, 1, 3, 2, air);   // shrine entrance
        // chiselled plinth under the seal
        fill(level, box, -1, 2, 5, 1, 2, 5, chiselled);
        // The seal sits on the plinth at y 2.
        put(level, box, 0, 3, 5, GalririaBlocks.AETHER_SEAL.get().defaultBlockState());

        // soul lanterns inside the shrine
        put(level, box, -2, 2, 6, Blocks.SOUL_LANTERN.defaultBlockState());
        put(level, box, 2, 2, 6, Blocks.SOUL_LANTERN.defaultBlockState());

        put(level, box, -6, 1, -6, Blocks.CHEST.defaultBlockState());
    }

    /** Soul cliff: a fluted, terraced stone spire rising from the terrain to a
     *  summit near {@code y = 300}, a stair spiralling up its flank, and a flat
     *  calcite mesa holding the soul altar ringed by soul fire. */
    private void soulCliff(WorldGenLevel level, BoundingBox box, RandomSource rng) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        BlockState tile = Blocks.ANDESITE.defaultBlockState();
        BlockState polished = Blocks.CALCITE.defaultBlockState();

        // ---- spire size: summit at absolute y 300, but at least 24 above the anchor
        int summitY = 300;
        // Example: anchor y 64 gives height 236, radius 20 + 236 / 6 = 59 and MESA_RADIUS max(7,
        // 21.24) = 21.24. An anchor above y 276 keeps the minimum height of 24, so the summit
        // lands above absolute 300.
        int height = Math.max(24, summitY - cy);
        int radius = 20 + height / 6;
        double MESA_RADIUS = Math.max(7.0, radius * 0.36);

        // ---- spire body: for each column find the highest step whose fluted,
        //      leaning, terraced outline still covers it, then fill rock from
        //      just below the terrain up to that step
        for (int x = -radius - 10; x <= radius + 10; x++)
            for (int z = -radius - 10; z <= radius + 10; z++) {
                if (cx + x < box.minX() || cx + x > box.maxX()
                        || cz + z < box.minZ() || cz + z > box.maxZ()) continue;
                double d = Math.sqrt(x * x + z * z);
                // Only the centre column has d below 0.5, and it lies inside MESA_RADIUS (at least
                // 7) in any case.
                if (d < 0.5) d = 0.5;
                double angle = Math.atan2(z, x);
                // The two fluting waves, with 7 and 3 lobes, reach up to +/-8; the lean has 2
                // lobes of +/-5.
                double flute = Math.sin(angle * 7.0) * 3.4 + Math.sin(angle * 3.0 + 1.1) * 4.6;
                double lean = Math.sin(angle * 2.0 + 0.7) * 5.0;
                int top = -1;
                // Columns inside the mesa skip the search and take the full height.
                if (d <= MESA_RADIUS) top = height;
                // The scan goes from the top step down, and the first step whose outline covers d
                // becomes the column top. If no step covers it, top stays -1 and the column is
                // skipped.
                for (int step = height; top < 0 && step >= 0; step--) {
                    double t = (double) step / height;
                    // Below t = 0.72 the core narrows linearly from 0.7 * radius to about 0.5 *
                    // radius. With radius 59 that is 41.3 at step 0 and 29.4 at t = 0.72.
                    double core = t < 0.72 ? radius * (0.7 - t * 0.28)
                            : radius * (0.7 + Math.pow((t - 0.72) / 0.72, 1.9) * 0.44);
                    double terrace = step / 12 % 2 == 0 ? 1.8 : 0.0;   // wider bands alternate every 12 steps
                    // At t = 1 the flute is scaled to 60% and the lean to 30%.
                    double edge = core + flute * (1.0 - t * 0.4) + lean * (1.0 - t * 0.7) + terrace;
                    if (t > 0.86) edge = Math.max(edge, MESA_RADIUS);
                    if (d <= edge) {
                        top = step;
                        break;
                    }
                }
                if (top < 0) continue;
                // Ground is expressed relative to the anchor.
                int ground = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, cx + x, cz + z) - cy;
                // Rock starts two below the terrain so the spire seats into the ground. When top
                // is lower than ground - 2, only the single top cell is written.
                int from = Math.min(ground - 2, top);
                for (int y = from; y <= top; y++) {
                    // andesite and cobble strata every 23 blocks, calcite near the summit
                    int band = Math.floorMod(y, 23);
                    BlockState rock;
                    if (band < 3) rock = tile;
                    else if (band < 6) rock = cobble;
                    else if (y > height - 18) rock = polished;
                    else rock = (x * 7 + y * 3 + z * 11) % 13 == 0 ? cobble : stone;
                    put(level, box, x, y, z, rock);
                }
                // Four cells above each column top are cleared, removing terrain left over the
                // lower terraces.
                for (int y = top + 1; y <= top + 4; y++)
                    put(level, box, x, y, z, Blocks.AIR.defaultBlockState());
            }

        // ---- 3-wide stair spiralling 1.7 turns up the flank, with headroom
        for (int step = 0; step <= height - 3; step++) {
            double t = (double) step / height;
            double core = t < 0.72 ? radius * (0.52 - t * 0.18)
                    : radius * (0.52 + Math.pow((t - 0.72) / 0.72, 1.9) * 0.62);
            if (t > 0.9) core = Math.max(core, 8.0);
            // The tread centre is at least MESA_RADIUS + 2 out, so the 3-wide tread never reaches
            // the mesa disc. With radius 59 at t = 0: core is 30.68 against 22.24, giving r =
            // 31.68.
            double r = Math.max(MESA_RADIUS + 1.0, core) + 1.0;
            // At step 0, a = PI / 2, so the stair starts on the +z side (cos 0, sin 1). It sweeps
            // 3.4 * PI by t = 1.
            double a = Math.PI / 2 + t * Math.PI * 3.4;
            int sx = (int) Math.round(Math.cos(a) * r);
            int sz = (int) Math.round(Math.sin(a) * r);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    // Java's % gives 0 for negative sums only when they are multiples of 4.
                    put(level, box, sx + dx, step, sz + dz,
                            (sx + dx + step + sz + dz) % 4 == 0 ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                                    : Blocks.STONE_BRICKS.defaultBlockState());
                    // Headroom is three cells. Because the stair is drawn after the body, it cuts
                    // a groove wherever the rock reaches past r.
                    for (int clear = 1; clear <= 3; clear++)
                        put(level, box, sx + dx, step + clear, sz + dz, Blocks.AIR.defaultBlockState());
                }
        }

        // ---- flat calcite summit, cleared 8 blocks above
        int cap = (int) MESA_RADIUS;
        // cap truncates MESA_RADIUS, for example 21.24 to 21, and the circle test then trims the
        // square.
        for (int x = -cap; x <= cap; x++)
            for (int z = -cap; z <= cap; z++) {
                if (Math.sqrt(x * x + z * z) > MESA_RADIUS) continue;
                put(level, box, x, height, z, polished);
                for (int clear = 1; clear <= 8; clear++)
                    put(level, box, x, height + clear, z, Blocks.AIR.defaultBlockState());
            }

        // ---- altar pad, soul altar and four soul fires
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                put(level, box, x, height + 1, z, Blocks.POLISHED_ANDESITE.defaultBlockState());
        // The altar sits on the pad at height + 2. The fires at radius 5 stay on the mesa, whose
        // radius is at least 7.
        put(level, box, 0, height + 2, 0, GalririaBlocks.SOUL_ALTAR.get().defaultBlockState());
        for (int[] c : new int[][]{{-5, 0}, {5, 0}, {0, -5}, {0, 5}})
            put(level, box, c[0], height + 1, c[1], Blocks.SOUL_FIRE.defaultBlockState());
    }

    /** Time vault: a buried sandstone hall (floor at {@code y = -14}, ceiling
     *  at {@code y = -4}) with a pillared nave, a sloping entry tunnel from the
     *  -z side, and a stepped dais at the +z end holding the Agamotto altar. */
    private void timeVault(WorldGenLevel level, BoundingBox box, RandomSource rng) {
        BlockState stone = Blocks.CUT_SANDSTONE.defaultBlockState();
        BlockState band = Blocks.SMOOTH_SANDSTONE.defaultBlockState();
        BlockState accent = Blocks.CHISELED_SANDSTONE.defaultBlockState();
        BlockState wall = Blocks.SANDSTONE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        final int floorY = -14;
        final int roofY = -4;

        // ---- shell: x -12..12, z -12..16, two blocks thick
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 16; z++) {
                for (int y = floorY - 1; y <= roofY + 1; y++) {
                    // Side walls are two cells thick (|x| 11..12, z -12..-11 and 15..16); the
                    // floor (y -15) and roof (y -3) are single layers.
                    boolean edge = x <= -11 || x >= 11 || z <= -11 || z >= 15
                            || y <= floorY - 1 || y >= roofY + 1;
                    if (edge) put(level, box, x, y, z, stone);
                }
            }
        }
        fill(level, box, -10, floorY + 1, -10, 10, roofY, 14, air);

        // ---- floor: banded sandstone
        for (int x = -10; x <= 10; x++)
            for (int z = -10; z <= 14; z++)
                put(level, box, x, floorY, z, (z / 2 & 1) == 0 ? band : wall);

        // ---- ceiling: chiselled grid lines
        for (int x = -10; x <= 10; x++)
            for (int z = -10; z <= 14; z++) {
                // % yields 0 for negative multiples too, so grid lines fall at x -8, -4, 0, 4, 8
                // and z -8 through 12, in the top air layer roofY.
                if (x % 4 == 0 || z % 4 == 0) put(level, box, x, roofY, z, accent);
            }

        // ---- nave pillars with chiselled capitals and inward stair brackets
        for (int z = -8; z <= 12; z += 4) {
            for (int x : new int[]{-6, 6}) {
                fill(level, box, x, floorY + 1, z, x, roofY - 2, z, wall);
                put(level, box, x, roofY - 1, z, accent);
                put(level, box, x + (x < 0 ? 1 : -1), roofY - 1, z,
                        stair(Blocks.SANDSTONE_STAIRS, x < 0 ? Direction.EAST : Direction.WEST, true));
            }
        }

        // ---- lanterns in niches along the side walls
        for (int z = -8; z <= 12; z += 4) {
            for (int x : new int[]{-10, 10}) {
                fill(level, box, x, floorY + 2, z, x, floorY + 3, z, air);
                put(level, box, x, floorY + 2, z, Blocks.LANTERN.defaultBlockState());
            }
        }

        // ---- entry tunnel climbing one block per step out towards -z
        for (int i = 0; i < 12; i++) {
            // Example: i = 0 opens y -13..-9 at z -11 on a tread at y -14, and i = 11 opens y
            // -2..2 at z -22 under a ceiling at y 3. The first two steps cut through the shell.
            int y = floorY + 1 + i;
            int z = -11 - i;
            fill(level, box, -2, y, z, 2, y + 4, z, air);
            fill(level, box, -3, y - 1, z, 3, y - 1, z, stone);
            put(level, box, -3, y, z, stone);
            put(level, box, 3, y, z, stone);
            put(level, box, -3, y + 4, z, stone);
            put(level, box, 3, y + 4, z, stone);
            fill(level, box, -2, y + 5, z, 2, y + 5, z, stone);
        }
        fill(level, box, -2, floorY + 1, -11, 2, floorY + 4, -11, air);

        // ---- three-tier dais at the +z end with the Agamotto altar
        for (int tier = 0; tier < 3; tier++) {
            // Tiers sit at y -14, -13 and -12 over z 12..14, 13..14 and 14; tier 0 replaces floor
            // cells.
            int half = 5 - tier * 2;                        // 5, 3, 1
            fill(level, box, -half, floorY + tier, 12 + tier, half, floorY + tier, 14,
                    tier == 2 ? accent : band);
        }
        put(level, box, 0, floorY + 3, 13, GalririaBlocks.AGAMOTTO_ALTAR.get().defaultBlockState());
        // chiselled columns with lanterns flanking the dais
        for (int[] c : new int[][]{{-5, 12}, {5, 12}}) {
            // The columns stand on dais tier 0 at x +/-5 and rise to y -6.
            fill(level, box, c[0], floorY + 1, c[1], c[0], roofY - 2, c[1], accent);
            put(level, box, c[0], roofY - 1, c[1], Blocks.LANTERN.defaultBlockState());
        }
    }
}
