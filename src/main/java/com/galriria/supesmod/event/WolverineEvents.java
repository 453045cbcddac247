/*
 * Routes server events for the berserk and adamantium mechanics and funnels incoming damage
 * through the Wolverine and MagnetoMoves handlers. The handlers share no state of their own; they
 * read per-player state through Wolverine. Berserk players are blocked by the same test in four
 * interaction paths, and only item use also shows them a message. The adamantium value is re-sent
 * to the client on login and on respawn. Per-player state in both helpers is dropped on logout.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.power.MagnetoMoves;
import com.galriria.supesmod.power.Wolverine;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class WolverineEvents {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncoming(LivingIncomingDamageEvent event) {
        // Wolverine sees the event before MagnetoMoves, so any change it makes to the event is
        // what MagnetoMoves receives; both run at HIGH priority, ahead of normal-priority
        // listeners.
        Wolverine.incoming(event);
        MagnetoMoves.incoming(event);
    }

    /**
     * True on the server while the player is berserk: item use, block use, starting to use an
     * item and placing blocks are then refused.
     */
    private static boolean locked(Player p) {
        // On the client this always returns false, so client-side copies of these events are never
        // cancelled here and only the server decides.
        return !p.level().isClientSide && Wolverine.berserk(p);
    }

    private static void refuse(Player p) {
        // The true flag puts the text on the action bar instead of in chat.
        p.displayClientMessage(Component.translatable("power.galriria.wolverine.locked"), true);
    }

    @SubscribeEvent
    public void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (locked(event.getEntity())) {
            event.setCanceled(true);
            // FAIL replaces the default cancellation result, so the use ends as failed rather than
            // passing.
            event.setCancellationResult(InteractionResult.FAIL);
            refuse(event.getEntity());
        }
    }

    @SubscribeEvent
    public void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (locked(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onStartUsing(LivingEntityUseItemEvent.Start e) {
        if (e.getEntity() instanceof Player p && locked(p)) {
            // Cancelling Start stops an item from beginning a held use, such as eating or drawing
            // a bow.
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.getEntity() instanceof Player p && locked(p)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Sends the player's current adamantium state so the client matches the server after
            // joining.
            GalririaNetwork.syncAdamantium(p, Wolverine.adamantium(p));
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            GalririaNetwork.syncAdamantium(p, Wolverine.adamantium(p));
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Wolverine.forget(p);
            // Clears the per-player entries these helpers keep, so nothing lingers for a player
            // who has left.
            MagnetoMoves.forget(p);
        }
    }
}
