/*
 * Puts every other living entity near the player into an ink cloud: each one within the radius
 * around a point one block above the player's feet gets Blindness and Slowness II, and mobs drop
 * their target. The particles are then sent separately: a large spherical cloud when the player
 * sneaks while Gearshift.boosted is true for their power data, otherwise a smaller disc-shaped
 * billow. burst returns true on both paths.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaParticles;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ink cloud: every living entity in the burst gets Blindness and Slowness II for 8 seconds, and
 * mobs lose their target.
 */
public final class Smokescreen {

    private Smokescreen() {}

    public static final int COLOR = 0xFFC6ACE8;
    private static final float BURST_RADIUS = 9F;

    public static boolean burst(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 centre = player.position().add(0, 1.0, 0);
        // Sneaking while Gearshift-boosted spreads a much larger cloud.
        boolean outage = player.isShiftKeyDown()
                && Gearshift.boosted(player.getData(GalririaAttachments.POWER.get()));
        // The boosted cloud reaches 25 blocks, and the normal cloud reaches BURST_RADIUS, which is
        // 9.
        float radius = outage ? 25F : BURST_RADIUS;
        // The query box is a cube that extends radius in each direction, so its corners stick out
        // past the sphere. The distance check below trims them.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(radius),
                other -> other != player && other.isAlive())) {
            // For example, with radius 9, an entity offset by (9, 9, 0) from centre is inside the
            // box but about 12.7 blocks away, so it is skipped.
            if (entity.position().distanceTo(centre) > radius) continue;
            // 160 ticks is 8 seconds at 20 ticks per second. Amplifier 0 is Blindness I, and the
            // flags are not ambient, particles visible and icon shown.
            entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 160, 0,
                    false, true, true));
            // Amplifier 1 is Slowness II.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 1,
                    false, true, true));
            if (entity instanceof Mob mob) mob.setTarget(null);
        }
        if (outage) {
            outage(level, centre, radius);
            player.displayClientMessage(Component.translatable("power.galriria.smokescreen.outage"), true);
            level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.PLAYERS, 3F, 0.5F);
            level.playSound(null, player.blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                    SoundSource.PLAYERS, 2F, 0.4F);
            return true;
        }
        billow(level, centre);
        level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS, 1.2F, 0.8F);
        return true;
    }

    /** Fills a sphere of the given radius with slowly spreading ink. */
    private static void outage(ServerLevel level, Vec3 centre, float radius) {
        // Each of the 2600 points takes a uniform direction on the sphere (u and angle a, with s =
        // sqrt(1 - u²)) and a cube-rooted random radius, so points fill the volume evenly instead
        // of bunching at the centre. The height is squashed to 0.8.
        for (int i = 0; i < 2600; i++) {
            double u = level.random.nextDouble() * 2 - 1;
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = Math.cbrt(level.random.nextDouble()) * radius;
            double s = Math.sqrt(1 - u * u);
            double x = Math.cos(a) * s, y = u, z = Math.sin(a) * s;
            // With count 0, sendParticles uses the offset arguments as the velocity. The outward
            // speed falls from 0.05 at the centre to 0 at the rim, so a point at half the radius
            // moves at 0.025.
            double out = 0.05 * (1 - r / radius);
            level.sendParticles(GalririaParticles.SMOKESCREEN.get(),
                    centre.x + x * r, centre.y + y * r * 0.8, centre.z + z * r,
                    0, x * out, y * out + 0.01, z * out, 1.0);
        }
    }

    private static void billow(ServerLevel level, Vec3 centre) {
        // The 340 points use a square-rooted radius, which spreads them evenly over a disc of
        // BURST_RADIUS. Their heights fall between 1.2 below and 2.2 above centre. They drift
        // outward at up to 0.035 and rise at 0.02 to 0.05.
        for (int i = 0; i < 340; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(level.random.nextDouble()) * BURST_RADIUS;
            double x = centre.x + Math.cos(a) * r;
            double y = centre.y + level.random.nextDouble() * 3.4 - 1.2;
            double z = centre.z + Math.sin(a) * r;
            double out = 0.035 * (1 - r / BURST_RADIUS);
            level.sendParticles(GalririaParticles.SMOKESCREEN.get(), x, y, z,
                    0, Math.cos(a) * out, 0.02 + level.random.nextDouble() * 0.03, Math.sin(a) * out, 1.0);
        }
    }
}
