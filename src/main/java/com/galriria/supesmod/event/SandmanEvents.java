/*
 * Forwards server events to the Sandman power. Sandman.tickLaid runs on every server tick, and
 * displaced blocks are restored before the server stops. Incoming damage is handed over at high
 * priority, a right-click with an item may be consumed by Sandman.eat, and a player who logs out
 * is passed to Sandman.forget.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.Sandman;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SandmanEvents {
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        Sandman.tickLaid(event.getServer());
    }

    // Give back every block still displaced before the server stops and saves the world.
    @SubscribeEvent
    public void onStopping(ServerStoppingEvent event) {
        Sandman.restoreAll(event.getServer());
    }

    /**
     * HIGH priority lets Sandman adjust or cancel the damage before normal-priority listeners see
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncoming(LivingIncomingDamageEvent event) {
        Sandman.incoming(event);
    }

    @SubscribeEvent
    public void onUse(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !PowerManager.hasPower(player, Power.SANDMAN)) {
            return;
        }
        // When eat reports success, the item's normal use is cancelled and the click is reported
        // as a success, so the vanilla use does not go ahead.
        if (Sandman.eat(player, event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Sandman.forget(player);
        }
    }
}
