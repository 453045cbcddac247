package com.galriria.supesmod.event;

import com.galriria.supesmod.power.GhostRiderMoves;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Event hooks for {@link GhostRiderMoves}: incoming damage, kills made by
 * a player, and logout cleanup. Each is one guarded line; the logic lives
 * in {@link GhostRiderMoves}.
 */
public final class GhostRiderEvents {

    /**
     * HIGH priority lets this hook see incoming damage before normal-priority listeners do.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncoming(LivingIncomingDamageEvent event) {
        GhostRiderMoves.incoming(event);
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // Only a kill made by a player counts, and only on the server. A player whose own damage
        // kills themselves is not counted.
        if (event.getSource().getEntity() instanceof Player killer
                && killer != event.getEntity()
                && !killer.level().isClientSide()) {
            GhostRiderMoves.sinned(killer);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player Ghost Rider state is dropped when the player logs out.
        if (event.getEntity() instanceof ServerPlayer player) {
            GhostRiderMoves.forget(player);
        }
    }
}
