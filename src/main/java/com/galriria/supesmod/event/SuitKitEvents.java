/*
 * Hooks SuitKit into damage, mob perception, block breaking and logout. Incoming damage is handled
 * at high priority, and the entity's visibility can shrink how far mobs notice it. Mobs can be
 * stopped from picking a target, and some blocks break much faster.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.SuitKit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class SuitKitEvents {
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        SuitKit.incoming(event);
    }

    @SubscribeEvent
    public void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        double seen = SuitKit.visibility(event.getEntity());
        // Only values under 1 are applied, so this can only lower visibility; a value of 0.3
        // leaves mobs noticing the entity at 30% of their usual range.
        if (seen < 1.0) {
            event.modifyVisibility(seen);
        }
    }

    @SubscribeEvent
    public void onChangeTarget(LivingChangeTargetEvent event) {
        // A null new target means the mob is dropping its target, which is always allowed.
        if (event.getEntity() instanceof Mob mob && event.getNewAboutToBeSetTarget() != null
            && SuitKit.ignoredBy(mob, event.getNewAboutToBeSetTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (SuitKit.clearsDebris(event.getEntity(), event.getState())) {
            // A floor of 200 speeds up clearing without slowing any faster speed already set.
            event.setNewSpeed(Math.max(event.getNewSpeed(), 200.0F));
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SuitKit.forget(player);
        }
    }
}
