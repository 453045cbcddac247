package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Nidavellir dimension: a frozen forge keep built once around the origin.
 * Opening the iris lights it, which arms the beam down the central column and
 * the forge at the mould.
 */
public final class Nidavellir {
    private Nidavellir() {
    }

    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("galriria", "nidavellir"));

    /**
     * IRIS, MOULD and GEAR are written as absolute positions, so they only line up with the built
     * keep while CX and CZ stay 0.
     */
    public static final int CX = 0;
    public static final int CZ = 0;

    /** Height of the hall floor and of the first deck. */
    public static final int DECK_Y = 100;
    /**
     * STAR_Y - HOUSING_R is 136, the iris height, so the shell's bottom pole meets the iris disc.
     */
    public static final int STAR_Y = 156;
    public static final int STAR_R = 9;

    /** Outer radius of the star's shell. */
    public static final int HOUSING_R = 20;
    private static final int HALL_R = 15;
    private static final int HALL_H = 13;
    /** Radius of the opening in the hall ceiling. */
    private static final int APERTURE_R = 7;

    /** The three decks: inner radius, width and height offset from DECK_Y. */
    private static final int[] RING_R = {34, 52, 72};
    private static final int[] RING_W = {7, 9, 6};
    private static final int[] RING_DY = {0, -5, 4};

    /** Centre of the iris; the realm is lit while this block is air. */
    public static final BlockPos IRIS = new BlockPos(0, 136, 0);
    /** The forge's smithing table. */
    public static final BlockPos MOULD = new BlockPos(0, 101, 0);
    private static final BlockPos GEAR = new BlockPos(12, 101, 0);
    /** The landing spot just inside the first deck's inner rim. */
    private static final BlockPos LANDING = new BlockPos(CX + RING_R[0] + 2, DECK_Y, CZ);
    /** The centre floor block (polished blackstone bricks) that {@link #built} looks for. */
    private static final BlockPos MARKER = new BlockPos(CX, DECK_Y, CZ);

    /** Horizontal radius of the beam column around the centre. */
    public static final double BEAM_R = 5.0;
    private static final float BEAM_DAMAGE = 3.0f;
    private static final int BEAM_INTERVAL = 20;

    public static boolean is(Level level) {
        return level.dimension().equals(KEY);
    }

    public static boolean lit(Level level) {
        // Clearing the iris centre by any means lights the keep, and placing a block there puts it
        // out.
        return built(level) && level.getBlockState(IRIS).isAir();
    }

    public static boolean built(Level level) {
        // The marker is placed by hall(), after the rings and spokes. Anything else that puts
        // polished blackstone bricks there also counts as built.
        return level.getBlockState(MARKER).is(Blocks.POLISHED_BLACKSTONE_BRICKS);
    }

    /**
     * Builds the keep once, unless the marker block is already there. A fixed
     * seed makes every build identical.
     */
    public static void prepare(ServerLevel level) {
        if (built(level)) {
            return;
        }
        // The seed fixes every random draw, and one generator is shared in call order by ring,
        // spokes, hall, star and freeze. Adding, removing or reordering any nextDouble or nextInt
        // call reshapes everything built after it.
        var rng = new java.util.Random(1373273617L);

        /* ── the three deck rings ── */
        for (int i = 0; i < RING_R.length; i++) {
            ring(level, rng, RING_R[i], RING_W[i], DECK_Y + RING_DY[i]);
        }

        spokes(level, rng);

        /* ── the forge hall ── */
        hall(level, rng);

        /* ── the star above the hall ── */
        star(level, rng);

        /* ── snow and ice over everything ── */
        freeze(level, rng);
    }

    /**
     * One deck ring: deepslate and copper panels over a deepslate-brick base,
     * walled at both rims, with copper inlay rays.
     */
    private static void ring(ServerLevel level, java.util.Random rng, int inner, int width, int deckY) {
        int outer = inner + width;
        for (int x = -(outer + 2); x <= outer + 2; x++) {
            for (int z = -(outer + 2); z <= outer + 2; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d < inner || d > outer) {
                    continue;
                }
                BlockPos p = new BlockPos(CX + x, deckY, CZ + z);
                set(level, p, panel(rng));
                set(level, p.below(), Blocks.DEEPSLATE_BRICKS.defaultBlockState());
                // rims: a tile wall along the inner edge and the outer edge
                if (d < inner + 0.9 || d > outer - 0.9) {
                    set(level, p.above(), Blocks.DEEPSLATE_TILE_WALL.defaultBlockState());
                }
                // copper inlay rays
                double ang = Math.atan2(z, x);
                // The angle in [-π, π] maps to [-16, 16] in steps of π/16. Buckets whose floor is
                // a multiple of 8 (-16, -8, 0, 8) give four copper rays, each π/16 wide, starting
                // at -π, -π/2, 0 and π/2. The mask also works on negatives, since -8 & 7 is 0.
                if ((((int) Math.floor(ang * 16 / Math.PI)) & 7) == 0) {
                    set(level, p, rng.nextDouble() < 0.5
                            ? Blocks.COPPER_BLOCK.defaultBlockState()
                            : Blocks.EXPOSED_COPPER.defaultBlockState());
                    if (rng.nextDouble() < 0.3) {
                        set(level, p.above(), Blocks.IRON_BARS.defaultBlockState());
                    }
                }
            }
        }
    }

    private static BlockState panel(java.util.Random rng) {
        double r = rng.nextDouble();
        // Cumulative odds: 52% tiles, 18% polished, 10% chiseled, 8% cracked, 6% exposed copper
        // and 6% weathered copper.
        return r < 0.52 ? Blocks.DEEPSLATE_TILES.defaultBlockState()
                : r < 0.7 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                : r < 0.8 ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                : r < 0.88 ? Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState()
                : r < 0.94 ? Blocks.EXPOSED_COPPER.defaultBlockState()
                : Blocks.WEATHERED_COPPER.defaultBlockState();
    }

    private static void spokes(ServerLevel level, java.util.Random rng) {
        // six spokes from the hall out to the outer ring, rising gently with the decks
        for (int k = 0; k < 6; k++) {
            double a = k * Math.PI / 3;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            // Spokes run from the hall wall at r = 15 to the outer deck's far rim at 72 + 6 = 78.
            for (int r = HALL_R; r <= RING_R[2] + RING_W[2]; r++) {
                double t = (double) (r - HALL_R) / (RING_R[2] + RING_W[2] - HALL_R);
                // Height rises linearly to the outer deck's offset of 4. At r = 46, t = 31/63 ≈
                // 0.49, so the spoke sits at DECK_Y + 2. Spokes never drop to the middle deck's
                // -5.
                int dy = DECK_Y + (int) Math.round(t * RING_DY[2]);
                for (int w = -1; w <= 1; w++) {
                    // This rotates the offset (r, w) by the spoke angle, so w = -1, 0, 1 makes the
                    // spoke three blocks wide.
                    int px = (int) Math.round(dx * r - dz * w);
                    int pz = (int) Math.round(dz * r + dx * w);
                    BlockPos p = new BlockPos(CX + px, dy, CZ + pz);
                    set(level, p, Blocks.DEEPSLATE_TILES.defaultBlockState());
                    // iron-bar railings along the edges
                    if (Math.abs(w) == 1 && rng.nextDouble() < 0.45) {
                        set(level, p.above(), Blocks.IRON_BARS.defaultBlockState());
                    }
                }
            }
        }
    }

    private static void hall(ServerLevel level, java.util.Random rng) {
        // the hall floor
        for (int x = -HALL_R; x <= HALL_R; x++) {
            for (int z = -HALL_R; z <= HALL_R; z++) {
                if (x * x + z * z > HALL_R * HALL_R) {
                    continue;
                }
                double d = Math.sqrt(x * x + z * z);
                BlockPos p = new BlockPos(CX + x, DECK_Y, CZ + z);
                // the centre court is polished blackstone bricks
                set(level, p, d < 5.0
                        ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                        : rng.nextDouble() < 0.16
                        ? Blocks.EXPOSED_COPPER.defaultBlockState()
                        : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
                set(level, p.below(), Blocks.DEEPSLATE_BRICKS.defaultBlockState());
            }
        }
        // the walls, from the deck to the ceiling
        for (int x = -HALL_R; x <= HALL_R; x++) {
            for (int z = -HALL_R; z <= HALL_R; z++) {
                double d = Math.sqrt(x * x + z * z);
                // The wall band covers cells from 13.4 to 15 from the centre, about two blocks
                // thick.
                if (d > HALL_R || d < HALL_R - 1.6) {
                    continue;
                }
                for (int dy = 1; dy <= HALL_H; dy++) {
                    // doorways on the +x and -x faces
                    if (dy <= 4 && Math.abs(z) <= 2) {
                        continue;
                    }
                    BlockPos p = new BlockPos(CX + x, DECK_Y + dy, CZ + z);
                    double r = rng.nextDouble();
                    set(level, p, r < 0.3
                            ? Blocks.EXPOSED_COPPER.defaultBlockState()
                            : r < 0.48
                            ? Blocks.WEATHERED_COPPER.defaultBlockState()
                            : r < 0.6
                            ? Blocks.OXIDIZED_COPPER.defaultBlockState()
                            : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                }
            }
        }
        // the ceiling: a flat deepslate ring, open over the aperture
        for (int x = -HALL_R; x <= HALL_R; x++) {
            for (int z = -HALL_R; z <= HALL_R; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > HALL_R || d <= APERTURE_R) {
                    continue;
                }
                set(level, new BlockPos(CX + x, DECK_Y + HALL_H, CZ + z),
                        Blocks.DEEPSLATE_TILES.defaultBlockState());
            }
        }

        // the mould disc — netherite ringed by a blackstone wall, a smithing
        // table at its centre
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                double d = Math.sqrt(x * x + z * z);
                // This is a disc of radius 3.4, one above the floor. Cells past 2.2 become the
                // wall ring, and the centre is later replaced by the smithing table at MOULD.
                if (d > 3.4) {
                    continue;
                }
                set(level, new BlockPos(CX + x, DECK_Y + 1, CZ + z),
                        d > 2.2
                                ? Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState()
                                : Blocks.NETHERITE_BLOCK.defaultBlockState());
            }
        }
        set(level, MOULD, Blocks.SMITHING_TABLE.defaultBlockState());
        // the gear block, and a magma trench behind iron bars
        set(level, GEAR, Blocks.LODESTONE.defaultBlockState());
        for (int z = -3; z <= 3; z++) {
            set(level, new BlockPos(CX - 12, DECK_Y + 1, CZ + z), Blocks.MAGMA_BLOCK.defaultBlockState());
            set(level, new BlockPos(CX - 13, DECK_Y + 1, CZ + z), Blocks.IRON_BARS.defaultBlockState());
        }
        for (int i = 0; i < 6; i++) {
            set(level, new BlockPos(CX - 10, DECK_Y + 1, CZ - 3 + i),
                    Blocks.NETHERITE_BLOCK.defaultBlockState());
        }
        set(level, new BlockPos(CX + 6, DECK_Y + 1, CZ + 6), Blocks.ANVIL.defaultBlockState());
        set(level, new BlockPos(CX + 6, DECK_Y + 1, CZ - 6), Blocks.ANVIL.defaultBlockState());

        // ten chains hanging from the ceiling, every third with a soul lantern
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5;
            int x = (int) Math.round(Math.cos(a) * (HALL_R - 3));
            int z = (int) Math.round(Math.sin(a) * (HALL_R - 3));
            // Three chain blocks hang from DECK_Y + 12 down to DECK_Y + 10, under the ceiling at
            // DECK_Y + 13, and the lantern goes right beneath them.
            for (int dy = HALL_H - 1; dy > HALL_H - 4; dy--) {
                set(level, new BlockPos(CX + x, DECK_Y + dy, CZ + z),
                        Blocks.CHAIN.defaultBlockState());
            }
            // i = 0, 3, 6 and 9, so there are four lanterns.
            if (i % 3 == 0) {
                set(level, new BlockPos(CX + x, DECK_Y + HALL_H - 4, CZ + z),
                        Blocks.SOUL_LANTERN.defaultBlockState());
            }
        }
    }

    private static void star(ServerLevel level, java.util.Random rng) {
        // a glowing core inside a patterned shell
        for (int x = -HOUSING_R; x <= HOUSING_R; x++) {
            for (int y = -HOUSING_R; y <= HOUSING_R; y++) {
                for (int z = -HOUSING_R; z <= HOUSING_R; z++) {
                    double d = Math.sqrt(x * x + y * y + z * z);
                    BlockPos p = new BlockPos(CX + x, STAR_Y + y, CZ + z);
                    // Shroomlight fills within 6 of the centre, glowstone from 6 to 9.
                    if (d <= STAR_R) {
                        // the core
                        set(level, p, d <= STAR_R - 3
                                ? Blocks.SHROOMLIGHT.defaultBlockState()
                                : Blocks.GLOWSTONE.defaultBlockState());
                    } else if (d >= 18.6 && d <= 20.0 && (y >= -12 || x * x + z * z >= 49)) {
                        // the shell (leaving the lower pole open to the shaft)
                        double r = rng.nextDouble();
                        set(level, p, r < 0.1 ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                                : r < 0.16 ? Blocks.PURPLE_STAINED_GLASS.defaultBlockState()
                                : r < 0.21 ? Blocks.BLUE_STAINED_GLASS.defaultBlockState()
                                : r < 0.28 ? Blocks.EXPOSED_COPPER.defaultBlockState()
                                : Blocks.DEEPSLATE_TILES.defaultBlockState());
                    }
                }
            }
        }
        // the iris, shut
        irisLeaves(level, true);

        // six wall pillars from the hall ceiling up to the iris
        for (int y = DECK_Y + HALL_H; y < IRIS.getY(); y++) {
            for (int k = 0; k < 6; k++) {
                double a = k * Math.PI / 3;
                set(level, new BlockPos(CX + (int) Math.round(Math.cos(a) * STAR_R), y,
                        CZ + (int) Math.round(Math.sin(a) * STAR_R)),
                        Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState());
            }
        }
    }

    /** The iris disc at IRIS's Y: deepslate leaves with copper seams when shut, cleared to air when open. */
    private static void irisLeaves(ServerLevel level, boolean shut) {
        int y = IRIS.getY();
        // The disc radius of 8 covers the shell's open pole of radius 7 with a block to spare.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > 8.0) {
                    continue;
                }
                BlockPos p = new BlockPos(CX + x, y, CZ + z);
                if (!shut) {
                    // open — clear to air
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    continue;
                }
                // copper seams between eight leaves
                double ang = Math.atan2(z, x) + Math.PI;
                // The angle is shifted into [0, 2π], so its remainder by π/4 is the position
                // within one of eight sectors. A seam cell lies within 0.06 radians of a sector's
                // middle (π/8), and cells within two blocks of the centre stay plain.
                boolean petal = Math.abs((ang % (Math.PI / 4)) - Math.PI / 8) < 0.06 && d > 2;
                set(level, p, petal ? Blocks.COPPER_BLOCK.defaultBlockState()
                        : Blocks.DEEPSLATE_TILES.defaultBlockState());
            }
        }
    }

    /** Scatters snow and ice across the decks and the hall floor, and hangs icicles under the rings. */
    private static void freeze(ServerLevel level, java.util.Random rng) {
        // snow and ice on the decks and the hall floor
        for (int i = 0; i < 5200; i++) {
            // nextInt(4) picks one of the three decks, or at 3 the hall floor within radius 13,
            // each taking about a quarter of the 5200 tries.
            int ring = rng.nextInt(RING_R.length + 1);
            double a = rng.nextDouble() * Math.PI * 2;
            double r;
            int dy;
            if (ring == RING_R.length) {
                r = rng.nextDouble() * 13.0;
                dy = DECK_Y;
            } else {
                r = RING_R[ring] + rng.nextDouble() * RING_W[ring];
                dy = DECK_Y + RING_DY[ring];
            }
            // The cell is one above the deck surface. Occupied cells (rims, bars) are skipped, as
            // are cells with nothing below, where rounding lands past a ring's edge.
            BlockPos p = new BlockPos(CX + (int) Math.round(Math.cos(a) * r),
                    dy + 1, CZ + (int) Math.round(Math.sin(a) * r));
            if (!level.getBlockState(p).isAir()) {
                continue;
            }
            BlockState top = level.getBlockState(p.below());
            if (top.isAir()) {
                continue;
            }
            double q = rng.nextDouble();
            set(level, p, q < 0.34 ? Blocks.SNOW.defaultBlockState()
                    : q < 0.58 ? Blocks.PACKED_ICE.defaultBlockState()
                    : q < 0.74 ? Blocks.BLUE_ICE.defaultBlockState()
                    : q < 0.84 ? Blocks.ICE.defaultBlockState()
                    : q < 0.90 ? Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState()
                    : q < 0.95 ? Blocks.IRON_BARS.defaultBlockState()
                    : Blocks.CHAIN.defaultBlockState());
        }
        // and icicle clusters hanging from ring undersides
        for (int i = 0; i < 700; i++) {
            int ring = rng.nextInt(RING_R.length);
            double a = rng.nextDouble() * Math.PI * 2;
            boolean inner = rng.nextBoolean();
            double r = inner ? RING_R[ring] : RING_R[ring] + RING_W[ring];
            int x = CX + (int) Math.round(Math.cos(a) * r);
            int z = CZ + (int) Math.round(Math.sin(a) * r);
            int len = 1 + rng.nextInt(5);
            // Icicles start two below the deck, under the deepslate-brick base, and hang 1 to 5
            // blocks.
            for (int d = 2; d < 2 + len; d++) {
                set(level, new BlockPos(x, DECK_Y + RING_DY[ring] - d, z),
                        rng.nextDouble() < 0.6 ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.CHAIN.defaultBlockState());
            }
        }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Flag 2 sends the change to clients without notifying neighbouring blocks, so placed
        // blocks are not re-checked by their neighbours during the build.
        level.setBlock(pos, state, 2);
    }

    /* ───────────────────────────────────── gameplay ───────────────────────────────────── */

    public static boolean isGear(BlockPos pos) {
        return GEAR.equals(pos);
    }

    public static boolean isMould(BlockPos pos) {
        return MOULD.equals(pos);
    }

    /**
     * Opens the iris, thaws the keep and lights it, unless it is already lit.
     */
    public static void openIris(ServerLevel level, ServerPlayer player) {
        if (lit(level)) {
            player.displayClientMessage(Component.translatable("power.galriria.nidavellir.already_lit"), true);
            return;
        }
        irisLeaves(level, false);
        thaw(level);
        // A null player makes the sound reach every nearby player, the opener included.
        level.playSound(null, GEAR, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 4.0f, 0.4f);
        level.playSound(null, GEAR, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.BLOCKS, 4.0f, 0.5f);
        // false shows this in chat, while the refusals use the action bar.
        player.displayClientMessage(Component.translatable("power.galriria.nidavellir.lit"), false);
    }

    /**
     * Turns the magma trench to lava, melts the snow and ice, and places light
     * blocks through the hall and along the first deck.
     */
    private static void thaw(ServerLevel level) {
        // These are the same seven cells the hall fills with magma, so both loops must keep the
        // same x and z range.
        for (int z = -3; z <= 3; z++) {
            set(level, new BlockPos(CX - 12, DECK_Y + 1, CZ + z),
                    Blocks.LAVA.defaultBlockState());
        }
        melt(level);
        // a column of lights up to the iris, and a grid under the ceiling
        for (int y = DECK_Y + 2; y < IRIS.getY(); y += 5) {
            set(level, new BlockPos(CX + 6, y, CZ), Blocks.LIGHT.defaultBlockState());
        }
        // x and z run from -12 to 12 in steps of 4. The radius check drops only the four (±12,
        // ±12) corners, and DECK_Y + 11 is two under the ceiling.
        for (int x = -HALL_R + 3; x <= HALL_R - 3; x += 4) {
            for (int z = -HALL_R + 3; z <= HALL_R - 3; z += 4) {
                if (x * x + z * z <= HALL_R * HALL_R) {
                    set(level, new BlockPos(CX + x, DECK_Y + 11, CZ + z), Blocks.LIGHT.defaultBlockState());
                }
            }
        }
        // lights around the first deck
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12;
            set(level, new BlockPos(CX + (int) Math.round(Math.cos(a) * (RING_R[0] + 3)), DECK_Y + 4,
                    CZ + (int) Math.round(Math.sin(a) * (RING_R[0] + 3))),
                    Blocks.LIGHT.defaultBlockState());
        }
    }

    /**
     * Clears snow and ice from every block within the outer ring's reach,
     * between just below the lowest deck and just above the highest one.
     */
    private static void melt(ServerLevel level) {
        // outer = 72 + 6 + 2 = 80, yLo = 100 - 5 - 8 = 87 and yHi = 100 + 4 + 2 = 106. The lowest
        // icicle sits at 95 - 6 = 89, so this box covers every one; changing ring sizes or offsets
        // can leave ice outside it.
        int outer = RING_R[RING_R.length - 1] + RING_W[RING_W.length - 1] + 2;
        int yLo = DECK_Y + RING_DY[1] - 8;
        int yHi = DECK_Y + RING_DY[2] + 2;

        for (int y = yLo; y <= yHi; y++) {
            for (int x = -outer; x <= outer; x++) {
                for (int z = -outer; z <= outer; z++) {
                    if (x * x + z * z > outer * outer) {
                        continue;
                    }
                    BlockPos p = new BlockPos(CX + x, y, CZ + z);
                    BlockState s = level.getBlockState(p);
                    if (s.is(Blocks.SNOW) || s.is(Blocks.ICE)
                            || s.is(Blocks.PACKED_ICE) || s.is(Blocks.BLUE_ICE)) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /**
     * Once a second, burns a player standing in the beam column of a lit keep,
     * between the deck and the star.
     */
    public static void tickBeam(ServerPlayer player) {
        // Each player's own tick counter sets the phase, so players are burned on different ticks,
        // each once per 20 ticks.
        if (player.tickCount % BEAM_INTERVAL != 0) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level) || !is(level) || !lit(level)) {
            return;
        }
        // within the beam radius of the centre, and between the deck and the star
        double dx = player.getX() - (CX + 0.5);
        double dz = player.getZ() - (CZ + 0.5);
        if (dx * dx + dz * dz > BEAM_R * BEAM_R || player.getY() < DECK_Y || player.getY() > STAR_Y) {
            return;
        }
        player.hurt(player.damageSources().generic(), BEAM_DAMAGE);
        player.igniteForSeconds(3);
        level.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY() + 1.0, player.getZ(),
                16, 0.3, 0.6, 0.3, 0.05);
    }

    /** A right-click at the mould: refuse if cold, otherwise open the forge menu. */
    public static boolean cast(ServerLevel level, ServerPlayer player) {
        if (!lit(level)) {
            player.displayClientMessage(Component.translatable("power.galriria.nidavellir.cold"), true);
            return false;
        }
        GalririaNetwork.openForge(player);
        return true;
    }

    /**
     * Forges the chosen cast: spends its needs from the inventory and hands
     * over the product.
     */
    public static boolean forge(ServerLevel level, ServerPlayer player, int index) {
        if (!is(level) || !lit(level)) {
            player.displayClientMessage(Component.translatable("power.galriria.nidavellir.cold"), true);
            return false;
        }
        ForgeCast.Cast path = ForgeCast.byIndex(index);
        if (path == null) {
            return false;
        }
        // Every need is checked before any is taken, so a player who is short loses nothing.
        for (ForgeCast.Need need : path.needs()) {
            if (count(player, need.item().get()) < need.count()) {
                player.displayClientMessage(Component.translatable("power.galriria.nidavellir.short"), true);
                return false;
            }
        }
        for (ForgeCast.Need need : path.needs()) {
            take(player, need.item().get(), need.count());
        }
        ItemStack made = path.output();
        // The name is taken before the add, which empties the stack it moves in.
        Component name = made.getHoverName();
        // add() returns false when the stack did not fit entirely, and the remainder is dropped at
        // the player.
        if (!player.getInventory().add(made)) {
            player.drop(made, false);
        }
        level.playSound(null, MOULD, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 2.0f, 0.5f);
        level.playSound(null, MOULD, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2.0f, 0.7f);
        level.sendParticles(ParticleTypes.FLAME, MOULD.getX() + 0.5, MOULD.getY() + 1.2, MOULD.getZ() + 0.5,
                120, 0.6, 0.6, 0.6, 0.08);
        player.displayClientMessage(Component.translatable("power.galriria.nidavellir.forged", name),
                false);
        return true;
    }

    private static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        int n = 0;
        // Only the main inventory list is counted; offhand and armour slots are not.
        for (ItemStack s : player.getInventory().items) {
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    private static void take(ServerPlayer player, net.minecraft.world.item.Item item, int amount) {
        // This shrinks stacks in slot order until the amount is spent, so call it only after
        // count() has confirmed enough.
        for (ItemStack s : player.getInventory().items) {
            if (amount <= 0) {
                return;
            }
            if (s.is(item)) {
                int k = Math.min(amount, s.getCount());
                s.shrink(k);
                amount -= k;
            }
        }
    }

    /** The block at the landing spot on the first deck. */
    public static BlockPos landingBlock() {
        return LANDING;
    }

    public static Vec3 landing() {
        // Adding 0.5 centres the player on the block, and adding 1 stands them on top of it.
        return new Vec3(LANDING.getX() + 0.5, LANDING.getY() + 1, LANDING.getZ() + 0.5);
    }
}
