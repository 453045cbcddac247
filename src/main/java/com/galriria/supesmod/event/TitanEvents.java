package com.galriria.supesmod.event;

import com.galriria.supesmod.power.PureTitan;
import com.galriria.supesmod.power.TitanPaths;
import com.galriria.supesmod.power.Titans;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Titan handling: a {@link PureTitan} transformation ends on death or respawn, damage refused by
 * {@link Titans} is cancelled, villagers are ticked and their deaths reported to {@link TitanPaths},
 * and a transformed or transforming player is kept from interacting with the world.
 */
public class TitanEvents {

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onDeath(LivingDeathEvent event) {
        // LOW priority runs after most handlers; a death an earlier handler cancelled neither ends
        // the transformation nor gets reported.
        if (event.isCanceled()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer p) {
            if (PureTitan.is(p)) {
                PureTitan.end(p);
            }
            // Players never reach the villager branch below.
            return;
        }
        // The ServerLevel pattern keeps the report on the server side.
        if (event.getEntity() instanceof Villager v && v.level() instanceof ServerLevel level) {
            // Only villagers that TitanPaths reports as carried are passed on, with their UUID and
            // the damage source.
            TitanPaths.carried(v).ifPresent(k -> TitanPaths.died(level, k, v.getUUID(), event.getSource()));
        }
    }

    /** Cancels incoming damage to a player that {@link Titans} refuses. */
    @SubscribeEvent
    public void onIncoming(LivingIncomingDamageEvent event) {
        // Applies to any Player, client or server side.
        if (event.getEntity() instanceof Player p && Titans.refuses(p, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /** Server-side villager tick for {@link TitanPaths}. */
    @SubscribeEvent
    public void onVillagerTick(EntityTickEvent.Post event) {
        // Client copies of villagers are skipped, so TitanPaths only ticks server state.
        if (event.getEntity() instanceof Villager v && !v.level().isClientSide()) {
            TitanPaths.tickVillager(v);
        }
    }

    /** No Titan rises back out of a fresh respawn. */
    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Ends a transformation that survived into the respawned player, so nobody comes back
        // transformed.
        if (event.getEntity() instanceof ServerPlayer p && PureTitan.is(p)) {
            PureTitan.end(p);
        }
    }

    /**
     * True while the player is transformed ({@link PureTitan}) or has a transformation pending in
     * {@link Titans}; item use, block use, block hitting, entity interaction, attacks and block
     * breaking are then cancelled.
     */
    private static boolean locked(Player p) {
        // Wider than the checks used for toss, pickup and containers, which only look at
        // PureTitan.is and ignore a pending transformation.
        return PureTitan.is(p) || Titans.out(p) != null;
    }

    @SubscribeEvent
    public void onToss(ItemTossEvent event) {
        if (PureTitan.is(event.getPlayer())) {
            event.setCanceled(true);
            // The cancelled toss spawns no item entity, so the stack goes back into the inventory
            // instead.
            event.getPlayer().getInventory().add(event.getEntity().getItem());
        }
    }

    @SubscribeEvent
    public void onPickup(ItemEntityPickupEvent.Pre event) {
        if (PureTitan.is(event.getPlayer())) {
            // FALSE refuses the pickup outright, whatever the default pickup rules would decide.
            event.setCanPickup(TriState.FALSE);
        }
    }

    @SubscribeEvent
    public void onContainer(PlayerContainerEvent.Open event) {
        if (PureTitan.is(event.getEntity()) && event.getEntity() instanceof ServerPlayer p) {
            // The menu is closed as soon as it opens; only a ServerPlayer is closed here.
            p.closeContainer();
        }
    }

    @SubscribeEvent
    public void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (locked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (locked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onHitBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (locked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        if (locked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        if (locked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        if (locked(event.getPlayer())) {
            event.setCanceled(true);
        }
    }
}
