// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A ghast's fireball: hits for 6 and explodes (with fire) where it lands. */
public class LargeFireball extends AbstractHurtingProjectile {
    private int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(Level level, LivingEntity shooter, Vec3 direction, int explosionPower) {
        super(EntityType.FIREBALL, shooter, direction, level);
        this.explosionPower = explosionPower;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // The damage source is an explosion here; the game's is a fireball source.
        if (!level().isClientSide) result.getEntity().hurt(damageSources().explosion(this, getOwner()), 6.0F);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide) return;
        // Always sets fire, where the game's fire follows the mobGriefing rule.
        level().explode(this, getX(), getY(), getZ(), explosionPower, true, Level.ExplosionInteraction.MOB);
        discard();
    }
}
