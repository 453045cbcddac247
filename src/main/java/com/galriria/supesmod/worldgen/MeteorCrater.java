package com.galriria.supesmod.worldgen;

import com.galriria.supesmod.registry.GalririaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Shared impact-crater carver.
 *
 * <p>A bowl of carved air with a scorched floor, scorched blocks scattered on
 * the rim and just outside it, and a single core
 * {@link com.galriria.supesmod.block.SymbioteMeteorBlock} planted below
 * {@code (cx, cy, cz)} above a magma block.
 *
 * <p>When {@code limit} is non-null, every placement is clamped to it; a
 * {@code null} limit places without a clamp.
 */
public final class MeteorCrater {

    public static final int MAX_RADIUS = 6;
    public static final int MAX_DEPTH = 4;

    private MeteorCrater() {}

    /**
     * Carve a crater of the given radius and depth at the impact site.
     */
    public static void carve(WorldGenLevel level, RandomSource rand, int cx, int cy, int cz,
                              int radius, int depth, @Nullable BoundingBox limit) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // One ring beyond the bowl forms the ejecta rim. Radius 6 scans a 15 × 15 square.
        int outer = radius + 1;
        for (int dx = -outer; dx <= outer; dx++) {
            for (int dz = -outer; dz <= outer; dz++) {
                int worldX = cx + dx;
                int worldZ = cz + dz;
                // Columns outside limit are skipped before the heightmap is read for them.
                if (limit != null && (worldX < limit.minX() || worldX > limit.maxX()
                        || worldZ < limit.minZ() || worldZ > limit.maxZ())) {
                    continue;
                }
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dist > outer) continue;
                // Top block of the column. The bowl follows each column's own surface, not cy.
                int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, worldX, worldZ) - 1;
                if (dist <= radius) {
                    // Bowl: air down to a scorched floor, deepest at the center.
                    double t = dist / radius;
                    // Depth equals depth at the center. For depth 4 and radius 6, dist 3 gives
                    // round(4 × 0.75) = 3.
                    int bowl = (int) Math.round(depth * (1.0 - t * t));
                    for (int dy = 0; dy <= bowl; dy++) {
                        m.set(worldX, surface - dy, worldZ);
                        if (dy == bowl) {
                            BlockState floor = scorched(rand, dist, radius);
                            set(level, m, floor, limit);
                        } else {
                            set(level, m, Blocks.AIR.defaultBlockState(), limit);
                        }
                    }
                    // Scatter a few scorched blocks on the rim of the bowl.
                    if (dist > radius - 1.5 && rand.nextInt(3) == 0) {
                        // In the outer band dist > radius − 1.5 (4.5 for radius 6), a 1 in 3 draw
                        // turns the column's top block, carved or floor, into blackstone. The draw
                        // happens only for columns in that band.
                        m.set(worldX, surface, worldZ);
                        set(level, m, Blocks.BLACKSTONE.defaultBlockState(), limit);
                    }
                } else {
                    // Ejecta rim: scattered scorched blocks just above the surface.
                    if (rand.nextInt(2) == 0) {
                        // Ejecta lands one block above the surface on about half the ring columns,
                        // and only where that block is air.
                        m.set(worldX, surface + 1, worldZ);
                        if (level.getBlockState(m).isAir()) {
                            set(level, m, rimBlock(rand), limit);
                        }
                    }
                }
            }
        }
        // The meteorite itself, planted below the center, on a magma block.
        m.set(cx, cy - depth, cz);
        set(level, m, GalririaBlocks.SYMBIOTE_METEOR.get().defaultBlockState(), limit);
        // Magma goes directly under the meteorite. Both are placed relative to cy rather than the
        // column surface, so their depth below the bowl floor depends on how the surface sits
        // against cy.
        m.set(cx, cy - depth - 1, cz);
        set(level, m, Blocks.MAGMA_BLOCK.defaultBlockState(), limit);
    }

    /** Block placement, clamped to {@code limit} when non-null. */
    private static void set(WorldGenLevel level, BlockPos pos, BlockState state, @Nullable BoundingBox limit) {
        // A null limit places without a clamp.
        if (limit == null || limit.isInside(pos)) {
            level.setBlock(pos, state, 2);
        }
    }

    /**
     * Within 35% of the radius (dist < 2.1 for radius 6), magma is 1 in 3. Otherwise basalt is 1
     * in 4, else blackstone. Inner columns may draw twice.
     */
    private static BlockState scorched(RandomSource rand, double dist, int radius) {
        if (dist < radius * 0.35 && rand.nextInt(3) == 0) return Blocks.MAGMA_BLOCK.defaultBlockState();
        if (rand.nextInt(4) == 0) return Blocks.BASALT.defaultBlockState();
        return Blocks.BLACKSTONE.defaultBlockState();
    }

    /**
     * Basalt 1 in 3, else blackstone.
     */
    private static BlockState rimBlock(RandomSource rand) {
        return rand.nextInt(3) == 0 ? Blocks.BASALT.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
    }
}
