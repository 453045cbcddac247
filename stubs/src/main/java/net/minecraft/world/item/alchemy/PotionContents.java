// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

/** The effects a potion item holds. */
public record PotionContents(List<MobEffectInstance> customEffects) {
    public Iterable<MobEffectInstance> getAllEffects() {
        return customEffects;
    }
}
