/*
 * A harmful, blue effect with no tick logic; other code checks it when lightning strikes.
 */
package com.galriria.supesmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Soaked: lightning does three times its damage to the soaked (Atlantean). */
public class SoakedEffect extends MobEffect {
    public SoakedEffect() {
        super(MobEffectCategory.HARMFUL, 0x3F76E4);
    }
}
