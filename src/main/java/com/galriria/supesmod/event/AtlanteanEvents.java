/*
 * Forwards NeoForge events to Atlantean: incoming damage, mob retargeting, entity loading and
 * player logout.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.Atlantean;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AtlanteanEvents {

    /**
     * HIGH priority lets Atlantean act on the damage before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncoming(LivingIncomingDamageEvent event) {
        Atlantean.incoming(event);
    }

    @SubscribeEvent
    public void onChangeTarget(LivingChangeTargetEvent event) {
        // Only a mob about to target a player, and only when Atlantean.pacified agrees, has the
        // change cancelled; other retargets go through.
        if (event.getEntity() instanceof Mob mob
                && event.getNewAboutToBeSetTarget() instanceof Player player
                && Atlantean.pacified(mob, player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk with the GalririaSpectral flag are refused, so freshly
        // spawned ones still join.
        if (event.loadedFromDisk()
                && event.getEntity().getPersistentData().getBoolean("GalririaSpectral")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Drops the player's Atlantean state so it does not outlive the session.
            Atlantean.forget(p);
        }
    }
}
