/*
 * Wires game events to Cosmos and SpaceDerelicts: void damage in bottomless levels is cancelled,
 * derelict state is released on logout or dimension change, and non-player mobs are weighed as
 * they join a level.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.Cosmos;
import com.galriria.supesmod.power.SpaceDerelicts;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class CosmosEvents {

    @SubscribeEvent
    public void onVoid(LivingIncomingDamageEvent event) {
        // Over open space the world has no floor: catch the fall clean.
        if (event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)
                && Cosmos.bottomless(event.getEntity().level())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout both departs derelicts and clears Cosmos state, while a dimension change only
            // departs.
            SpaceDerelicts.depart(player);
            Cosmos.forget(player);
        }
    }

    @SubscribeEvent
    public void onChangedWorld(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SpaceDerelicts.depart(player);
        }
    }

    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        // Server only; every non-player living entity is weighed on each join, including reloads
        // from disk.
        if (!event.getLevel().isClientSide && event.getEntity() instanceof LivingEntity living
                && !(living instanceof Player)) {
            Cosmos.weigh(living);
        }
    }
}
