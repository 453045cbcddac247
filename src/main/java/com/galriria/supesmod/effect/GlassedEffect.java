/*
 * A harmful effect with no tick behaviour of its own; other code reads it to hold the glassed
 * entity in place.
 */
package com.galriria.supesmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Glassed: Sandman turned to glass by fire; while it lasts he can neither move, fly nor use an ability (Sandman). */
public class GlassedEffect extends MobEffect {
    public GlassedEffect() {
        super(MobEffectCategory.HARMFUL, 0xCDE8F0);
    }
}
