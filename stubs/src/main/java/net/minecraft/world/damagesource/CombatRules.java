// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** How armour takes damage off. */
public final class CombatRules {
    private CombatRules() {
    }

    /**
     * Armour points, less what the hit pierces (damage / (2 + toughness / 4)), at least a fifth of
     * the armour and at most 20, each take 4% off.
     */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        // The entity and source are ignored here, while the game also lets the attacker's weapon
        // enchantments change how much the armour counts.
        float pierce = damage / (2.0F + toughness / 4.0F);
        float effective = Math.max(armor * 0.2F, Math.min(20.0F, armor - pierce));
        return damage * (1.0F - effective / 25.0F);
    }
}
