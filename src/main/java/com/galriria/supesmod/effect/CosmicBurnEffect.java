/*
 * A harmful effect that deals one point of fire damage on each interval tick; a higher amplifier
 * only makes the ticks come sooner.
 */
package com.galriria.supesmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Cosmic burn from the Phoenix: fire damage, one point each second, while it lasts. */
public class CosmicBurnEffect extends MobEffect {
    /** Ticks between hurts at amplifier 0; each level halves it. */
    private static final int INTERVAL = 20;

    public CosmicBurnEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF6A1F);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // At amplifier 2 the interval is 20 >> 2 = 5 ticks; from amplifier 5 on the shift gives 0,
        // and every tick hurts.
        int every = INTERVAL >> amplifier;
        return every <= 0 || duration % every == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Fire is the damage source here, so anything that resists fire also resists this burn;
        // the amount is always 1.0.
        entity.hurt(entity.damageSources().onFire(), 1.0F);
        return true;
    }
}
