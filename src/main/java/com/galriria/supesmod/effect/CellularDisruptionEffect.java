/*
 * A harmful effect with no tick behaviour of its own, shown in purple while the effect lasts.
 */
package com.galriria.supesmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Cellular disruption: shown while an Osmosian's body takes in unstable plasm, which does its own harm. */
public class CellularDisruptionEffect extends MobEffect {
    public CellularDisruptionEffect() {
        super(MobEffectCategory.HARMFUL, 0x8A5CFF);
    }
}
