// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** The serializer of a special crafting recipe: all its data is its book category ("category", default misc). */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        this.codec = new MapCodec<>() {
            @Override
            public <D> DataResult<T> decode(DynamicOps<D> ops, Map<String, D> input) {
                D value = input.get("category");
                if (value == null) return DataResult.success(factory.create(CraftingBookCategory.MISC));
                return ops.getStringValue(value).flatMap(name -> {
                    for (CraftingBookCategory c : CraftingBookCategory.values()) {
                        if (c.name().toLowerCase(Locale.ROOT).equals(name)) return DataResult.success(factory.create(c));
                    }
                    // The game's codec falls back to misc when the category cannot be read,
                    // instead of failing as this stub does.
                    return DataResult.error(() -> "Unknown category " + name);
                });
            }

            @Override
            public <D> DataResult<Map<String, D>> encode(T input, DynamicOps<D> ops, Map<String, D> prefix) {
                prefix.put("category", ops.createString(input.category().name().toLowerCase(Locale.ROOT)));
                return DataResult.success(prefix);
            }
        };
        this.streamCodec = StreamCodec.of((buf, recipe) -> buf.writeVarInt(recipe.category().ordinal()),
                buf -> factory.create(CraftingBookCategory.values()[buf.readVarInt()]));
    }

    @Override
    public MapCodec<T> codec() {
        return codec;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
