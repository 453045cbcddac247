// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * The server's recipes: those of the data files, and the game's smelting recipes for the ores
 * and stones the stand-in knows.
 */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * The game loads even its own smelting recipes from data packs; this stub builds in only
     * these, so any other item smelts to nothing unless a data file adds a recipe.
     */
    public RecipeManager() {
        smelt("iron_ingot_from_iron_ore", Items.IRON_INGOT, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE, Items.RAW_IRON);
        smelt("gold_ingot_from_gold_ore", Items.GOLD_INGOT, Items.GOLD_ORE, Items.DEEPSLATE_GOLD_ORE, Items.NETHER_GOLD_ORE, Items.RAW_GOLD);
        smelt("netherite_scrap", Items.NETHERITE_SCRAP, Items.ANCIENT_DEBRIS);
        smelt("glass", Items.GLASS, Items.SAND, Items.RED_SAND);
        smelt("redstone_from_smelting_redstone_ore", Items.REDSTONE, Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE);
        smelt("stone", Blocks.STONE, Blocks.COBBLESTONE);
        smelt("deepslate", Blocks.DEEPSLATE, Blocks.COBBLED_DEEPSLATE);
        smelt("smooth_stone", Blocks.SMOOTH_STONE, Blocks.STONE);
        smelt("smooth_sandstone", Blocks.SMOOTH_SANDSTONE, Blocks.SANDSTONE);
        smelt("smooth_basalt", Blocks.SMOOTH_BASALT, Blocks.BASALT);
        smelt("smooth_quartz", Blocks.SMOOTH_QUARTZ, Items.QUARTZ_BLOCK);
        smelt("cracked_stone_bricks", Blocks.CRACKED_STONE_BRICKS, Blocks.STONE_BRICKS);
        smelt("cracked_deepslate_bricks", Blocks.CRACKED_DEEPSLATE_BRICKS, Blocks.DEEPSLATE_BRICKS);
        smelt("cracked_deepslate_tiles", Blocks.CRACKED_DEEPSLATE_TILES, Blocks.DEEPSLATE_TILES);
        smelt("cracked_polished_blackstone_bricks", Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS, Blocks.POLISHED_BLACKSTONE_BRICKS);
    }

    /**
     * For the host: the recipe files ({@code data/<ns>/recipe/<path>.json} by id), each read through
     * the codec of the serializer its "type" names. A file that cannot be read is left out, with a
     * line on standard error, as the game logs it.
     */
    public void apply(Map<ResourceLocation, JsonObject> files) {
        files.forEach((id, json) -> {
            RecipeSerializer<?> serializer = json.has("type")
                    ? BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.tryParse(json.get("type").getAsString())) : null;
            DataResult<? extends Recipe<?>> recipe = serializer == null ? DataResult.error(() -> "unknown type " + json.get("type"))
                    : serializer.codec().codec().parse(JsonOps.INSTANCE, json);
            if (recipe.isSuccess()) recipes.add(new RecipeHolder<>(id, recipe.getOrThrow()));
            else System.err.println("[host] recipe " + id + ": " + recipe);
        });
    }

    private void smelt(String id, ItemLike result, ItemLike... inputs) {
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id),
                new SmeltingRecipe(Ingredient.of(inputs), new ItemStack(result))));
    }

    /** The first recipe of the type that matches the input. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes) {
            // The first match in list order wins: the built-in smelting recipes come first, then
            // data recipes in the order the files map gave them.
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }
}
