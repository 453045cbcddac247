/*
 * Passes incoming damage to SymbioteMoves at high priority, ahead of normal-priority listeners,
 * and passes a player who logs out to SymbioteMoves.forget.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.SymbioteMoves;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class SymbioteEvents {
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncoming(LivingIncomingDamageEvent event) {
        SymbioteMoves.incoming(event);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SymbioteMoves.forget(player);
        }
    }
}
