/*
 * Connects Sentry to the damage, death, heal and logout events. Incoming damage is passed at high
 * priority, and the amount actually dealt is reported after reductions. Death is handled in two
 * stages: Sentry.fallen may first cancel a player's death, and deaths that still go through are
 * reported at the lowest priority.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.Sentry;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class SentryEvents {
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        Sentry.incoming(event);
    }

    @SubscribeEvent
    public void onDamagePost(LivingDamageEvent.Post event) {
        // getNewDamage is the amount left after armour and other reductions, so Sentry sees what
        // was really taken.
        Sentry.dealt(event.getEntity(), event.getSource(), event.getNewDamage());
    }

    // Cancels the death when Sentry.fallen claims it for the player.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onSentryKilled(LivingDeathEvent event) {
        // HIGH priority lets this cancel the death before the LOWEST listener below checks
        // isCanceled.
        if (event.getEntity() instanceof ServerPlayer player && Sentry.fallen(player, event.getSource())) {
            event.setCanceled(true);
        }
    }

    // Runs last, and only for deaths no other listener cancelled.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled()) {
            Sentry.death(event.getEntity(), event.getSource());
        }
    }

    @SubscribeEvent
    public void onHeal(LivingHealEvent event) {
        // Reports every heal on any living entity, with the amount about to be restored.
        Sentry.healed(event.getEntity(), event.getAmount());
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Sentry.forget(player);
        }
    }
}
