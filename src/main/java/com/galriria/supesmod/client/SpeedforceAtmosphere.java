package com.galriria.supesmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Ambient particles for the two speedforce dimensions: blue dust in the speedforce,
 * red dust in the negative speedforce, plus a few electric sparks.
 */
public final class SpeedforceAtmosphere {

    /** The speedforce dimension. */
    private static final ResourceKey<Level> GOLD = realm("speedforce");
    /** The negative speedforce dimension. */
    private static final ResourceKey<Level> RED = realm("negative_speedforce");

    private static ResourceKey<Level> realm(String path) {
        return ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("galriria", path));
    }

    /**
     * Dust particles spawned per tick, and the width in blocks of the square around
     * the player they spawn in.
     */
    private static final int DENSITY = 26;
    /**
     * Dust lands within 11 blocks either side of the player on x and z.
     */
    private static final double SPREAD = 22.0;
    // Dust colours: a base and a brighter variant for each realm.
    private static final Vector3f BLUE = new Vector3f(0.35F, 0.62F, 1.0F);
    private static final Vector3f PALE = new Vector3f(0.75F, 0.9F, 1.0F);
    private static final Vector3f CRIMSON = new Vector3f(0.95F, 0.16F, 0.16F);
    private static final Vector3f EMBER = new Vector3f(1.0F, 0.55F, 0.45F);

    private SpeedforceAtmosphere() {}

    /** Whether this level is one of the two speedforce dimensions. */
    public static boolean inside(Level level) {
        ResourceKey<Level> key = level.dimension();
        return GOLD.equals(key) || RED.equals(key);
    }

    /** Spawns drifting dust and a few sparks around the player while in either dimension. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !inside(mc.level)) return;

        boolean negative = RED.equals(mc.level.dimension());
        // Uses the client level's own random source.
        RandomSource rng = mc.level.random;
        for (int i = 0; i < DENSITY; i++) {
            double x = mc.player.getX() + (rng.nextDouble() - 0.5) * SPREAD;
            // Dust spawns from 2 blocks below to 12 blocks above the player's feet.
            double y = mc.player.getY() + rng.nextDouble() * 14 - 2;
            double z = mc.player.getZ() + (rng.nextDouble() - 0.5) * SPREAD;
            // One in five particles is a brighter one.
            boolean core = rng.nextInt(5) == 0;
            Vector3f colour = negative ? (core ? EMBER : CRIMSON) : (core ? PALE : BLUE);
            // The brighter particles are also smaller.
            mc.level.addParticle(new DustParticleOptions(colour, core ? 1.1F : 1.9F),
                    x, y, z, 0, 0, 0);
        }

        // A few electric sparks at a fixed height, drifting slowly upward.
        for (int i = 0; i < 6; i++) {
            double x = mc.player.getX() + (rng.nextDouble() - 0.5) * SPREAD;
            double z = mc.player.getZ() + (rng.nextDouble() - 0.5) * SPREAD;
            mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    x, 1.05, z, 0, 0.02, 0);
        }
    }
}
