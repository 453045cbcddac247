/*
 * Forwards NeoForge damage, fall, visibility, mining, interaction and logout events to the static
 * checks in Fantastic. Every hook except incoming damage and logout changes the event only when
 * its check returns true. Incoming damage hands the whole event to Fantastic, and logout lets
 * Fantastic drop whatever it keeps for that player.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.Fantastic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Event hooks for the {@link Fantastic} powers: incoming damage, falls,
 * light-bending visibility, rock hands, mounting and logout cleanup.
 * Each hook is a single guarded line; the logic lives in {@link Fantastic}.
 */
public final class FantasticEvents {

    /** Distance within which a mob can still see a light-bending player. */
    private static final double SEEN_WITHIN = 3.0;

    /** Minimum break speed with rock hands. */
    private static final float ROCK_HANDS = 10.0F;

    /**
     * HIGH priority lets Fantastic see the damage before normal-priority listeners of the same
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        Fantastic.incoming(event);
    }

    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        if (Fantastic.fell(event.getEntity(), event.getDistance())) {
            // A zero multiplier removes the fall damage without cancelling the event, so other
            // fall listeners still run.
            event.setDamageMultiplier(0.0F);
        }
    }

    @SubscribeEvent
    public void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        if (event.getLookingEntity() instanceof Mob mob
                && Fantastic.lightBending(event.getEntity())) {
            double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
            if (range > SEEN_WITHIN) {
                // With a follow range of 16 the multiplier is 3/16 = 0.1875, so the mob notices
                // the player at about 3 blocks; ranges of 3 or less are left alone, which also
                // avoids dividing by zero.
                event.modifyVisibility(SEEN_WITHIN / range);
            }
        }
    }

    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (Fantastic.rockHands(event.getEntity(), event.getState())) {
            // Taking the max keeps any faster speed already set: 12 stays 12, while 2 becomes 10.
            event.setNewSpeed(Math.max(event.getNewSpeed(), ROCK_HANDS));
        }
    }

    @SubscribeEvent
    public void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        // The rock-hands check runs only when the block can't already be harvested.
        if (!event.canHarvest()
                && Fantastic.rockHands(event.getEntity(), event.getTargetBlock())) {
            event.setCanHarvest(true);
        }
    }

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer rider
                && Fantastic.mount(rider, event.getTarget())) {
            // Cancelling with SUCCESS reports the interaction as handled, so the normal entity
            // interaction doesn't also happen.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Fantastic.forget(player);
        }
    }
}
