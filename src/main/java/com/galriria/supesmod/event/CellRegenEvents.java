/*
 * Routes player damage, death, attacks and right-clicks to CellRegen and LexSuit, cancelling the
 * vanilla action whenever they report that they handled it.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.CellRegen;
import com.galriria.supesmod.power.LexSuit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class CellRegenEvents {

    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // The Post event's new damage is the amount actually dealt after reductions.
            CellRegen.hurt(p, event.getSource(), event.getNewDamage());
        }
    }

    /**
     * HIGH priority runs the rebuild before normal death listeners; if it returns true the death
     * is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && CellRegen.rebuild(p, event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onAxeSwing(AttackEntityEvent event) {
        // Only a swing charged above 0.6 with the axe out, against a living target, becomes a
        // cleave.
        if (event.getEntity() instanceof ServerPlayer p && LexSuit.axeOut(p)
                && event.getTarget() instanceof LivingEntity struck
                && p.getAttackStrengthScale(0.5F) > 0.6F) {
            LexSuit.cleave(p, struck);
            // Resetting the ticker gives the cleave the normal attack cooldown, since cancelling
            // skips vanilla's attack.
            p.resetAttackStrengthTicker();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onUse(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // A missing hand can't use items.
            if (CellRegen.handGone(p, event.getHand() == InteractionHand.MAIN_HAND)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Nor can it use blocks.
            if (CellRegen.handGone(p, event.getHand() == InteractionHand.MAIN_HAND)) {
                event.setCanceled(true);
            }
        }
    }
}
