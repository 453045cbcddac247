package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.recipe.WebWingsRecipe;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;

import org.junit.jupiter.api.Test;

/**
 * Job 38: the special crafting recipes, read from the mod's recipe files through the serializer
 * each names, given a crafting grid as the crafting menu hands it over.
 */
class SpecialRecipesTest extends HostTest {

    private static CraftingRecipe recipe(String id) throws IOException {
        JsonElement json;
        try (InputStream in = SpecialRecipesTest.class.getResourceAsStream("/data/galriria/recipe/" + id + ".json")) {
            json = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(
                ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString()));
        return (CraftingRecipe) serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    /** What the crafting grid's result slot shows for these items in a 3x3 grid, or nothing. */
    private static ItemStack craft(CraftingRecipe recipe, ItemStack... items) {
        List<ItemStack> grid = new ArrayList<>(Arrays.asList(items));
        while (grid.size() < 9) grid.add(1, ItemStack.EMPTY);
        CraftingInput input = CraftingInput.of(3, 3, grid);
        if (!recipe.matches(input, player().level())) return ItemStack.EMPTY;
        return recipe.assemble(input, player().level().registryAccess());
    }

    @Test
    void webWingsGoOnASpiderManChestplateInTheirColour() throws IOException {
        CraftingRecipe recipe = recipe("web_wings");
        ItemStack chest = new ItemStack(GalririaItems.SPIDER_MAN_CHESTPLATE.get());
        ItemStack dyed = new ItemStack(GalririaItems.WEB_WINGS.get());
        dyed.set(DataComponents.DYED_COLOR, new DyedItemColor(0xFF123456, true));

        ItemStack winged = craft(recipe, chest, dyed);
        assertTrue(winged.is(GalririaItems.SPIDER_MAN_CHESTPLATE.get()));
        assertEquals(0x123456, winged.get(GalririaDataComponents.WEB_WINGS.get()));
        assertEquals(WebWingsRecipe.PLAIN, craft(recipe, chest, new ItemStack(GalririaItems.WEB_WINGS.get()))
                .get(GalririaDataComponents.WEB_WINGS.get()));

        // A chestplate that already wears wings, the cowl, or a second pair: no result.
        assertTrue(craft(recipe, winged, dyed).isEmpty());
        assertTrue(craft(recipe, new ItemStack(GalririaItems.SPIDER_MAN_HELMET.get()), dyed).isEmpty());
        assertTrue(craft(recipe, chest, dyed, dyed.copy()).isEmpty());
    }

    @Test
    void shieldWashLeavesThePlainVibraniumShield() throws IOException {
        CraftingRecipe recipe = recipe("shield_wash");
        ItemStack painted = new ItemStack(GalririaItems.CAPTAIN_SHIELD.get());
        painted.set(DataComponents.CUSTOM_NAME, Component.literal("Sentinel"));

        ItemStack washed = craft(recipe, new ItemStack(Items.WATER_BUCKET), painted);
        assertTrue(washed.is(GalririaItems.VIBRANIUM_SHIELD.get()));
        assertEquals("Sentinel", washed.get(DataComponents.CUSTOM_NAME).getString());

        // The plain shield has no paint to wash; one bucket washes one shield.
        assertTrue(craft(recipe, new ItemStack(GalririaItems.VIBRANIUM_SHIELD.get()), new ItemStack(Items.WATER_BUCKET))
                .isEmpty());
        assertTrue(craft(recipe, painted, new ItemStack(GalririaItems.STEALTH_SHIELD.get()),
                new ItemStack(Items.WATER_BUCKET)).isEmpty());
    }
}
