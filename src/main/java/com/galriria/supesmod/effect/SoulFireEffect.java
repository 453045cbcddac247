/*
 * A harmful effect that deals one point of magic damage on each interval tick; a higher amplifier
 * only makes the ticks more frequent.
 */
package com.galriria.supesmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Soul fire from the Ghost Rider: it burns the soul, one point each second, beside the flames. */
public class SoulFireEffect extends MobEffect {
    /** Ticks between hurts at amplifier 0; each level halves it. */
    private static final int INTERVAL = 20;

    public SoulFireEffect() {
        super(MobEffectCategory.HARMFUL, 0x3FD8E0);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // At amplifier 3 the interval is 20 >> 3 = 2 ticks; from amplifier 5 on it is 0 and every
        // tick applies.
        int every = INTERVAL >> amplifier;
        return every <= 0 || duration % every == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Magic is the damage source, so fire resistance gives no protection; the amount is always
        // 1.0.
        entity.hurt(entity.damageSources().magic(), 1.0F);
        return true;
    }
}
