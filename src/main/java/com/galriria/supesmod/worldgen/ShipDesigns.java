/*
 * Builds four alien craft shapes block by block around a centre point and hands each block to a
 * caller-supplied Placer, so the same designs can write into any target; a structure piece, for
 * example, passes one that clips to its chunk. Curved hulls are drawn as thin shells: each slice
 * or sphere keeps only the cells whose distance from the axis or centre falls in a band around the
 * target radius. Hull and deck cells pass through holed, which draws from the caller's
 * RandomSource, so the same random sequence gives the same holes. Fins, engines, legs, floors and
 * canopies skip that check. standingRoom is a separate helper for finding a spot beside a placed
 * craft.
 */
package com.galriria.supesmod.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Hand-built alien craft as block designs, written through a {@link Placer}.
 *
 * {@code damage} (0..1) is the crash fraction: that share of hull blocks is
 * left out, so a crashed craft is read by the holes.
 */
public final class ShipDesigns {

    /** Where blocks get written. */
    public interface Placer {
        /**
         * Called once per block in the order a design draws it; some positions are written twice,
         * so what remains there depends on how the implementation treats a repeat.
         */
        void set(BlockPos pos, BlockState state);
    }

    private ShipDesigns() {
    }

    /**
     * Returns true with probability damage; with damage 0 it returns false without drawing from r,
     * so an undamaged craft consumes no random values.
     */
    private static boolean holed(RandomSource r, float damage) {
        return damage > 0 && r.nextFloat() < damage;
    }

    /**
     * Looks for two air blocks over a non-air block. The square radius r grows from 0 to 3, and
     * for each r the whole square, inner cells included, is rescanned from one below to three
     * above near, lowest first, so nearer and lower spots win. If nothing fits, it falls back to
     * the MOTION_BLOCKING heightmap top in near's column.
     */
    public static BlockPos standingRoom(LevelAccessor level, BlockPos near) {
        for (int r = 0; r <= 3; r++) {
            for (int dy = -1; dy <= 3; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos p = near.offset(dx, dy, dz);
                        if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
                                && !level.getBlockState(p.below()).isAir()) {
                            return p;
                        }
                    }
                }
            }
        }
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, near);
    }

    // ---- Kryptonian: dark rounded hull with tail fins ----

    public static void kryptonian(Placer place, BlockPos centre, RandomSource r, float damage) {
        BlockState hull = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState rib = Blocks.DEEPSLATE_TILES.defaultBlockState();
        BlockState belly = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState crystal = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        BlockState fin = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        int ox = centre.getX();
        int oy = centre.getY();
        int oz = centre.getZ();

        // Hull: cross-sections along X, blending a rounded nose into a flat belly.
        for (int dx = -8; dx <= 7; dx++) {
            // Nose (dx >= 0) and tail use half-lengths 7.5 and 8.5. The nose radius follows a
            // quarter ellipse and the tail a flatter parabola: both give 3 at dx 0, the nose about
            // 1.08 at dx 7, the tail about 0.61 at dx -8.
            double u = dx >= 0 ? dx / 7.5 : dx / 8.5;
            double rad = dx >= 0 ? 3.0 * Math.sqrt(Math.max(0, 1 - u * u))
                    : 3.0 * (1 - u * u * 0.9);
            // Floor on the radius so the end slices still leave a small ring.
            if (rad < 0.6) {
                rad = 0.6;
            }
            int rr = (int) Math.ceil(rad);
            for (int dy = -rr; dy <= rr; dy++) {
                for (int dz = -rr; dz <= rr; dz++) {
                    double lat = Math.sqrt(dy * dy + dz * dz);
                    // Keeps a shell about one block thick: for rad 3 only cells at lateral
                    // distance 2.1 to 3.3 are drawn, and the inside stays hollow.
                    if (lat > rad + 0.3 || lat < rad - 0.9) {
                        continue;
                    }
                    if (holed(r, damage)) {
                        continue;
                    }
                    // Cells lower than half the radius are belly; for rad 3 that means dy <= -2.
                    // Otherwise every third slice is a rib, and because Java's % keeps the sign,
                    // dx -6, -3, 0, 3 and 6 all qualify.
                    BlockState b = dy < -rad * 0.5 ? belly : (dx % 3 == 0 ? rib : hull);
                    // Checked last, so on slices 1 to 5 it overrides belly and rib on the top row
                    // or two.
                    if (dy >= rad - 1.2 && Math.abs(dz) <= 1 && dx >= 1 && dx <= 5) {
                        b = crystal; // canopy bay along the top
                    }
                    place.set(new BlockPos(ox + dx, oy + dy, oz + dz), b);
                }
            }
        }
        // Tail fins: a dorsal blade and two side blades sweeping outward.
        for (int i = 0; i < 4; i++) {
            // i/2 is integer division (0, 0, 1, 1), so each blade steps up or out by one block
            // halfway along slices -6 to -9.
            int dx = -6 - i;
            place.set(new BlockPos(ox + dx, oy + 2 + (i / 2), oz), fin);
            place.set(new BlockPos(ox + dx, oy + 3 + (i / 2), oz), fin);
            // Side blades mirror in z, starting two blocks off the centre line and dropping as
            // they widen.
            place.set(new BlockPos(ox + dx, oy - 1 - (i / 2), oz + 2 + (i / 2)), fin);
            place.set(new BlockPos(ox + dx, oy - 1 - (i / 2), oz - 2 - (i / 2)), fin);
        }
        // Sea-lantern engine at the tail, blue carpet inside.
        place.set(new BlockPos(ox - 9, oy, oz), Blocks.SEA_LANTERN.defaultBlockState());
        // At dx 1 the radius is about 2.97, so this carpet lies inside the hollow, not on the
        // shell.
        place.set(new BlockPos(ox + 1, oy - 1, oz), Blocks.LIGHT_BLUE_CARPET.defaultBlockState());
    }

    // ---- Viltrumite: round white pod with a red band ----

    public static void viltrumite(Placer place, BlockPos centre, RandomSource r, float damage) {
        BlockState white = Blocks.WHITE_CONCRETE.defaultBlockState();
        BlockState red = Blocks.RED_CONCRETE.defaultBlockState();
        BlockState port = Blocks.BLACK_STAINED_GLASS.defaultBlockState();
        BlockState leg = Blocks.POLISHED_ANDESITE.defaultBlockState();
        int ox = centre.getX();
        // The sphere centre sits one above the given centre, so the legs bottom out at centre.y -
        // 4.
        int oy = centre.getY() + 1;
        int oz = centre.getZ();

        // One hollow spherical hull.
        double rad = 3.6;
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -4; dz <= 4; dz++) {
                    double lat = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (lat > rad + 0.3 || lat < rad - 0.9) {
                        continue;
                    }
                    if (holed(r, damage)) {
                        continue;
                    }
                    // abs(dy) <= 0 holds only at dy 0, so the band is a single ring.
                    BlockState b = Math.abs(dy) <= 0 ? red : white; // red waist band
                    if (dx >= 3 && Math.abs(dy - 1) <= 1 && Math.abs(dz) <= 1) {
                        b = port; // nose viewport
                    }
                    // A three-block trapdoor column on the side opposite the viewport replaces
                    // shell cells at dz 0, dy -1 to 1.
                    if (dx <= -3 && dy >= -1 && dy <= 1 && dz == 0) {
                        b = Blocks.IRON_TRAPDOOR.defaultBlockState();
                    }
                    place.set(new BlockPos(ox + dx, oy + dy, oz + dz), b);
                }
            }
        }
        // Three landing legs.
        for (int i = 0; i < 3; i++) {
            // Legs are spaced a third of a turn apart, offset by 0.4 rad; for i 0 the position
            // rounds to (3, 1), inside the 3.6 radius.
            double ang = i * Math.PI * 2 / 3 + 0.4;
            int lx = (int) Math.round(Math.cos(ang) * 3.2);
            int lz = (int) Math.round(Math.sin(ang) * 3.2);
            for (int dy = -5; dy <= -3; dy++) {
                place.set(new BlockPos(ox + lx, oy + dy, oz + lz), leg);
            }
        }
        // Cabin floor.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                place.set(new BlockPos(ox + dx, oy - 2, oz + dz), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState());
            }
        }
    }

    // ---- Kree: long white ship with green accents ----

    public static void kree(Placer place, BlockPos centre, RandomSource r, float damage) {
        BlockState white = Blocks.WHITE_CONCRETE.defaultBlockState();
        BlockState grey = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        BlockState green = Blocks.LIME_CONCRETE.defaultBlockState();
        BlockState canopy = Blocks.GREEN_STAINED_GLASS.defaultBlockState();
        int ox = centre.getX();
        int oy = centre.getY();
        int oz = centre.getZ();

        // Deck: tapers toward the bow, green trim on the edges.
        for (int dx = -7; dx <= 8; dx++) {
            // Half width shrinks toward the bow: dx -7 gives round(8.25) = 8, capped to 7; dx 0
            // gives 4; dx 8 gives 0, a one-block tip.
            int halfW = Math.min(7, (int) Math.round((8 - dx) * 0.55));
            for (int dz = -halfW; dz <= halfW; dz++) {
                if (holed(r, damage)) {
                    continue;
                }
                boolean edge = Math.abs(dz) == halfW || dx == -7;
                place.set(new BlockPos(ox + dx, oy - 1, oz + dz), edge ? green : white);
            }
        }
        // Raised cabin block.
        for (int dx = -6; dx <= 7; dx++) {
            // The cabin is three high (dy 0 to 2), but slices 5 to 7 drop to two high, stepping
            // down toward the bow.
            int cab = dx >= 5 ? 1 : 2;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= cab; dy++) {
                    // Only the sides, the roof row and the two end walls are drawn, leaving the
                    // middle column hollow; roof cells are grey.
                    boolean wall = Math.abs(dz) == 1 || dy == cab || dx == -6 || dx == 7;
                    if (!wall || holed(r, damage)) {
                        continue;
                    }
                    place.set(new BlockPos(ox + dx, oy + dy, oz + dz), dy == cab ? grey : white);
                }
            }
        }
        // Green nose canopy.
        for (int dx = 2; dx <= 5; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                place.set(new BlockPos(ox + dx, oy + 3, oz + dz), canopy);
            }
        }
        // Twin engines aft.
        for (int s = -1; s <= 1; s += 2) {
            place.set(new BlockPos(ox - 8, oy, oz + s * 3), Blocks.SEA_LANTERN.defaultBlockState());
            place.set(new BlockPos(ox - 7, oy, oz + s * 3), grey);
            place.set(new BlockPos(ox - 6, oy, oz + s * 3), grey);
            // This glass lands on the deck at dx -7, dz ±7, the outer corners of the widest row,
            // after the deck loop has written there.
            place.set(new BlockPos(ox - 7, oy - 1, oz + s * 7), Blocks.LIME_STAINED_GLASS.defaultBlockState());
        }
    }

    // ---- Lantern: white craft with light rings ----

    public static void lantern(Placer place, BlockPos centre, RandomSource r, float damage, BlockState light) {
        BlockState shell = Blocks.WHITE_CONCRETE.defaultBlockState();
        BlockState shade = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        int ox = centre.getX();
        int oy = centre.getY();
        int oz = centre.getZ();

        // Circular slices along X with thin shells, as in the Kryptonian hull; light is the
        // caller's block for the rings, the nose strip and the fin.
        for (int dx = -8; dx <= 8; dx++) {
            double u = dx / 8.5;
            double rad = 2.6 * Math.sqrt(Math.max(0, 1 - u * u));
            // Tail narrows.
            if (dx < 0) {
                // u is negative here, so the factor is below 1: at dx -8 it is about 0.67, which
                // takes a base radius of about 0.88 below the 0.7 floor.
                rad *= 1.0 + u * 0.35;
            }
            if (rad < 0.7) {
                rad = 0.7;
            }
            // Tail lifts quadratically toward the stern.
            int sweep = (int) Math.round(Math.max(0, -dx) * Math.max(0, -dx) / 22.0);
            int rr = (int) Math.ceil(rad);
            for (int dy = -rr; dy <= rr; dy++) {
                for (int dz = -rr; dz <= rr; dz++) {
                    double lat = Math.sqrt(dy * dy + dz * dz);
                    if (lat > rad + 0.3 || lat < rad - 0.9) {
                        continue;
                    }
                    if (holed(r, damage)) {
                        continue;
                    }
                    BlockState b = dy < 0 ? shade : shell;
                    // Light rings; glowing strip on top of the nose.
                    if (dx == 2 || dx == -3 || (dy >= rad - 1.0 && Math.abs(dz) <= 1 && dx >= 4 && dx <= 6)) {
                        b = light;
                    }
                    place.set(new BlockPos(ox + dx, oy + dy + sweep, oz + dz), b);
                }
            }
        }
        // Glowing fin at the tail.
        for (int dy = 2; dy <= 4; dy++) {
            // Spans y+4 to y+6 at dx -8, starting at the top cell of the stern slice, which sweep
            // has lifted by 3.
            place.set(new BlockPos(ox - 8, oy + dy + 2, oz), light);
        }
    }
}
