package com.galriria.supesmod.power;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A Lantern's bubble: an entity held in front of the player, kept within a tether, able to breathe, and
 * paid for from the gripping hand's energy each tick.
 */
public final class LanternBubble {

    /** How far the captive may drift from the held point before it is pulled back. */
    public static final double TETHER = 5.0;
    /** The bubble's radius. */
    public static final double RADIUS = 1.25;
    /** Energy spent per tick while holding. */
    private static final float DRAIN = 0.00085f;

    /**
     * Static helpers only; never instantiated.
     */
    private LanternBubble() {}

    /**
     * Player id to captive id, so one captive per player. A concurrent map, so lookups from other
     * threads do not fail mid-update.
     */
    private static final java.util.Map<UUID, UUID> HELD = new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether this player is holding something in a bubble. */
    public static boolean holding(ServerPlayer player) {
        return HELD.containsKey(player.getUUID());
    }

    /** The entity held in the bubble, or {@code null} once it has gone. */
    public static net.minecraft.world.entity.Entity inside(ServerPlayer player) {
        UUID id = HELD.get(player.getUUID());
        // Null when no entity with that id is loaded in the player's level.
        return id == null ? null : ((ServerLevel) player.level()).getEntity(id);
    }

    /** Puts the target in a bubble held by the player. */
    public static void take(ServerPlayer player, net.minecraft.world.entity.Entity target, int rgb) {
        HELD.put(player.getUUID(), target.getUUID());
        // Tell watching clients to draw the bubble.
        com.galriria.supesmod.network.GalririaNetwork.broadcastBubble(player, target.getId(), rgb, true);
        player.level().playSound(null, target.blockPosition(), net.minecraft.sounds.SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 0.7f);
    }

    /** Lets the held entity go. */
    public static void release(ServerPlayer player) {
        // Removed first, so a second release does nothing.
        UUID id = HELD.remove(player.getUUID());
        if (id == null) return;
        // The bubble's water breathing ends with it.
        net.minecraft.world.entity.Entity held = ((ServerLevel) player.level()).getEntity(id);
        if (held instanceof net.minecraft.world.entity.LivingEntity lp) {
            lp.removeEffect(net.minecraft.world.effect.MobEffects.WATER_BREATHING);
        }
        // Sends -1 when the captive is gone, so clients still drop the bubble.
        com.galriria.supesmod.network.GalririaNetwork.broadcastBubble(player, held == null ? -1 : held.getId(), 0, false);
        player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    /**
     * Keeps the held entity within the tether and spends energy, or releases it when it is gone, in another
     * level, the player lost the Lantern power or the gripping hand is out of energy.
     */
    public static void tick(ServerPlayer player, PowerData data) {
        if (!holding(player)) return;
        net.minecraft.world.entity.Entity held = inside(player);
        // The grip hand flag picks which hand's energy pays and must be above zero.
        if (held == null || !held.isAlive() || held.level() != player.level()
                || data.getPower().orElse(null) != Power.LANTERN
                || data.getLanternEnergy(player.getData(com.galriria.supesmod.registry.GalririaAttachments.GRIP_HAND.get())) <= 0f) {
            release(player);
            return;
        }
        // The held point lies 3 blocks along the look direction from the eyes.
        net.minecraft.world.phys.Vec3 want = player.getEyePosition().add(player.getLookAngle().scale(3.0));
        // Measured from the captive's middle, not its feet.
        net.minecraft.world.phys.Vec3 at = held.position().add(0, held.getBbHeight() * 0.5, 0);
        net.minecraft.world.phys.Vec3 toward = want.subtract(at);
        double away = toward.length();
        if (away > TETHER) {
            // The pull grows by 0.35 per block beyond the tether, capped at 0.9. At 6 blocks away
            // the pull is 0.35; at 8 blocks it would be 1.05, capped to 0.9.
            net.minecraft.world.phys.Vec3 pull = toward.normalize().scale(Math.min(0.9, (away - TETHER) * 0.35));
            held.setDeltaMovement(held.getDeltaMovement().scale(0.6).add(pull));
            // Marks the motion change so it is sent to clients.
            held.hurtMarked = true;
        } else {
            // Inside the tether the motion is only damped, so the captive settles.
            held.setDeltaMovement(held.getDeltaMovement().scale(0.55));
            held.hurtMarked = true;
        }
        // A held body takes no fall damage.
        held.fallDistance = 0f;
        // The captive can breathe inside the bubble.
        if (held instanceof net.minecraft.world.entity.LivingEntity lp) {
            // 40 ticks renewed every tick keeps breathing on while held. It lapses within two
            // seconds once ticks stop. The effect is ambient and shows no particles.
            lp.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WATER_BREATHING, 40, 0, true, false));
            lp.setAirSupply(lp.getMaxAirSupply());
        }
        // At 0.00085 per tick, a full 1.0 lasts about 1,176 ticks, near 59 seconds at 20 ticks a
        // second.
        data.spendLantern(player.getData(com.galriria.supesmod.registry.GalririaAttachments.GRIP_HAND.get()), DRAIN);
    }

    /** Releases whatever the player holds. */
    public static void clear(ServerPlayer player) {
        release(player);
    }

    /** Whether this player is holding exactly this entity. */
    public static boolean isHeldBy(ServerPlayer player, net.minecraft.world.entity.Entity target) {
        UUID id = HELD.get(player.getUUID());
        return id != null && id.equals(target.getUUID());
    }
}
