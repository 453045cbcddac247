/*
 * A neutral, green effect with no tick behaviour; its presence alone marks the holder as gamma
 * infused.
 */
package com.galriria.supesmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Gamma infused: the mark a gamma potion leaves on its drinker. */
public class GammaInfusedEffect extends MobEffect {
    public GammaInfusedEffect() {
        super(MobEffectCategory.NEUTRAL, 0x5BE33A);
    }
}
