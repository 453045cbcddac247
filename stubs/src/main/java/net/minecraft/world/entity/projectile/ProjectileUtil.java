// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Finding what a moving thing or a look hits. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** What the entity's step by its motion hits: the nearest entity before any block, else the block (or a miss). */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        Level level = projectile.level();
        HitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        EntityHitResult entity = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entity != null ? entity : block;
    }

    /** The entity in the box (other than the source) whose box, grown by 0.3, the segment crosses nearest to its start. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity source, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(level, source, from, to, box, filter, 0.3F);
    }

    /** As above, each box grown by the given margin. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity source, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            float margin) {
        return nearest(level, source, from, to, box, filter, margin, Double.MAX_VALUE);
    }

    /** As above, for a look: the entity's own box, hits within the squared distance only. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity source, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        // Margin fixed at 0 in this stub, where the game grows each entity's box by that entity's
        // pick radius.
        return nearest(source.level(), source, from, to, box, filter, 0.0, maxDistanceSqr);
    }

    @Nullable
    private static EntityHitResult nearest(Level level, Entity source, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            double margin, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestDistance = maxDistanceSqr;
        for (Entity e : level.getEntities(source, box, filter)) {
            AABB target = e.getBoundingBox().inflate(margin);
            Optional<Vec3> at = target.contains(from) ? Optional.of(from) : target.clip(from, to);
            if (at.isEmpty()) continue;
            double d = from.distanceToSqr(at.get());
            if (d < bestDistance) {
                bestDistance = d;
                best = new EntityHitResult(e, at.get());
            }
        }
        return best;
    }
}
