/*
 * Forwards server events to SpiderMoves: cocoons advance every server tick, everything still held
 * by cocoons is restored on shutdown, and a player who logs out is passed to SpiderMoves.forget.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.SpiderMoves;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SpiderEvents {
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick, after that tick's game logic.
        SpiderMoves.tickCocoons(event.getServer());
    }

    // Restore everything still held by cocoons before the server stops.
    @SubscribeEvent
    public void onStopping(ServerStoppingEvent event) {
        SpiderMoves.restoreAll(event.getServer());
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SpiderMoves.forget(player);
        }
    }
}
