/*
 * A special crafting recipe with no fixed shape. matches accepts a grid holding exactly one
 * painted vibranium shield and one water bucket, in any slots, with every other slot empty, and
 * assemble turns that shield into the plain one. painted is the test both use: any
 * VibraniumShieldItem except the registered plain shield.
 */
package com.galriria.supesmod.recipe;

import com.galriria.supesmod.item.VibraniumShieldItem;
import com.galriria.supesmod.registry.GalririaItems;
import com.galriria.supesmod.registry.GalririaRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A painted vibranium shield + a water bucket wash the paint off: the result is the plain
 * vibranium shield. The bucket comes back empty, as a bucket's crafting remainder.
 */
public class ShieldWashRecipe extends CustomRecipe {

    public ShieldWashRecipe(CraftingBookCategory category) {
        super(category);
    }

    /** The captain's, stealth and US Agent shields: every vibranium shield but the plain one. */
    private static boolean painted(ItemStack stack) {
        // The plain shield fails here, so washing it never matches; neither does a shield that is
        // not vibranium.
        return stack.getItem() instanceof VibraniumShieldItem && !stack.is(GalririaItems.VIBRANIUM_SHIELD.get());
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // One flag for each role; each may be filled once.
        boolean shield = false;
        boolean water = false;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            // Grid order does not matter: each item is checked against whichever role is still
            // open. A bucket placed before the shield fills water first, and the shield then fills
            // its own role.
            if (!shield && painted(stack)) {
                shield = true;
            } else if (!water && stack.is(Items.WATER_BUCKET)) {
                water = true;
            } else {
                return false; // a second shield, a second bucket, anything else
            }
        }
        // An empty grid, a lone shield or a lone bucket all end here as false.
        return shield && water;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        for (int i = 0; i < input.size(); i++) {
            // Takes the first painted shield found; matches has already made sure there is exactly
            // one.
            ItemStack stack = input.getItem(i);
            // The plain shield keeps the painted one's other components, such as its enchantments.
            if (painted(stack)) return stack.transmuteCopy(GalririaItems.VIBRANIUM_SHIELD.get(), 1);
        }
        // Reached only for a grid that matches would have rejected.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // A shield and a bucket need at least two slots.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // The serializer registered for this recipe, through which recipe data names this type.
        return GalririaRecipes.SHIELD_WASH.get();
    }
}
