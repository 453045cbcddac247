/*
 * A harmful effect that deals one point of generic damage on each interval tick; the interval
 * shrinks as the amplifier rises.
 */
package com.galriria.supesmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Bleeding from Blackwhip's lash: one point each second while it lasts. */
public class BleedEffect extends MobEffect {
    /** Ticks between hurts at amplifier 0; each level halves it. */
    private static final int INTERVAL = 20;

    public BleedEffect() {
        super(MobEffectCategory.HARMFUL, 0x8B0A0A);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // With amplifier 1 the interval is 20 >> 1 = 10 ticks, so two hurts a second; from
        // amplifier 5 on, 20 >> 5 is 0 and every tick hurts.
        int every = INTERVAL >> amplifier;
        return every <= 0 || duration % every == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The damage is always 1.0, whatever the amplifier; only the rate grows. Returning true
        // keeps the effect running.
        entity.hurt(entity.damageSources().generic(), 1.0F);
        return true;
    }
}
