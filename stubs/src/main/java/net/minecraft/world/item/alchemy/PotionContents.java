// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;

/** What a potion item holds: a kind of potion (none for a plain bottle's contents). */
public record PotionContents(Optional<Holder<Potion>> potion) {
    /** Saved as {potion: id}; read from that or from the bare potion id. */
    public static final Codec<PotionContents> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PotionContents input) {
            return DataResult.success(ops.createMap(input.potion().<Map<String, T>>map(p -> Map.of("potion",
                    ops.createString(BuiltInRegistries.POTION.getKey(p.value()).toString()))).orElse(Map.of())));
        }

        @Override
        public <T> DataResult<PotionContents> parse(DynamicOps<T> ops, T input) {
            DataResult<String> id = ops.getStringValue(input);
            if (!id.isSuccess()) {
                id = ops.getMap(input).flatMap(map -> map.containsKey("potion") ? ops.getStringValue(map.get("potion"))
                        : DataResult.success(""));
            }
            return id.flatMap(text -> {
                if (text.isEmpty()) return DataResult.success(new PotionContents(Optional.empty()));
                ResourceLocation potion = ResourceLocation.tryParse(text);
                if (potion == null || !BuiltInRegistries.POTION.containsKey(potion)) return DataResult.error(() -> "Unknown potion: " + text);
                return DataResult.success(new PotionContents(Optional.of(
                        BuiltInRegistries.POTION.wrapAsHolder(BuiltInRegistries.POTION.get(potion)))));
            });
        }
    };

    /** The potion's effects. */
    public Iterable<MobEffectInstance> getAllEffects() {
        // Unlike the game's record, this stub keeps no custom colour or custom effects, so only
        // the potion's own effects are returned.
        return potion.map(p -> p.value().getEffects()).orElse(List.of());
    }
}
