/*
 * A cave spider with raised health and attack damage whose landed bites can, on the server, grant
 * the Arachnid power to a bitten player who holds no power, showing a message above the hotbar.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * An Irradiated Spider: a tougher cave spider whose bite can turn a player
 * without a power into an Arachnid.
 */
public class IrradiatedSpider extends CaveSpider {
    /** Chance a bitten player without a power gains the Arachnid power. */
    private static final float GRANT_CHANCE = 0.20f;

    public IrradiatedSpider(EntityType<? extends CaveSpider> type, Level level) {
        super(type, level);
    }

    /**
     * Starts from the cave spider attribute set and overrides max health to 14 and attack damage
     * to 3.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return CaveSpider.createCaveSpider()
                .add(Attributes.MAX_HEALTH, 14.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // Runs only when the bite actually hit a player on the server, so misses, other targets
        // and client copies never grant anything.
        if (hit && !level().isClientSide && target instanceof Player player) {
            // The power check comes first, so players who already have a power are never rolled
            // for; a random float below 0.20 grants, about one bite in five.
            if (PowerManager.get(player).isEmpty()
                    && getRandom().nextFloat() < GRANT_CHANCE) {
                PowerManager.grant(player, Power.ARACHNID);
                player.displayClientMessage(
                        Component.translatable("power.galriria.arachnid.gained"), true);
            }
        }
        return hit;
    }
}
