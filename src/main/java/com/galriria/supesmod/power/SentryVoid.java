/*
 * Moves living entities between their current dimension and the "galriria:void" dimension, storing
 * where each came from as a string attachment so they can be sent back. banishmentAbility is the
 * entry point: a shift-use moves the invoking player themselves, while a plain use picks the
 * entity in the player's line of sight and either exiles it or, when the player is already in the
 * void, returns it, then sets a cooldown and syncs. exileTo writes the origin before teleporting,
 * returnToOrigin reads and clears it before teleporting back, and isBanished treats a non-empty
 * origin as banished.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Banishment: exiles entities to the "galriria:void" dimension and returns them to where they were taken from. */
public final class SentryVoid {

    private SentryVoid() {
    }

    /**
     * getLevel returns null when this dimension is not loaded on the server, so each caller checks
     * for null before using it.
     */
    public static final ResourceKey<Level> VOID_LEVEL = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("galriria", "void"));

    /**
     * Used both as the look-ray length in blocks and, squared (1024), as the maximum distance
     * passed to the entity hit search.
     */
    private static final double BANISH_RANGE = 32.0;

    public static void banishmentAbility(ServerPlayer player, PowerData data) {
        if (player.isShiftKeyDown()) {
            enterOrLeaveVoid(player);
            return;
        }
        // The shift branch returns before this check, so entering or leaving the void yourself
        // neither waits for nor sets the cooldown.
        int slot = SentryAbilities.cooldownSlot(PowerAbility.BANISHMENT);
        if (data.getCooldown(slot) > 0) {
            return;
        }
        ServerLevel voidLevel = player.server.getLevel(VOID_LEVEL);
        if (voidLevel == null) {
            player.displayClientMessage(Component.translatable("power.galriria.void.unavailable"), true);
            return;
        }
        LivingEntity target = lookedAtEntity(player);
        if (target == null) {
            return;
        }
        // Inside the void the ability undoes banishment instead; a target with no recorded origin
        // gets a message and no cooldown is set.
        if (player.level().dimension() == VOID_LEVEL) {
            if (!returnToOrigin(target)) {
                player.displayClientMessage(Component.translatable("power.galriria.void.not_banished"), true);
                return;
            }
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 0.6F);
            // Returning a target sets a fixed 40-tick cooldown instead of the ability's own
            // cooldownTicks value.
            data.setCooldown(slot, 40);
            PowerManager.sync(player);
            return;
        }
        exileTo(target, voidLevel);
        player.level().playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.8F, 0.6F);
        data.setCooldown(slot, PowerAbility.BANISHMENT.cooldownTicks());
        PowerManager.sync(player);
    }

    /** Shift-use: teleport the invoker into or out of the void themselves. */
    private static void enterOrLeaveVoid(ServerPlayer player) {
        ServerLevel voidLevel = player.server.getLevel(VOID_LEVEL);
        if (voidLevel == null) {
            player.displayClientMessage(Component.translatable("power.galriria.void.unavailable"), true);
            return;
        }
        if (player.level().dimension() == VOID_LEVEL) {
            // returnToOrigin also fails on a malformed origin or an unknown destination dimension,
            // and every failure lands the player at the overworld's shared spawn.
            if (!returnToOrigin(player)) {
                // no recorded origin — fall back to overworld spawn
                ServerLevel overworld = player.server.overworld();
                Vec3 pos = Vec3.atBottomCenterOf(overworld.getSharedSpawnPos());
                player.changeDimension(new DimensionTransition(overworld, pos, Vec3.ZERO,
                        player.getYRot(), player.getXRot(), DimensionTransition.DO_NOTHING));
            }
        } else {
            exileTo(player, voidLevel);
        }
    }

    /** Exiles both the target and the player to the void. */
    public static boolean duel(ServerPlayer player, LivingEntity target) {
        ServerLevel voidLevel = player.server.getLevel(VOID_LEVEL);
        if (voidLevel == null) {
            return false;
        }
        // The target moves first; each entity's origin is taken from its own position, so each
        // later returns to a different place.
        exileTo(target, voidLevel);
        exileTo(player, voidLevel);
        return true;
    }

    private static void exileTo(LivingEntity entity, ServerLevel voidLevel) {
        // The origin must be recorded before changeDimension, because afterwards the entity's
        // level and coordinates are those of the void.
        entity.setData(GalririaAttachments.BANISHED_ORIGIN.get(), originString(entity));
        int bx = entity.getBlockX();
        int bz = entity.getBlockZ();
        // Block coordinates shift right by 4 to give chunk coordinates, e.g. x=-1.5 gives block -2
        // and chunk -1.
        voidLevel.getChunk(bx >> 4, bz >> 4); // load the chunk so the heightmap probe is valid
        // Only the height comes from the void's surface; the exact x and z are kept, and +1 places
        // the entity above the top motion-blocking block.
        double y = voidLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) + 1;
        entity.changeDimension(new DimensionTransition(voidLevel, new Vec3(entity.getX(), y, entity.getZ()),
                Vec3.ZERO, entity.getYRot(), entity.getXRot(), DimensionTransition.DO_NOTHING));
    }

    /** Returns banished entities to where they were taken from. */
    public static boolean returnToOrigin(LivingEntity entity) {
        String origin = entity.getData(GalririaAttachments.BANISHED_ORIGIN.get());
        if (origin.isEmpty() || entity.getServer() == null) {
            return false;
        }
        // The stored form is "dimension;x;y;z", e.g. "minecraft:overworld;10.5;64.0;-3.2" splits
        // into four parts; dimension ids use ':' rather than ';'.
        String[] parts = origin.split(";");
        if (parts.length != 4) {
            return false;
        }
        ServerLevel dest = entity.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(parts[0])));
        if (dest == null) {
            return false;
        }
        // A non-numeric part makes parseDouble throw before the origin is cleared, so the
        // attachment stays set.
        double x = Double.parseDouble(parts[1]);
        double y = Double.parseDouble(parts[2]);
        double z = Double.parseDouble(parts[3]);
        // Clearing before the teleport makes isBanished false afterwards, so a second return call
        // fails instead of teleporting again.
        entity.setData(GalririaAttachments.BANISHED_ORIGIN.get(), "");
        entity.changeDimension(new DimensionTransition(dest, new Vec3(x, y, z), Vec3.ZERO,
                entity.getYRot(), entity.getXRot(), DimensionTransition.DO_NOTHING));
        return true;
    }

    public static boolean isBanished(LivingEntity entity) {
        return !entity.getData(GalririaAttachments.BANISHED_ORIGIN.get()).isEmpty();
    }

    private static String originString(LivingEntity entity) {
        return entity.level().dimension().location() + ";" + entity.getX() + ";"
                + entity.getY() + ";" + entity.getZ();
    }

    private static LivingEntity lookedAtEntity(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(BANISH_RANGE));
        // The box covers the path from the player along the look vector, widened by one block, so
        // that entities near the ray are considered; the search returns the closest living entity
        // other than the player.
        AABB box = player.getBoundingBox().expandTowards(player.getLookAngle().scale(BANISH_RANGE)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity && e != player, BANISH_RANGE * BANISH_RANGE);
        return hit != null && hit.getEntity() instanceof LivingEntity le ? le : null;
    }
}
