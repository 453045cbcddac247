package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Erasure</b> — while the holder keeps the erase toggle on and looks at a target,
 * a powered player's powers are suppressed; other living things are weakened and
 * slowed instead.
 *
 * <p>Holding the beam drains the blink meter; when it runs dry the toggle switches
 * off. The meter recovers while the beam is down.
 */
public final class Erasure {
    private Erasure() {
    }

    /** Display colour. */
    public static final int COLOR = 0xFFD64541;
    public static final int SLOT_ERASE = 0;

    private static final double RANGE = 26.0;
    private static final float DRAIN_PER_TICK = 0.00625f;
    /**
     * From empty, recovery refills the meter in 100 ticks; draining at 0.00625 empties a full
     * meter in 160 ticks.
     */
    private static final float RECOVER_PER_TICK = 0.01f;

    /** How long one glance of the beam keeps a superpowered head suppressed. */
    private static final int HOLD_TICKS = 12;

    /** Whether suppression currently stands over this powered player. */
    public static boolean erased(PowerData data) {
        return data.getErasedTicks() > 0;
    }

    /**
     * Erasure's own held loop (ServerTick): a held toggle means the beam is up. The
     * beam drains blink and suppresses whatever it looks at; otherwise blink recovers.
     */
    public static void tick(ServerPlayer player, PowerData data) {
        // The beam counts as down when the toggle is off or blink is already empty. Blink only
        // recovers while it is below 1, and a sync goes out every 10 ticks meanwhile.
        if (!data.toggleFor(Power.ERASURE.id(), 0) || data.getBlink() <= 0f) {
            if (data.getBlink() < 1f) {
                data.setBlink(data.getBlink() + RECOVER_PER_TICK);
                if (player.tickCount % 10 == 0) {
                    PowerManager.sync(player);
                }
            }
            return;
        }
        data.setBlink(data.getBlink() - DRAIN_PER_TICK);
        // Running dry turns the toggle off and syncs at once, and this tick suppresses nothing.
        if (data.getBlink() <= 0f) {
            data.setToggle(0, false);
            player.displayClientMessage(Component.translatable("power.galriria.erasure.blink"), true);
            PowerManager.sync(player);
            return;
        }
        // While the beam is up, sync every 5 ticks so the meter stays current without a packet
        // each tick.
        if (player.tickCount % 5 == 0) {
            PowerManager.sync(player);
        }
        LivingEntity target = lookingAt(player);
        if (target == null) {
            return;
        }
        suppress(player, target);
    }

    /** Nearest living thing on the beam, or {@code null}. */
    private static LivingEntity lookingAt(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
        // Shorten the ray at the first solid block, so the beam cannot reach anything through a
        // wall.
        BlockHitResult blocked = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blocked.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            end = blocked.getLocation();
        }
        // The search box is inflated by 1 so it covers entities whose hitboxes only graze the ray.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e != player && e.isPickable() && e.isAlive());
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /** The beam's effect on one head: suppression for players, weakness and slowness otherwise. */
    private static void suppress(ServerPlayer starer, LivingEntity target) {
        net.minecraft.server.level.ServerLevel level = starer.serverLevel();
        // A player on the beam is refreshed every tick. Other targets are only hit every 20 ticks,
        // but with 40-tick effects, so the effects never lapse while the beam holds.
        if (target instanceof ServerPlayer victim) {
            PowerData vd = victim.getData(GalririaAttachments.POWER.get());
            // Read this before the timer is reset, so the sound plays only when suppression begins
            // and not on every tick it is refreshed.
            boolean fresh = vd.getErasedTicks() <= 0;
            // The timer is set rather than added to, so suppression ends 12 ticks after the beam
            // leaves.
            vd.setErasedTicks(HOLD_TICKS);
            if (fresh) {
                level.playSound(null, victim.blockPosition(),
                        SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 1.6f);
            }
        } else if (starer.tickCount % 20 == 0) {
            // Non-player targets get weakness and slowness instead.
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false, true));
        }
        if (starer.tickCount % 3 == 0) {
            // Unpack the RGB channels of COLOR for the dust particle. The alpha byte is ignored,
            // and red comes out as 0xD6/255, about 0.84.
            org.joml.Vector3f rgb = new org.joml.Vector3f(
                    ((COLOR >> 16) & 0xFF) / 255f, ((COLOR >> 8) & 0xFF) / 255f, (COLOR & 0xFF) / 255f);
            level.sendParticles(new DustParticleOptions(rgb, 1.0f),
                    target.getX(), target.getEyeY(), target.getZ(), 4, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /**
     * Victim-side bookkeeping (ServerTick): age the timer, and when suppression
     * switches on or off, reapply attributes, sync and notify the player.
     */
    public static void tickVictim(ServerPlayer player, PowerData data) {
        int left = data.getErasedTicks();
        if (left > 0) {
            data.setErasedTicks(left - 1);
        }
        // The timer is aged before the comparison, so the release is handled on the same tick the
        // timer reaches zero.
        boolean now = data.getErasedTicks() > 0;
        // isErasedApplied holds the last state acted on. Attributes, sync and messages run only
        // when the state flips, not every tick.
        if (now == data.isErasedApplied()) {
            return;
        }
        data.setErasedApplied(now);
        PowerAttributes.apply(player);
        PowerManager.sync(player);
        PowerManager.broadcastForm(player);
        player.displayClientMessage(
                Component.translatable(now ? "power.galriria.erasure.erased" : "power.galriria.erasure.restored"), true);
    }

    /** Whether suppression stands over this player. */
    public static boolean suppressed(Player player) {
        return erased(player.getData(GalririaAttachments.POWER.get()));
    }
}
