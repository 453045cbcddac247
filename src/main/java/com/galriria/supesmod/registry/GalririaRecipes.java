package com.galriria.supesmod.registry;

import com.galriria.supesmod.recipe.ShieldWashRecipe;
import com.galriria.supesmod.recipe.WebWingsRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for modded recipe serializers: the shield-wash and web-wings special crafting recipes.
 */
public final class GalririaRecipes {

    private GalririaRecipes() {}

    /**
     * The "galriria" namespace prefixes every id registered here, so the serializers become
     * galriria:shield_wash and galriria:web_wings, and recipe files must name them that way.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "galriria");

    /**
     * The supplier runs only when the registry event fires, so the serializer is built at
     * registration time and not when this class loads.
     */
    public static final DeferredHolder<RecipeSerializer<?>,
            SimpleCraftingRecipeSerializer<ShieldWashRecipe>> SHIELD_WASH =
            SERIALIZERS.register("shield_wash",
                    () -> new SimpleCraftingRecipeSerializer<>(ShieldWashRecipe::new));

    public static final DeferredHolder<RecipeSerializer<?>,
            SimpleCraftingRecipeSerializer<WebWingsRecipe>> WEB_WINGS =
            SERIALIZERS.register("web_wings",
                    () -> new SimpleCraftingRecipeSerializer<>(WebWingsRecipe::new));

    /** Wires the serializer DeferredRegister into the supplied mod event bus. */
    public static void register(IEventBus modEventBus) {
        // This has to run while the mod is being constructed, before registry events fire, or
        // get() on these holders fails.
        SERIALIZERS.register(modEventBus);
    }
}
