// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;

/** A dyed item's colour. */
public record DyedItemColor(int rgb, boolean showInTooltip) {
    /** Saved as {rgb, show_in_tooltip}; read from that or from the bare colour (shown). */
    public static final Codec<DyedItemColor> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DyedItemColor input) {
            return DataResult.success(ops.createMap(Map.of("rgb", ops.createInt(input.rgb()),
                    "show_in_tooltip", ops.createBoolean(input.showInTooltip()))));
        }

        @Override
        public <T> DataResult<DyedItemColor> parse(DynamicOps<T> ops, T input) {
            DataResult<Number> bare = ops.getNumberValue(input);
            if (bare.isSuccess()) return bare.map(rgb -> new DyedItemColor(rgb.intValue(), true));
            return ops.getMap(input).flatMap(map -> {
                if (!map.containsKey("rgb")) return DataResult.error(() -> "No key rgb");
                boolean shown = !map.containsKey("show_in_tooltip")
                        || ops.getBooleanValue(map.get("show_in_tooltip")).result().orElse(true);
                return ops.getNumberValue(map.get("rgb")).map(rgb -> new DyedItemColor(rgb.intValue(), shown));
            });
        }
    };
}
