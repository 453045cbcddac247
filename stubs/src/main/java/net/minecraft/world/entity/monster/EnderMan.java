// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * The enderman. It teleports up to 32 blocks away now and then in daylight under the open sky,
 * away from a projectile (which never hurts it), and mostly after harm from anything but a
 * living attacker; each teleport posts EntityTeleportEvent.EnderEntity first, which may stop it.
 */
public class EnderMan extends Monster {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    @Override
    protected void customServerAiStep() {
        // Light level is not read here, while the game's chance grows with the light at its eyes,
        // and water also hurts it there.
        if (level().isDay() && level().canSeeSky(BlockPos.containing(getX(), getEyeY(), getZ()))
                && random.nextFloat() * 30.0F < 1.2F) {
            setTarget(null);
            teleport();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (source.getDirectEntity() instanceof Projectile) {
            for (int i = 0; i < 64; i++) {
                if (teleport()) break;
            }
            return false;
        }
        boolean hurt = super.hurt(source, amount);
        if (!level().isClientSide && !(source.getEntity() instanceof LivingEntity) && random.nextInt(10) != 0) teleport();
        return hurt;
    }

    /** Teleports to a random place within 32 blocks that has ground under it; false when none was found or the event stopped it. */
    protected boolean teleport() {
        if (level().isClientSide || !isAlive()) return false;
        double x = getX() + (random.nextDouble() - 0.5) * 64.0;
        int y = (int) getY() + random.nextInt(64) - 32;
        double z = getZ() + (random.nextDouble() - 0.5) * 64.0;
        while (y > level().getMinBuildHeight() && level().getBlockState(BlockPos.containing(x, y - 1, z)).isAir()) y--;
        if (y <= level().getMinBuildHeight()
                || !level().noCollision(this, getBoundingBox().move(x - getX(), y - getY(), z - getZ()))) return false;
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent.EnderEntity(this)).isCanceled()) return false;
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0F, 1.0F);
        teleportTo(x, y, z);
        return true;
    }
}
