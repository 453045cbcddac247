/*
 * Server-side Ghost Rider abilities, as static helpers: forging held iron tools into hellfire
 * tools, a close-range stare that burns and pins a target, summoning and tracking one bound steed,
 * and drawing a flame-breath particle cone. The stare writes a countdown to the PENANCE_TICKS
 * attachment on both caster and target. tickPenance then decrements it and holds the entity still
 * on each call until it reaches zero. The steed's entity id is kept in the HELL_STEED_ID
 * attachment, with -1 meaning no steed. Every method casts the player's level to ServerLevel, so
 * callers must pass a player in a server level.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.HellSteed;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaEntities;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * GHOST RIDER — summon a flaming mount, rain hellfire on the unworthy.
 */
public final class GhostRider {

    /**
     * Lock length written to caster and target; tickPenance removes one per call, so the lock
     * lasts 60 calls.
     */
    public static final int PENANCE_LOCK_TICKS = 60;
    /**
     * Reach of the stare in blocks; lookTarget accepts targets up to 0.6 beyond it.
     */
    private static final double PENANCE_RANGE = 2.0;

    private GhostRider() {}

    // ---- HELLFIRE FORGE: iron tool into hellfire tool -------------------------------------

    /** Iron tools and the hellfire tools they are forged into. */
    private static Map<Item, Item> forgeTable() {
        // The map is rebuilt on every lookup. Only the five iron tools are keys, so any other held
        // item, including an empty hand, maps to null.
        Map<Item, Item> m = new HashMap<>();
        m.put(Items.IRON_SWORD, GalririaItems.HELLFIRE_SWORD.get());
        m.put(Items.IRON_PICKAXE, GalririaItems.HELLFIRE_PICKAXE.get());
        m.put(Items.IRON_AXE, GalririaItems.HELLFIRE_AXE.get());
        m.put(Items.IRON_SHOVEL, GalririaItems.HELLFIRE_SHOVEL.get());
        m.put(Items.IRON_HOE, GalririaItems.HELLFIRE_HOE.get());
        return m;
    }

    /** Forge the iron in your hand into hellfire gear. Damage wear is carried over to the new tool. */
    public static boolean hellfireForge(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        Item result = forgeTable().get(held.getItem());
        if (result == null) {
            player.displayClientMessage(
                    Component.translatable("message.galriria.hellfire_forge_invalid"), true);
            return false;
        }
        ItemStack forged = new ItemStack(result);
        if (held.isDamageableItem() && forged.isDamageableItem()) {
            // Wear carries over but is capped at max minus one, so the new tool never arrives
            // broken. For example, held damage 240 against a forged maximum of 200 gives 199.
            forged.setDamageValue(Math.min(forged.getMaxDamage() - 1, held.getDamageValue()));
        }
        // The iron tool is consumed before the result is handed out. When the inventory cannot
        // take the result, it is dropped at the player instead.
        held.shrink(1);
        if (!player.getInventory().add(forged)) {
            player.drop(forged, false);
        }

        ServerLevel level = (ServerLevel) player.level();
        Vec3 at = player.position().add(0, 1.0, 0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 40, 0.4, 0.5, 0.4, 0.05);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, 8, 0.3, 0.4, 0.3, 0.0);
        level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0f, 0.7f);
        level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.6f, 1.4f);
        return true;
    }

    // ---- PENANCE STARE: crisp the unworthy in your gaze -----------------------------------

    public static boolean penanceStare(ServerPlayer player) {
        LivingEntity target = lookTarget(player);
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.galriria.penance_no_target"), true);
            return false;
        }

        // Base damage. Non-player targets take it unscaled; only players are scaled by their
        // karma.
        float damage = 30.0f;

        // Hellfire reads intent: the wicked burn hard, the good burn less, the pure barely at all.
        if (target instanceof Player victim) {
            int karma = victim.getData(GalririaAttachments.KARMA.get());
            float scale;
            if (karma >= 0) {
                // Karma 40 gives a scale of 0.6, so 18 damage. Any karma of 65 or more hits the
                // 0.35 floor, so 10.5 damage.
                scale = Math.max(0.35f, 1.0f - karma / 100.0f); // neutral burns fully, pure barely at all
            } else {
                // Karma -30 gives a scale of 1.6, so 48 damage. Karma -75 or lower hits the 2.5
                // cap, so 75 damage.
                scale = Math.min(2.5f, 1.0f + Math.abs(karma) / 50.0f); // the wicked burn hard
            }
            damage *= scale;
        }

        // The caster is locked along with the target, so both stay pinned while tickPenance counts
        // down.
        player.setData(GalririaAttachments.PENANCE_TICKS.get(), PENANCE_LOCK_TICKS);
        target.setData(GalririaAttachments.PENANCE_TICKS.get(), PENANCE_LOCK_TICKS);
        target.igniteForSeconds(6.0f);
        // The player is passed as both the direct and the causing entity of the magic damage.
        target.hurt(player.damageSources().indirectMagic(player, player), damage);
        // Blindness for 100 ticks at amplifier 0, with the ambient, particle and icon flags all
        // false.
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0, false, false, false));

        ServerLevel level = (ServerLevel) player.level();
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 60, 0.4, 0.7, 0.4, 0.03);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 40, 0.35, 0.6, 0.35, 0.02);
        level.playSound(null, player.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.0f, 0.5f);
        level.playSound(null, player.blockPosition(), SoundEvents.BLAZE_DEATH, SoundSource.PLAYERS, 0.8f, 0.6f);
        return true;
    }

    /** Finds the closest living entity in front of the player, within reach of the stare. */
    private static LivingEntity lookTarget(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(PENANCE_RANGE));
        // A coarse box from the eyes to the end of the reach, grown by 0.6 on every side. It only
        // gathers candidates; the loop below does the precise filtering.
        AABB box = new AABB(eye, end).inflate(0.6);

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive())) {
            // Distance and direction are measured to the middle of the entity's height, not to its
            // feet.
            Vec3 toTarget = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            double dist = toTarget.length();
            // A candidate must be within 2.6 blocks and inside a cone where the cosine to the look
            // vector is at least 0.6, about 53 degrees. Among those, the nearest wins.
            if (dist <= PENANCE_RANGE + 0.6 && toTarget.normalize().dot(look) >= 0.6 && dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        // Null when nothing qualifies; penanceStare then reports no target.
        return best;
    }

    /** @return true while the entity is still locked in place. */
    public static boolean tickPenance(LivingEntity entity) {
        int left = entity.getData(GalririaAttachments.PENANCE_TICKS.get());
        // Zero or less means not locked. The method returns early, so the attachment is not
        // written again.
        if (left <= 0) {
            return false;
        }
        entity.setData(GalririaAttachments.PENANCE_TICKS.get(), left - 1);
        // Horizontal motion is zeroed and vertical motion is cut to 20%, so a locked entity still
        // settles toward the ground.
        entity.setDeltaMovement(0, entity.getDeltaMovement().y * 0.2, 0);
        // Marks the velocity change to be sent to clients.
        entity.hurtMarked = true;
        if (entity instanceof ServerPlayer sp) {
            // A player's own client drives its movement, so the frozen velocity is also sent to
            // that player directly.
            sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
        }
        return true;
    }

    // ---- Hell steed -----------------------------------------------------------------------

    public static void summonSteed(ServerPlayer player) {
        // Removing the old steed first and resetting the stored id to -1 keeps one tracked steed
        // per player.
        dismissSteed(player); // at most one steed per rider

        ServerLevel level = (ServerLevel) player.level();
        HellSteed steed = GalririaEntities.HELL_STEED.get().create(level);
        // When creation fails, nothing spawns and the stored id stays -1 from the dismiss above.
        if (steed == null) {
            return;
        }
        Vec3 look = player.getLookAngle();
        // Rotating the look direction's x and z makes a flat sideways vector, placing the steed
        // 1.4 blocks beside the player.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize().scale(1.4);
        steed.moveTo(player.getX() + side.x, player.getY(), player.getZ() + side.z, player.getYRot(), 0);
        steed.bindTo(player);
        level.addFreshEntity(steed);
        // Stores the numeric entity id, which dismissSteed and tickSteed resolve later in the
        // player's current level.
        player.setData(GalririaAttachments.HELL_STEED_ID.get(), steed.getId());

        level.sendParticles(ParticleTypes.FLAME, steed.getX(), steed.getY() + 0.8, steed.getZ(),
                50, 0.6, 0.8, 0.6, 0.05);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, steed.getX(), steed.getY() + 0.8, steed.getZ(),
                20, 0.5, 0.7, 0.5, 0.03);
        level.playSound(null, steed.blockPosition(), SoundEvents.HORSE_AMBIENT, SoundSource.NEUTRAL, 0.9f, 0.5f);
        level.playSound(null, steed.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 1.0f, 0.6f);
    }

    public static void dismissSteed(ServerPlayer player) {
        // -1 is the no-steed sentinel written by this method and by tickSteed.
        int id = player.getData(GalririaAttachments.HELL_STEED_ID.get());
        if (id < 0) {
            return;
        }
        // When the id no longer resolves to a HellSteed, nothing is dismissed, but the id is still
        // cleared below.
        Entity e = ((ServerLevel) player.level()).getEntity(id);
        if (e instanceof HellSteed steed) {
            steed.dismiss();
        }
        player.setData(GalririaAttachments.HELL_STEED_ID.get(), -1);
    }

    /** If the steed vanished by any means, drop the toggle with it. */
    public static void tickSteed(ServerPlayer player, PowerData data, int steedSlot) {
        String rider = Power.GHOST_RIDER.id();
        // Only checked while the steed toggle is on, so an idle toggle costs nothing per tick.
        if (!data.toggleFor(rider, steedSlot)) {
            return;
        }
        int id = player.getData(GalririaAttachments.HELL_STEED_ID.get());
        Entity e = id < 0 ? null : ((ServerLevel) player.level()).getEntity(id);
        // A missing or dead steed switches the toggle off and clears the id, keeping the toggle
        // and the attachment in agreement.
        if (e == null || !e.isAlive()) {
            data.setToggleFor(rider, steedSlot, false);
            player.setData(GalririaAttachments.HELL_STEED_ID.get(), -1);
        }
    }

    // ---- Flame Breath: particle trail -----------------------------------------------------

    /**
     * Sustained flame wedge: erupts just below the eyes, runs down the crosshair line to
     * the first solid block, and fans wider toward the target — a cone of fire, not a thin ray.
     */
    public static void flameBreathParticles(ServerPlayer player, BeamType beam) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(beam.range()));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The flame stops at the first collidable block; fluids are ignored. With no hit, it runs
        // to full beam range.
        Vec3 stop = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;

        // Emit just below the eyes: a flamethrower mouth, not a parted-lips streamer.
        Vec3 origin = eye.add(look.scale(0.18)).add(0, -0.12, 0);
        // One step every 0.55 blocks, with at least one. For example, 11 blocks gives 20 steps.
        int steps = Math.max(1, (int) (origin.distanceTo(stop) / 0.55));
        for (int i = 1; i <= steps; i++) {
            Vec3 point = origin.lerp(stop, (double) i / steps);
            // The spread grows from just over 0.06 near the mouth to 0.28 at the stop point.
            double spread = 0.06 + 0.22 * ((double) i / steps); // the cone widens towards the target

            level.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z, 2, spread, spread, spread, 0.01);
            // Small flames are added on every second step.
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.SMALL_FLAME, point.x, point.y, point.z, 1, spread, spread, spread, 0.005);
            }
            // Smoke is added on every fourth step.
            if (i % 4 == 0) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, point.x, point.y, point.z, 1, spread, spread, spread, 0.0);
            }
        }

        // Impact: a kick of lava where the blast touches down.
        level.sendParticles(ParticleTypes.LAVA, stop.x, stop.y, stop.z, 1, 0.1, 0.1, 0.1, 0.0);
    }
}
