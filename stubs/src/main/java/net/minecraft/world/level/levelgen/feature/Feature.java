// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A small piece of world generation placed at one spot. */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    public Feature(Codec<FC> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    /** Reads a configured feature of this type: its "config" by the feature's configuration codec. */
    public MapCodec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<ConfiguredFeature<FC, Feature<FC>>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T config = input.get("config");
                if (config == null) return DataResult.error(() -> "No key config in " + input.keySet());
                return configurationCodec.parse(ops, config).map(c -> new ConfiguredFeature<>(Feature.this, c));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(ConfiguredFeature<FC, Feature<FC>> input, DynamicOps<T> ops,
                    Map<String, T> prefix) {
                Map<String, T> out = new LinkedHashMap<>(prefix);
                return configurationCodec.encodeStart(ops, input.config()).map(c -> {
                    out.put("config", c);
                    return out;
                });
            }
        };
    }

    /** Places the feature; false if it did not fit. */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
