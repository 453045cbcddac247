/*
 * A neutral effect with no tick behaviour, used only as a visible flag in orange; other code adds
 * and removes it.
 */
package com.galriria.supesmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** The Firestorm matrix: shown, with no timer, on every carrier; Firestorm adds and removes it. */
public class FirestormMatrixEffect extends MobEffect {
    public FirestormMatrixEffect() {
        super(MobEffectCategory.NEUTRAL, 0xFF8A1E);
    }
}
