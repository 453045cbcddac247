// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

/** Reading a world: blocks, heights, biomes, light and free space. */
public interface LevelReader extends BlockGetter {
    Holder<Biome> getBiome(BlockPos pos);

    RegistryAccess registryAccess();

    boolean isClientSide();

    /**
     * Fixed here; the game takes it from the dimension's generator settings.
     */
    default int getSeaLevel() {
        return 63;
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** The y just above the highest block of the column that the heightmap counts. */
    default int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** Sky light is 15 under open sky and 0 elsewhere (no time of day in the raw value). */
    default int getRawBrightness(BlockPos pos, int skyDarken) {
        // Only 15 or 0 here; the game's light engine also spreads sky light under overhangs.
        int sky = canSeeSky(pos) ? Math.max(0, 15 - skyDarken) : 0;
        return Math.max(sky, getBrightness(LightLayer.BLOCK, pos));
    }

    /** Block light: the brightest emitter in reach, less one for each block of distance. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        int best = getBlockState(pos).getLightEmission();
        // Ignores walls here; the game's light engine stops block light at opaque blocks.
        for (int dx = -14; dx <= 14 && best < 15; dx++) {
            for (int dy = -14; dy <= 14; dy++) {
                int left = 15 - Math.abs(dx) - Math.abs(dy);
                for (int dz = -left; dz <= left; dz++) {
                    int dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (dist == 0 || 15 - dist <= best) continue;
                    int e = getBlockState(pos.offset(dx, dy, dz)).getLightEmission();
                    if (e - dist > best) best = e - dist;
                }
            }
        }
        return best;
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /** True when no block's collision shape overlaps the box. */
    default boolean noCollision(@Nullable Entity entity, AABB box) {
        // Checks blocks only; the game also checks the world border and hard-colliding entities.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    for (AABB part : state.getCollisionShape(this, pos).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }
}
