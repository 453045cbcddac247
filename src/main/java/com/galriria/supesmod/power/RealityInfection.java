package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * A three-day affliction. While it lasts the body is periodically
 * clamped to a fraction of its health, weakened and starved, and
 * shedding red motes; when it runs out it crystallises into a reality
 * stone handed to the player.
 */
public final class RealityInfection {
    private RealityInfection() {}

    /** Three in-game days. */
    public static final int DURATION = 72_000;

    /** Ticks between health clamps. */
    private static final int STRIKE_INTERVAL = 60;
    /** Each clamp sets health to this fraction of the maximum. */
    private static final float FLOOR = 0.12f;

    /**
     * This maps each afflicted player to their ticks left. It is held only here, and `forget`
     * empties it.
     */
    private static final Map<UUID, Integer> AFFLICTED = new HashMap<>();
    /** Deep crimson for the particles. */
    private static final Vector3f RED =
            new Vector3f(0.72f, 0.05f, 0.12f);

    public static boolean afflicted(ServerPlayer player) {
        return AFFLICTED.containsKey(player.getUUID());
    }

    public static int remaining(ServerPlayer player) {
        return AFFLICTED.getOrDefault(player.getUUID(), 0);
    }

    /** Starts the infection at its full duration. */
    public static void infect(ServerPlayer player) {
        // Infecting an already afflicted player restarts the full three days.
        AFFLICTED.put(player.getUUID(), DURATION);
        player.displayClientMessage(
                Component.translatable("power.galriria.aether.taken"), false);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.7f, 1.6f);
    }

    /** Dying does not shed the infection; it restarts its clock. */
    public static void onDeath(ServerPlayer player) {
        // Death only restarts an existing infection and never starts one.
        if (AFFLICTED.containsKey(player.getUUID())) {
            AFFLICTED.put(player.getUUID(), DURATION);
            player.displayClientMessage(
                    Component.translatable("power.galriria.aether.reset"), false);
        }
    }

    /** Advances every online afflicted player by one tick. */
    public static void tick(MinecraftServer server) {
        if (AFFLICTED.isEmpty()) return;
        // The loop walks a copy of the keys because `crystallise` removes entries mid-loop.
        // Walking the live key set would throw `ConcurrentModificationException`.
        for (UUID id : new ArrayList<>(AFFLICTED.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) continue; // offline players keep their count

            int left = AFFLICTED.get(id) - 1;
            // The last tick crystallises instead of afflicting, so a count of zero is never
            // stored.
            if (left <= 0) {
                crystallise(player);
                continue;
            }
            AFFLICTED.put(id, left);
            afflict(player, left);
        }
    }

    private static void afflict(ServerPlayer player, int left) {
        ServerLevel level = player.serverLevel();

        // On the beat, clamp health to the floor; the zero-damage hurt
        // plays the flinch.
        if (player.tickCount % STRIKE_INTERVAL == 0) {
            // The floor is never below 1. With a maximum of 20 it is 2.4; with a maximum of 5 it
            // is 1.
            float floor = Math.max(1.0f, player.getMaxHealth() * FLOOR);
            // The clamp only ever lowers health and never heals.
            if (player.getHealth() > floor) {
                player.setHealth(floor);
                player.hurt(level.damageSources().magic(), 0);
                level.playSound(null, player.blockPosition(),
                        SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 0.8f, 0.6f);
            }
        }

        // kept held for the whole of it: strength gone, hunger constant
        if (player.tickCount % 20 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    40, 0, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.HUNGER,
                    40, 1, false, false, true));
        }

        // red motes boiling off him
        if (player.tickCount % 3 == 0) {
            level.sendParticles(new DustParticleOptions(RED, 1.4f),
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    3, 0.35, 0.6, 0.35, 0f);
        }

        // a warning each day, in the action bar
        if (left % 24_000 == 0) {
            player.displayClientMessage(Component.translatable(
                    "power.galriria.aether.days_left", left / 24_000), true);
        }
    }

    private static void crystallise(ServerPlayer player) {
        AFFLICTED.remove(player.getUUID());
        ItemStack stone = new ItemStack(GalririaItems.REALITY_STONE.get());
        // If the inventory is full, the stone drops at the player instead.
        if (!player.getInventory().add(stone)) {
            player.drop(stone, false);
        }
        player.setHealth(player.getMaxHealth());
        player.displayClientMessage(
                Component.translatable("power.galriria.aether.crystallised"), false);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 0.7f);
    }

    public static void forget() {
        AFFLICTED.clear();
    }
}
