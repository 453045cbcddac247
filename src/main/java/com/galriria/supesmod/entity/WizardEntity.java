/*
 * An unmoving, invulnerable mob that, on a server-side main-hand right-click, grants the SHAZAM
 * power to a player who holds neither it nor a primary power, marking the grant with a harmless
 * lightning bolt and thunder. The constructor freezes him and keeps him from despawning. Each tick
 * he turns his body, head and pitch toward the nearest player within 24 blocks. Each of the three
 * interaction outcomes ends with ShazamTemple.dismiss, each with its own tick count: 40 for an
 * existing holder, 60 for a refusal, 100 after a grant.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.ShazamTemple;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Shazam's wizard - a still old man who watches nearby players. Right-click
 * him and, if you're worthy, he grants Shazam with a strike of lightning.
 * He does nothing unless you go to him.
 */
public class WizardEntity extends PathfinderMob {

    public WizardEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // He's a supernatural being, not a wandering mob: invulnerable, frozen,
        // and he never despawns.
        this.setInvulnerable(true);
        // With AI off no look-at goal runs, so tick below sets every rotation itself.
        this.setNoAi(true);
        this.setPersistenceRequired();
        this.setCustomName(Component.translatable("entity.galriria.wizard"));
        this.setCustomNameVisible(true);
    }

    /**
     * Attribute set for this entity type; speed 0 keeps him in place, and his 100 health only
     * matters for damage that passes the hurt override.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability gets through.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        return false;
    }

    /**
     * Players and mobs cannot shove him off his spot.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Turn to watch the nearest player.
        Player near = this.level().getNearestPlayer(this, 24.0);
        if (near != null) {
            double dx = near.getX() - getX();
            double dz = near.getZ() - getZ();
            // atan2 measures the angle from the +X axis, while a yaw of 0 faces +Z, hence the 90
            // degree offset: a player due +Z (dx 0, dz 5) gives 90 - 90 = 0.
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            this.setYRot(yaw);
            this.setYHeadRot(yaw);
            // The body yaw is set directly too, so the body turns with the head.
            this.yBodyRot = yaw;
            double dy = near.getEyeY() - getEyeY();
            // Pitch is negated because a positive xRot looks down: a player 2 blocks higher and 2
            // blocks away horizontally gives atan2 of 45 degrees, so a pitch of -45 looks up at
            // them.
            this.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Returning PASS for the off hand keeps one right-click from running the interaction
        // twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client and any non-server player skip all effects but still get the success result
        // below.
        if (player instanceof ServerPlayer sp && this.level() instanceof ServerLevel level) {
            if (PowerManager.hasPower(sp, Power.SHAZAM)) {
                sp.displayClientMessage(Component.translatable("entity.galriria.wizard.already"), false);
                ShazamTemple.dismiss(sp, 40);
            } else if (PowerManager.hasPrimary(sp)) {
                // Shazam only blesses someone without a primary power.
                sp.displayClientMessage(Component.translatable("entity.galriria.wizard.refuse"), false);
                ShazamTemple.dismiss(sp, 60);
            } else {
                sp.displayClientMessage(Component.translatable("entity.galriria.wizard.speak"), false);
                PowerManager.grant(sp, Power.SHAZAM);
                sp.displayClientMessage(Component.translatable("entity.galriria.wizard.granted"), false);
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    bolt.moveTo(sp.position());
                    // Visual-only, so the bolt neither hurts the newly blessed player nor lights
                    // fires.
                    bolt.setVisualOnly(true);
                    level.addFreshEntity(bolt);
                }
                level.playSound(null, this.blockPosition(),
                        SoundEvents.LIGHTNING_BOLT_THUNDER,
                        SoundSource.NEUTRAL, 2.0F, 0.8F);
                ShazamTemple.dismiss(sp, 100);
            }
        }
        // Success on the client and consume on the server, even when nothing was granted.
        return InteractionResult.sidedSuccess(this.level().isClientSide());
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Refusing far-away removal, together with setPersistenceRequired, keeps him in the world
        // when no player is near.
        return false;
    }
}
