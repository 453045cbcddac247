/*
 * Registers eleven status effects under the galriria namespace in a deferred register attached by
 * register(bus). The entries are typed as Holder<MobEffect> rather than their concrete classes,
 * which is the form effect instances take. Three of them reuse the MarkerEffect class and differ
 * only by the integer passed to its constructor.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.effect.BleedEffect;
import com.galriria.supesmod.effect.CellularDisruptionEffect;
import com.galriria.supesmod.effect.CosmicBurnEffect;
import com.galriria.supesmod.effect.FirestormMatrixEffect;
import com.galriria.supesmod.effect.GammaInfusedEffect;
import com.galriria.supesmod.effect.GlassedEffect;
import com.galriria.supesmod.effect.MarkerEffect;
import com.galriria.supesmod.effect.SoakedEffect;
import com.galriria.supesmod.effect.SoulFireEffect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GalririaMobEffects {
    private GalririaMobEffects() {}

    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "galriria");

    public static final Holder<MobEffect> GAMMA_INFUSED =
            MOB_EFFECTS.register("gamma_infused", GammaInfusedEffect::new);

    public static final Holder<MobEffect> FIRESTORM_MATRIX =
            MOB_EFFECTS.register("firestorm_matrix", FirestormMatrixEffect::new);

    public static final Holder<MobEffect> CELLULAR_DISRUPTION =
            MOB_EFFECTS.register("cellular_disruption", CellularDisruptionEffect::new);

    public static final Holder<MobEffect> GLASSED =
            MOB_EFFECTS.register("glassed", GlassedEffect::new);

    public static final Holder<MobEffect> SOAKED =
            MOB_EFFECTS.register("soaked", SoakedEffect::new);

    public static final Holder<MobEffect> SOUL_FIRE =
            MOB_EFFECTS.register("soul_fire", SoulFireEffect::new);

    /**
     * This uses a lambda because MarkerEffect needs an argument, unlike the constructor references
     * above. Each marker entry gets its own instance.
     */
    public static final Holder<MobEffect> MIND_LOCKED =
            MOB_EFFECTS.register("mind_locked", () -> new MarkerEffect(0x9A6BFF));

    public static final Holder<MobEffect> DEAFENED =
            MOB_EFFECTS.register("deafened", () -> new MarkerEffect(0x707080));

    public static final Holder<MobEffect> SEDATED =
            MOB_EFFECTS.register("sedated", () -> new MarkerEffect(0x6070C0));

    public static final Holder<MobEffect> COSMIC_BURN =
            MOB_EFFECTS.register("cosmic_burn", CosmicBurnEffect::new);

    public static final Holder<MobEffect> BLEED =
            MOB_EFFECTS.register("bleed", BleedEffect::new);

    /**
     * Call this during mod construction; until the effect registry event fires, none of these
     * holders is bound.
     */
    public static void register(IEventBus modEventBus) {
        MOB_EFFECTS.register(modEventBus);
    }
}
