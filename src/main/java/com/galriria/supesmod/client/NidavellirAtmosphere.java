package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Nidavellir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * client-side ambient particles around the player in Nidavellir: snow and
 * witch motes always, and once the core is lit, end-rod motes drifting away
 * from the core plus lava motes over the mould.
 */
public final class NidavellirAtmosphere {

    private NidavellirAtmosphere() {}

    /** blocks either side of the player the effects fill. */
    private static final double SPREAD = 26.0;
    /**
     * One generator is shared by every tick call.
     */
    private static final RandomSource RNG = RandomSource.create();

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        if (!Nidavellir.is(mc.level)) {
            return;
        }
        boolean lit = Nidavellir.lit(mc.level);
        Vec3 eye = player.getEyePosition();

        // falling snow
        for (int i = 0; i < 14; i++) {
            // Snow fills ±26 blocks horizontally and ±15.6 vertically, which is 0.6 of the spread.
            double x = eye.x + (RNG.nextDouble() - 0.5) * 2.0 * SPREAD;
            double y = eye.y + (RNG.nextDouble() - 0.5) * 2.0 * SPREAD * 0.6;
            double z = eye.z + (RNG.nextDouble() - 0.5) * 2.0 * SPREAD;
            mc.level.addParticle(ParticleTypes.SNOWFLAKE, x, y, z,
                    (RNG.nextDouble() - 0.5) * 0.02, -0.01 - RNG.nextDouble() * 0.01,
                    (RNG.nextDouble() - 0.5) * 0.02);
        }

        // witch motes drifting slowly upwards
        if (player.tickCount % 2 == 0) {
            for (int i = 0; i < 4; i++) {
                double x = eye.x + (RNG.nextDouble() - 0.5) * 2.0 * SPREAD;
                double y = eye.y + (RNG.nextDouble() - 0.5) * 2.0 * SPREAD * 0.7;
                double z = eye.z + (RNG.nextDouble() - 0.5) * 2.0 * SPREAD;
                mc.level.addParticle(ParticleTypes.WITCH, x, y, z, 0.0, 0.004, 0.0);
            }
        }

        if (!lit) return;

        // end-rod motes around the player
        Vec3 core = new Vec3(0.5, 156.5, 0.5);
        for (int i = 0; i < 10; i++) {
            double x = eye.x + (RNG.nextDouble() - 0.5) * 2.0 * SPREAD;
            double y = eye.y + (RNG.nextDouble() - 0.5) * 2.0 * SPREAD * 0.6;
            double z = eye.z + (RNG.nextDouble() - 0.5) * 2.0 * SPREAD;
            // velocity pointing away from the core
            Vec3 out = new Vec3(x, y, z).subtract(core);
            // Skips a spawn point on the core itself, where the direction would be a zero vector
            // and could not be normalised.
            if (out.lengthSqr() < 1.0e-4) continue;
            out = out.normalize().scale(0.09);
            // The speed is 0.09 per tick, with the vertical part cut to 40 % so motes spread
            // mostly sideways.
            mc.level.addParticle(ParticleTypes.END_ROD, x, y, z, out.x, out.y * 0.4, out.z);
        }

        // lava motes over the mould while the player is within 30 blocks
        if (player.tickCount % 3 == 0
                && player.distanceToSqr(Nidavellir.MOULD.getX(), Nidavellir.MOULD.getY(),
                                        Nidavellir.MOULD.getZ()) < 30 * 30) {
            for (int i = 0; i < 3; i++) {
                // Lava appears within ±3 blocks of the mould's centre, one block above it.
                mc.level.addParticle(ParticleTypes.LAVA,
                        Nidavellir.MOULD.getX() + 0.5 + (RNG.nextDouble() - 0.5) * 6.0,
                        Nidavellir.MOULD.getY() + 1.0,
                        Nidavellir.MOULD.getZ() + 0.5 + (RNG.nextDouble() - 0.5) * 6.0,
                        0.0, 0.05, 0.0);
            }
        }
    }
}
