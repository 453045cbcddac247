/*
 * Spawns client-side ambient particles on each client tick while the local player is in the VORMIR
 * dimension. Each tick adds fourteen orange dust motes scattered around the player and drifting
 * slowly upward, plus a small rising flame on about half of ticks. Nothing is kept between ticks.
 * onClientTick is an instance method, so the event bus needs an instance of this class registered
 * before it runs.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.SpaceTravel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/** Vormir's ambience: drifting embers and the odd small flame around the player. */
public final class VormirAtmosphere {

    private static final Vector3f EMBER = new Vector3f(0.94f, 0.44f, 0.11f);
    private static final Vector3f EMBER_DIM = new Vector3f(0.62f, 0.24f, 0.06f);
    /**
     * Half-width in blocks of the horizontal box the embers fill; vertically it scales the band
     * above and below the player.
     */
    private static final double SPREAD = 26;
    private static final int PER_TICK = 14;

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // With no player or level there is no world to decorate; while paused, no particles are
        // spawned.
        if (player == null || level == null || mc.isPaused()) return;
        if (!level.dimension().equals(SpaceTravel.VORMIR)) return;

        for (int i = 0; i < PER_TICK; i++) {
            // x and z span ±26 blocks around the player, a 52-block-wide square.
            double x = player.getX() + (level.random.nextDouble() - 0.5) * SPREAD * 2;
            // The offset runs from -0.2*26 to 0.8*26, so embers land between 5.2 blocks below and
            // 20.8 blocks above the player.
            double y = player.getY() + (level.random.nextDouble() - 0.2) * SPREAD;
            double z = player.getZ() + (level.random.nextDouble() - 0.5) * SPREAD * 2;
            // About 35% of embers are bright and larger at size 1.1; the rest are dim and smaller
            // at 0.7.
            boolean fresh = level.random.nextFloat() < 0.35f;
            level.addParticle(
                    new DustParticleOptions(fresh ? EMBER : EMBER_DIM, fresh ? 1.1f : 0.7f),
                    x, y, z,
                    (level.random.nextDouble() - 0.5) * 0.02,
                    0.01 + level.random.nextDouble() * 0.02,
                    (level.random.nextDouble() - 0.5) * 0.02);
        }
        // The flame sits within ±13 blocks horizontally and 0 to 10 blocks above the player,
        // rising at 0.012 per tick.
        if (level.random.nextFloat() < 0.5f) {
            level.addParticle(ParticleTypes.SMALL_FLAME,
                    player.getX() + (level.random.nextDouble() - 0.5) * SPREAD,
                    player.getY() + level.random.nextDouble() * 10,
                    player.getZ() + (level.random.nextDouble() - 0.5) * SPREAD,
                    0, 0.012, 0);
        }
    }
}
