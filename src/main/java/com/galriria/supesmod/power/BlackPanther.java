package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncKineticS2C;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Black Panther necklace: damage taken is stored as <b>kinetic charge</b>,
 * which can be released as a shockwave that hurts nearby foes and flings them back.
 *
 * <p>The necklace is passive equipment: while worn in the chest slot, the owner
 * is granted the power as an <b>additional</b> power via
 * {@link PowerManager#grantAlongside}, keeping whatever the player already had;
 * taking it off removes only this power.</p>
 *
 * <p>50 incoming damage adds a full 1.0 of charge. Burst radius
 * {@code 1 + 4*charge} and damage {@code 10*charge}; knockback scales with charge.</p>
 */
public final class BlackPanther {

    private BlackPanther() {}

    /** 50 damage = 1.0 of kinetic charge. */
    private static final float DAMAGE_FOR_FULL = 50f;
    /** Burst radius at a charge of 1.0. */
    public static final float MAX_RADIUS = 5f;
    private static final float MIN_RADIUS = 1f;
    /** Burst damage at a charge of 1.0. */
    public static final float MAX_DAMAGE = 10f;
    /** Below this there is nothing worth detonating. */
    private static final float MIN_USEFUL = 0.02f;

    public static boolean wearingNecklace(Player player) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        return chest.is((Item) GalririaItems.BLACK_PANTHER_NECKLACE.get());
    }

    /** Grant/strip the power as the necklace changes state. */
    public static void tickNecklace(ServerPlayer player, PowerData data) {
        boolean worn = wearingNecklace(player);
        boolean owned = data.hasPowerId(Power.BLACK_PANTHER.id());
        // Acts only when worn and owned disagree, so the grant or strip runs once per change, not
        // on every tick.
        if (worn == owned) return;
        if (worn) {
            PowerManager.grantAlongside(player, Power.BLACK_PANTHER, null);
            player.displayClientMessage(Component.translatable("power.galriria.black_panther.worn"), true);
        } else {
            // Clears the stored charge before removal, so putting the necklace back on starts at
            // zero.
            data.setKineticCharge(0f);
            PowerManager.removeOwnedPower(player, Power.BLACK_PANTHER.id());
            broadcast(player, player.getData(GalririaAttachments.POWER.get()));
            player.displayClientMessage(Component.translatable("power.galriria.black_panther.removed"), true);
        }
    }

    /** Damage taken is stored as kinetic force. */
    public static void absorb(ServerPlayer player, PowerData data, float amount) {
        if (amount <= 0 || !data.hasPowerId(Power.BLACK_PANTHER.id())) return;
        // Example: 25 damage adds 0.5 charge.
        data.addKineticCharge(amount / DAMAGE_FOR_FULL);
        PowerManager.sync(player);
        broadcast(player, data);
    }

    /** Release the stored force as a shockwave. Returns false if the charge is not worth it. */
    public static boolean burst(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        float charge = data.getKineticCharge();
        // The threshold itself is rejected: a single 1-damage hit (0.02 charge) cannot be
        // released.
        if (charge <= MIN_USEFUL) {
            player.displayClientMessage(Component.translatable("power.galriria.black_panther.no_charge"), true);
            return false;
        }
        ServerLevel level = player.serverLevel();
        // Example: a charge of 0.5 gives radius 1 + 4*0.5 = 3 and damage 5.
        float radius = MIN_RADIUS + (MAX_RADIUS - MIN_RADIUS) * charge;
        float damage = MAX_DAMAGE * charge;

        Vec3 center = player.position().add(0, 1.0, 0);
        // The box is a cube, so corner entities are dropped below by true distance, measured to
        // each target's mid-height.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                e -> e != player && e.isAlive());
        for (LivingEntity target : targets) {
            Vec3 tc = target.position().add(0, target.getBbHeight() * 0.5, 0);
            double dist = tc.distanceTo(center);
            if (dist > radius) continue;
            // Example: at charge 1, a target 2.5 from the core of a radius-5 burst takes 10 * 0.75
            // = 7.5.
            float falloff = 1f - (float) (dist / radius) * 0.5f;   // edge takes half of what the core takes
            target.hurt(level.damageSources().playerAttack(player), damage * falloff);
            // fling: away from the core, up a little
            Vec3 push = tc.subtract(center).normalize().scale(0.5 + charge);
            // Only the horizontal push is used; the lift is always 0.35, whatever the charge.
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.35, push.z));
            // Marks the entity so the server sends its new velocity to clients.
            target.hurtMarked = true;
        }

        ring(level, center, radius);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.7f + 0.6f * charge, 1.4f);
        // Cleared only after the hits land, so each charge is spent exactly once.
        data.setKineticCharge(0f);
        PowerManager.sync(player);
        broadcast(player, data);
        return true;
    }

    /** Expanding shockwave rings of force scaled to the radius. */
    private static void ring(ServerLevel level, Vec3 center, float radius) {
        int rings = 5;
        for (int r = 1; r <= rings; r++) {
            double rr = radius * ((double) r / rings);
            // Never fewer than 10 particles per ring; a ring of radius 5 gets 90.
            int points = Math.max(10, (int) (rr * 18));
            for (int i = 0; i < points; i++) {
                double a = (double) i / points * Math.PI * 2;
                // The offset peaks on the middle ring and is 0 on the outermost, where sin(pi) is
                // zero.
                double yo = Math.sin(r / (double) rings * Math.PI) * radius * 0.35;
                level.sendParticles(ParticleTypes.WITCH,
                        center.x + Math.cos(a) * rr, center.y + yo * 0.5, center.z + Math.sin(a) * rr,
                        1, 0, 0, 0, 0);
            }
        }
        level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 1, 0, 0, 0, 0);
    }

    /** Public state broadcast of the held charge. */
    public static void broadcast(ServerPlayer player, PowerData data) {
        // Reports 0 once the power is gone, so a leftover stored charge is never shown for a
        // player without it.
        float charge = data.hasPowerId(Power.BLACK_PANTHER.id()) ? data.getKineticCharge() : 0f;
        GalririaNetwork.broadcastKinetic(player, new SyncKineticS2C(player.getId(), charge));
    }
}
