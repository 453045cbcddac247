/*
 * Releases a cosmic storm from a player's action. Particles and a sound mark the area, then each
 * player in the level within RADIUS of the center whose PowerManager.get result is empty is
 * granted a power from the COSMIC_STORM category. The pool is shuffled once with a seed taken from
 * the level's random, and eligible players take pool entries in turn, so powers repeat only when
 * there are more eligible players than pool entries. If nobody qualifies, only the source is told
 * and nothing is granted.
 */
package com.galriria.supesmod.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Releases a cosmic storm: every player without a power within {@link #RADIUS} of the center
 * gets a power from the cosmic storm category, shuffled so they differ where possible.
 */
public final class CosmicStorm {

    /**
     * Checked with closerThan on full positions, so the reach is a sphere around the center rather
     * than a column.
     */
    public static final double RADIUS = 32.0;

    private CosmicStorm() {}

    public static void activate(ServerLevel level, Vec3 center, ServerPlayer source) {
        spawnParticles(level, center);
        // The sound plays at the source's position, which need not be the storm center.
        level.playSound(null, source.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.0F, 1.4F);

        List<ServerPlayer> eligible = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.position().closerThan(center, RADIUS) && PowerManager.get(p).isEmpty())
                eligible.add(p);
        }
        if (eligible.isEmpty()) {
            source.displayClientMessage(
                    Component.translatable("item.galriria.bottle_of_cosmic_energy.no_targets"), true);
            return;
        }
        List<Power> pool = new ArrayList<>(Power.byCategory(PowerCategory.COSMIC_STORM));
        Collections.shuffle(pool, new Random(level.getRandom().nextLong()));
        for (int i = 0; i < eligible.size(); i++) {
            ServerPlayer p = eligible.get(i);
            // Wraps round: with five eligible players and a pool of four, the fifth gets the first
            // shuffled entry again.
            Power power = pool.get(i % pool.size());
            PowerManager.grant(p, power);
            p.displayClientMessage(Component.translatable(
                    "item.galriria.bottle_of_cosmic_energy.granted", Component.translatable(power.nameKey())), true);
        }
    }

    private static void spawnParticles(ServerLevel level, Vec3 center) {
        RandomSource random = level.getRandom();
        for (int i = 0; i < 400; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // A uniform distance crowds particles toward the center; heights run from 6 below to
            // 18 above it.
            double dist = random.nextDouble() * RADIUS;
            double x = center.x + Math.cos(angle) * dist;
            double z = center.z + Math.sin(angle) * dist;
            double y = center.y + (random.nextDouble() * 24.0 - 6.0);
            // Alternating by index gives 200 of each particle type.
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 1, 0, 0, 0, 0);
            } else {
                level.sendParticles(ParticleTypes.FIREWORK, x, y, z, 1, 0, 0, 0, 0);
            }
        }
    }
}
