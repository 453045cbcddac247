/*
 * Carries no behaviour of its own: each instance is a harmful effect whose only distinguishing
 * trait is the colour passed in.
 */
package com.galriria.supesmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * An effect that does nothing by itself: the code that applies it reads it back, by its registry
 * holder, to know the state (a locked mind, deafness, sedation). Only the colour differs.
 */
public class MarkerEffect extends MobEffect {
    public MarkerEffect(int colour) {
        super(MobEffectCategory.HARMFUL, colour);
    }
}
