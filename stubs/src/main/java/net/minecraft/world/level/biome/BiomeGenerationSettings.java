// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The placed features a biome's chunks run, in order (the loader's biome modifiers add them). */
public class BiomeGenerationSettings {
    private final List<PlacedFeature> features = new ArrayList<>();

    /**
     * A single mutable list, unlike the game's, which keeps an immutable set of features for each
     * generation step.
     */
    public List<PlacedFeature> features() {
        return features;
    }

    public boolean hasFeature(PlacedFeature feature) {
        return features.contains(feature);
    }
}
