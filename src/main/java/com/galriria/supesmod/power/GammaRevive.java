/*
 * Handles a revive for Gamma power holders. begin puts an eligible player into a downed state: it
 * sets a GAMMA_DOWN countdown of DOWN_TICKS, drops health to 1, forces the sleeping pose, zeroes
 * movement and jump through a modifier, and tells clients. tick must run once per server tick. It
 * counts the attachment down, keeps the player pinned, plays a quickening heartbeat, and at zero
 * calls rise, which releases the player and triggers the Rage transform. release clears all of
 * this and can also end the state early.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class GammaRevive {

    private GammaRevive() {}

    /** Ticks a downed player stays down before rising. */
    public static final int DOWN_TICKS = 100;

    private static final ResourceLocation STILL =
            ResourceLocation.fromNamespaceAndPath("galriria", "gamma_down");

    public static boolean down(ServerPlayer player) {
        // The countdown attachment doubles as the flag: any positive value means downed, and 0
        // means standing.
        return player.getData(GalririaAttachments.GAMMA_DOWN.get()) > 0;
    }

    /** Only a gamma power holder who is not toggled, not erased and not already down can be revived. */
    public static boolean eligible(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        return data.getPower().map(p -> p.category() == PowerCategory.GAMMA).orElse(false)
                && !data.getToggle(0)
                && !Erasure.erased(data)
                && !down(player);
    }

    /** Damage that bypasses invulnerability cannot be answered with a revive. */
    public static boolean answers(DamageSource source) {
        // Callers can check this before begin, so damage in the invulnerability-bypassing tag is
        // never turned into a revive.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public static void begin(ServerPlayer player) {
        // begin re-checks eligibility, including not already being down, so a second call while
        // downed does not reset the countdown.
        if (!eligible(player)) {
            return;
        }
        player.setData(GalririaAttachments.GAMMA_DOWN.get(), DOWN_TICKS);
        // Health is set to 1, not restored, so the player stays alive but fragile while down.
        player.setHealth(1.0f);
        player.clearFire();
        player.stopUsingItem();
        player.getAbilities().flying = false;
        // Clearing the flying flag only reaches the client after onUpdateAbilities sends the
        // updated abilities.
        player.onUpdateAbilities();
        player.setForcedPose(Pose.SLEEPING);
        still(player, true);
        GalririaNetwork.broadcastDowned(player, true);
        player.displayClientMessage(Component.translatable("power.galriria.gamma_down"), true);
    }

    public static void tick(ServerPlayer player) {
        int left = player.getData(GalririaAttachments.GAMMA_DOWN.get());
        if (left <= 0) {
            return;
        }
        left--;
        player.setData(GalririaAttachments.GAMMA_DOWN.get(), left);

        // pinned in place, only falling is allowed
        player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
        // Marks the velocity as changed so the zeroed motion is sent to the client and the player
        // cannot drift.
        player.hurtMarked = true;

        // heartbeat speeds up and rises in pitch after 60 ticks
        int elapsed = DOWN_TICKS - left;
        int gap = elapsed < 60 ? 20 : 10;
        // Worked example: the first tick leaves left 99, so elapsed is 1 and the beat plays at
        // elapsed 1, 21 and 41. From 60 the gap is 10, so it plays at 61, 71, 81 and 91. At
        // elapsed 100 the remainder is 0, so nothing plays.
        if (elapsed % gap == 1) {
            float pitch = elapsed < 60 ? 0.8f : 1.1f;
            player.level().playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, 3.0f, pitch);
        }

        if (left == 0) {
            rise(player);
        }
    }

    /** Rising: explosion particles, roar, then Rage. */
    private static void rise(ServerPlayer player) {
        // Releasing first restores pose and movement and tells clients before the Rage transform
        // runs.
        release(player);

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.EXPLOSION, player.getX(),
                    player.getY() + 0.5, player.getZ(), 3, 0.4, 0.3, 0.4, 0);
            level.playSound(null, player.blockPosition(), SoundEvents.RAVAGER_ROAR,
                    SoundSource.PLAYERS, 1.6f, 0.7f);
        }
        PowerManager.rageTransform(player);
    }

    public static void release(ServerPlayer player) {
        player.setData(GalririaAttachments.GAMMA_DOWN.get(), 0);
        player.setForcedPose(null);
        still(player, false);
        GalririaNetwork.broadcastDowned(player, false);
    }

    private static void still(ServerPlayer player, boolean on) {
        for (Holder<Attribute> attribute : List.of(
                Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) {
                continue;
            }
            // The old modifier is removed before adding, so repeated calls never stack it. With on
            // false, this removal alone undoes the effect.
            instance.removeModifier(STILL);
            if (on) {
                // ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by zero, which gives
                // no walking speed and no jump.
                instance.addTransientModifier(new AttributeModifier(
                        STILL, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }
}
