// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a recipe slot accepts: any of some items. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    /** An ingredient of the data: {"item": id}. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient input) {
            return DataResult.error(() -> "ingredients are only read");
        }

        @Override
        public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
            // This stub reads only a single {"item": id}; the game's codec also takes {"tag": id}
            // and lists of entries, and can encode, which here always fails.
            return ops.getMap(input).flatMap(map -> map.get("item") == null ? DataResult.error(() -> "No key item")
                    : ops.getStringValue(map.get("item")).flatMap(id -> {
                        ResourceLocation key = ResourceLocation.tryParse(id);
                        return key != null && BuiltInRegistries.ITEM.containsKey(key)
                                ? DataResult.success(of(BuiltInRegistries.ITEM.get(key))) : DataResult.error(() -> "Unknown item " + id);
                    }));
        }
    };

    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(java.util.Arrays.stream(items).map(ItemLike::asItem).toList());
    }

    @Override
    public boolean test(ItemStack stack) {
        return !stack.isEmpty() && items.contains(stack.getItem());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
