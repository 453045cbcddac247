// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import org.jetbrains.annotations.Nullable;

/** Something that answers what block is where. */
public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Walks the ray block by block and stops at the first shape (and fluid, if asked) it enters.
     * A ray that meets nothing misses at its end.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = d.x > 0 ? 1 : -1, sy = d.y > 0 ? 1 : -1, sz = d.z > 0 ? 1 : -1;
        double dtx = d.x == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.x);
        double dty = d.y == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.y);
        double dtz = d.z == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.z);
        double tx = d.x == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? x + 1 : x) - from.x) / d.x;
        double ty = d.y == 0 ? Double.POSITIVE_INFINITY : ((sy > 0 ? y + 1 : y) - from.y) / d.y;
        double tz = d.z == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? z + 1 : z) - from.z) / d.z;
        int steps = (int) (Math.abs(d.x) + Math.abs(d.y) + Math.abs(d.z)) + 4;
        for (int i = 0; i < steps; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, d);
            if (hit != null) return hit;
            if (tx <= ty && tx <= tz) {
                if (tx > 1.0) break;
                x += sx;
                tx += dtx;
            } else if (ty <= tz) {
                if (ty > 1.0) break;
                y += sy;
                ty += dty;
            } else {
                if (tz > 1.0) break;
                z += sz;
                tz += dtz;
            }
        }
        // The game's miss faces the direction nearest to from minus to, pointing back along the
        // ray; here it is nearest to the ray's own direction, the opposite face.
        return BlockHitResult.miss(to, nearest(d), BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 d) {
        BlockState state = getBlockState(pos);
        List<AABB> boxes = new ArrayList<>(context.getBlockShape(state, this, pos).toAabbs());
        // A fluid that stops the ray counts as a full block here; the game clips against the
        // fluid's own shape, only as tall as the fluid.
        if (context.stopsAt(state.getFluidState())) boxes.addAll(Shapes.block().toAabbs());
        double best = Double.POSITIVE_INFINITY;
        int bestAxis = -1;
        for (AABB local : boxes) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
            double[] o = {from.x, from.y, from.z}, v = {d.x, d.y, d.z};
            double tMin = 0.0, tMax = 1.0;
            int axis = -1;
            boolean missed = false;
            for (int a = 0; a < 3 && !missed; a++) {
                if (v[a] == 0) {
                    missed = o[a] < lo[a] || o[a] > hi[a];
                } else {
                    double t1 = (lo[a] - o[a]) / v[a], t2 = (hi[a] - o[a]) / v[a];
                    double near = Math.min(t1, t2), far = Math.max(t1, t2);
                    if (near > tMin) {
                        tMin = near;
                        axis = a;
                    }
                    tMax = Math.min(tMax, far);
                    missed = tMin > tMax;
                }
            }
            // A ray that starts inside the box does not enter it.
            if (!missed && axis >= 0 && tMin < best) {
                best = tMin;
                bestAxis = axis;
            }
        }
        // A ray that starts inside a shape passes through it here; the game reports a hit at the
        // start, marked as inside.
        if (bestAxis < 0) return null;
        Direction face;
        if (bestAxis == 0) face = d.x > 0 ? Direction.WEST : Direction.EAST;
        else if (bestAxis == 1) face = d.y > 0 ? Direction.DOWN : Direction.UP;
        else face = d.z > 0 ? Direction.NORTH : Direction.SOUTH;
        return new BlockHitResult(from.add(d.scale(best)), face, pos, false);
    }

    private static Direction nearest(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return d.y > 0 ? Direction.UP : Direction.DOWN;
        return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
