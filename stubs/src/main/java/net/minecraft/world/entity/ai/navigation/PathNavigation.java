// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Walks a mob straight toward a point or an entity (no path finding): each tick it sets the
 * mob's horizontal motion toward it at the mob's speed times the modifier, faces that way and
 * hops when a block is in the way. Done within a block of the point.
 */
public class PathNavigation {
    private final Mob mob;
    @Nullable
    private Vec3 target;
    @Nullable
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.target = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speedModifier;
        // Always true; the game returns false when it can find no path.
        return true;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        this.target = entity.position();
        this.targetEntity = entity;
        this.speedModifier = speedModifier;
        return true;
    }

    public void stop() {
        target = null;
        targetEntity = null;
    }

    public boolean isDone() {
        return target == null;
    }

    public void tick() {
        // Re-aims at the entity each tick; the game's path leads to where the entity stood when
        // moveTo was called.
        if (targetEntity != null) target = targetEntity.isAlive() ? targetEntity.position() : null;
        if (target == null) return;
        double dx = target.x - mob.getX();
        double dz = target.z - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 1.0) {
            stop();
            return;
        }
        double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        Vec3 motion = mob.getDeltaMovement();
        mob.setDeltaMovement(dx / distance * speed, motion.y, dz / distance * speed);
        mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        if (mob.horizontalCollision && mob.onGround()) mob.jumpFromGround();
    }
}
