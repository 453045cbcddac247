/*
 * Gives a random power to some freshly spawned vanilla mobs, ticks it each server tick and drops
 * MobPowers' record when the mob leaves the level. Only mobs carrying the saved power tag are
 * ticked.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.MobPowers;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Mob powers: some newly spawned mobs get one
 * ({@link com.galriria.supesmod.power.MobPowers}), which is then ticked and
 * forgotten when the mob leaves the level.
 */
public class MobPowerEvents {

    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        // Mobs loaded from disk are skipped, so only new spawns get a roll.
        if (event.getLevel().isClientSide() || event.loadedFromDisk() || !MobPowers.enabled()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Ender dragons and withers never get a power.
        if (mob instanceof EnderDragon || mob instanceof WitherBoss) return;
        // A mob that already has a power is not rolled again.
        if (MobPowers.of(mob).isPresent()) return;
        // Only vanilla mob types.
        if (!"minecraft".equals(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace())) return;
        // nextInt(100) gives 0 to 99, so a chance of 5 means 5%, 0 means never and 100 or more
        // means always.
        if (mob.getRandom().nextInt(100) < MobPowers.chance()) {
            MobPowers.give(mob, MobPowers.random(mob.getRandom()), 1F);
        }
    }

    @SubscribeEvent
    public void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
        // Only mobs tagged with a power are ticked.
        if (mob.getPersistentData().contains("galriria_mob_power")) MobPowers.tick(mob);
    }

    @SubscribeEvent
    public void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Mob mob) {
            // Records are keyed by UUID, and every server-side mob leaving the level is forgotten,
            // with or without a power.
            MobPowers.forget(mob.getUUID());
        }
    }
}
