package com.galriria.supesmod.power;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Danger sense, granted by the Danger Sense or Arachnid power: a passive
 * {@value #DODGE_CHANCE_PCT}% chance to sidestep an incoming projectile.
 */
public final class DangerSense {
    private DangerSense() {}

    public static final double RANGE = 24.0;

    /** Percent chance to dodge an incoming projectile. */
    private static final int DODGE_CHANCE_PCT = 20;

    /** True if the player has Danger Sense or Arachnid. */
    public static boolean senses(final Player player) {
        return PowerManager.hasPower(player, Power.DANGER_SENSE) || PowerManager.hasPower(player, Power.ARACHNID);
    }

    /** Rolls the dodge. On success a server player sidesteps with a crit puff and
     *  a sweep sound. Returns whether the dodge succeeded. */
    public static boolean dodgeProjectile(final Player player) {
        if (!senses(player)) return false;
        // nextFloat is in [0,1), so values below 0.2 dodge, a 20% chance.
        if (player.getRandom().nextFloat() >= DODGE_CHANCE_PCT / 100.0f) return false;
        // A player that is not a server player still counts as dodging, but gets no movement or
        // effects.
        if (player instanceof final ServerPlayer sp) {
            // Sidestep perpendicular to the look direction, random side, with a small hop.
            final Vec3 look = sp.getLookAngle();
            // (-z, 0, x) is the look rotated a quarter turn in the horizontal plane. Looking
            // straight up or down normalizes to zero, which leaves only the hop.
            final Vec3 side = new Vec3(
                    -look.z, 0, look.x).normalize()
                    .scale(sp.getRandom().nextBoolean() ? 0.42 : -0.42);
            // additive, so existing motion is kept
            sp.setDeltaMovement(sp.getDeltaMovement().add(side.x, 0.12, side.z));
            // Marks the motion change so the client receives it.
            sp.hurtMarked = true;
            final ServerLevel level = sp.serverLevel();
            level.sendParticles(ParticleTypes.CRIT, sp.getX(), sp.getY() + 1.0,
                    sp.getZ(), 8, 0.3, 0.4, 0.3, 0.05);
            level.playSound(null, sp.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 0.5f, 1.8f);
        }
        return true;
    }

}
