// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;

/** No settings. */
public final class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final Codec<NoneFeatureConfiguration> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, NoneFeatureConfiguration input) {
            return DataResult.success(ops.createMap(Map.of()));
        }

        @Override
        public <T> DataResult<NoneFeatureConfiguration> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(INSTANCE);
        }
    };

    private NoneFeatureConfiguration() {}
}
