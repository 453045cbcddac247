// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown thing: each tick it checks what its step would hit (and hits it), then moves by its
 * motion, slows (more in water) and falls by its gravity.
 */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    /** Thrown by the entity, from just below its eyes. */
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity thrower, Level level) {
        this(type, level);
        setPos(thrower.getX(), thrower.getEyeY() - 0.1, thrower.getZ());
        setOldPosAndRot();
        setOwner(thrower);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) hitTargetOrDeflect(hit);
        Vec3 motion = getDeltaMovement();
        // The rotation is not turned to face the motion here, as the game's throwable does each
        // tick.
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        double drag = isInWater() ? 0.8 : 0.99;
        setDeltaMovement(motion.x * drag, motion.y * drag - getGravity(), motion.z * drag);
    }
}
