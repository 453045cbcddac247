// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace recipe: one ingredient cooks into a result in its cooking time (200 ticks unless the data says). */
public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    /** The data's "minecraft:smelting" recipes: "ingredient", "result" and "cookingtime". */
    public static final RecipeSerializer<SmeltingRecipe> SERIALIZER = Registry.register(BuiltInRegistries.RECIPE_SERIALIZER,
            ResourceLocation.withDefaultNamespace("smelting"), new RecipeSerializer<>() {
                // The game's smelting codec also reads group, category and experience; this one
                // skips them, so the recipe has no group, category or experience to give.
                private final MapCodec<SmeltingRecipe> codec = RecordCodecBuilder.mapCodec(i -> i.group(
                        Ingredient.CODEC.fieldOf("ingredient").forGetter(r -> r.ingredient),
                        ItemStack.OPTIONAL_CODEC.fieldOf("result").forGetter(r -> r.result),
                        Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(r -> r.cookingTime)
                ).apply(i, SmeltingRecipe::new));

                @Override
                public MapCodec<SmeltingRecipe> codec() {
                    return codec;
                }

                /** The stand-in sends no recipes to the client. */
                @Override
                public StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> streamCodec() {
                    throw new UnsupportedOperationException("The stand-in sends no recipes");
                }
            });

    private final Ingredient ingredient;
    private final ItemStack result;
    private final int cookingTime;

    public SmeltingRecipe(Ingredient ingredient, ItemStack result) {
        this(ingredient, result, 200);
    }

    public SmeltingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) {
        this.ingredient = ingredient;
        this.result = result;
        this.cookingTime = cookingTime;
    }

    public int getCookingTime() {
        return cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<?> getType() {
        return RecipeType.SMELTING;
    }
}
