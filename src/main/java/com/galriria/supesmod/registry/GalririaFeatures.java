/*
 * Registers the mod's two world generation features in a deferred register that register(bus)
 * attaches to the mod bus. Both take NoneFeatureConfiguration, so they read no settings from their
 * configured features.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.worldgen.AnomalousGeodeFeature;
import com.galriria.supesmod.worldgen.HerbSeamFeature;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * These are the mod's world generation features. Configured features in data refer to them as
 * galriria:herb_seam and galriria:anomalous_geode.
 */
public final class GalririaFeatures {
    private GalririaFeatures() {}

    /**
     * This is declared above the entries because each entry calls register on it during static
     * initialisation.
     */
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "galriria");

    public static final Supplier<Feature<NoneFeatureConfiguration>> HERB_SEAM =
            FEATURES.register("herb_seam", () -> new HerbSeamFeature(NoneFeatureConfiguration.CODEC));

    public static final Supplier<Feature<NoneFeatureConfiguration>> ANOMALOUS_GEODE =
            FEATURES.register("anomalous_geode", () -> new AnomalousGeodeFeature(NoneFeatureConfiguration.CODEC));

    /**
     * Call this during mod construction; HERB_SEAM and ANOMALOUS_GEODE stay unbound until the
     * feature registry event fires.
     */
    public static void register(IEventBus bus) {
        FEATURES.register(bus);
    }
}
