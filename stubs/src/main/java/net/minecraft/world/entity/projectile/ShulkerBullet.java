// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** A shulker's bullet: flies at its target, hits for 4 and makes it levitate (10 s); gone on any hit. */
public class ShulkerBullet extends Projectile {
    private static final double SPEED = 0.15;
    @Nullable
    private Entity target;

    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public ShulkerBullet(Level level, LivingEntity shooter, Entity target, Direction.Axis axis) {
        this(EntityType.SHULKER_BULLET, level);
        setOwner(shooter);
        this.target = target;
        setPos(shooter.getX(), shooter.getY() + shooter.getBbHeight() / 2.0, shooter.getZ());
        setOldPosAndRot();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (target != null && target.isAlive()) {
            Vec3 to = target.position().add(0.0, target.getBbHeight() / 2.0, 0.0).subtract(position());
            // Homes straight at the target's middle at a fixed speed; the game's bullet moves in
            // axis-aligned steps toward its target.
            setDeltaMovement(to.lengthSqr() < 1.0E-6 ? Vec3.ZERO : to.normalize().scale(SPEED));
        }
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) hitTargetOrDeflect(hit);
        if (isRemoved()) return;
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        if (tickCount > 300) discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity owner = getOwner();
        if (result.getEntity().hurt(damageSources().mobProjectile(this, owner instanceof LivingEntity living ? living : null), 4.0F)
                && result.getEntity() instanceof LivingEntity struck) {
            struck.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200), owner);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        discard();
    }
}
