/*
 * Fits wings onto a Spider-Man chestplate as a crafting recipe. matches accepts exactly one
 * unfitted chestplate plus one pair of wings, in any slots, and assemble copies that chestplate
 * with the wing colour stored in the WEB_WINGS component. fitted and colour read that component
 * back for the rest of the mod.
 */
package com.galriria.supesmod.recipe;

import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;
import com.galriria.supesmod.registry.GalririaRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A Spider-Man chestplate + the wings make the suit's wings.
 *
 * <p>Dyed wings keep their colour on the chestplate; undyed wings take {@link #PLAIN}.
 */
public class WebWingsRecipe extends CustomRecipe {
    /** The colour of undyed wings. */
    public static final int PLAIN = 0xE4E7EC;

    public WebWingsRecipe(CraftingBookCategory category) {
        super(category);
    }

    /** A Spider-Man <em>chestplate</em> — not the cowl, not the boots. */
    public static boolean fits(ItemStack stack) {
        return stack.getItem() instanceof HeroSuitItem suit
            && suit.suit() == HeroSuit.SPIDER_MAN
            && suit.getType() == ArmorItem.Type.CHESTPLATE;
    }

    /** Whether the chestplate already wears wings. */
    public static boolean fitted(ItemStack stack) {
        // Only presence is tested, so a chestplate holding any colour, PLAIN included, counts as
        // fitted.
        return stack.has(GalririaDataComponents.WEB_WINGS.get());
    }

    public static int colour(ItemStack stack) {
        Integer rgb = stack.get(GalririaDataComponents.WEB_WINGS.get());
        // A chestplate with no component reports PLAIN, the same as one fitted with undyed wings.
        return rgb == null ? PLAIN : rgb;
    }

    private static boolean wings(ItemStack stack) {
        return stack.is(GalririaItems.WEB_WINGS.get());
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        boolean chest = false;
        boolean pair = false;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            // A chestplate that already wears wings fails this test, is not wings either, and so
            // rejects the whole grid rather than being skipped.
            if (!chest && fits(stack) && !fitted(stack)) {
                chest = true;
            } else if (!pair && wings(stack)) {
                pair = true;
            } else {
                return false; // a second chestplate, a second pair, anything else
            }
        }
        // An empty grid leaves both flags false and does not match.
        return chest && pair;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack chest = ItemStack.EMPTY;
        int rgb = PLAIN;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            // Empty slots fail both tests and are passed over; the fitted check is left to
            // matches.
            if (fits(stack)) {
                chest = stack;
            } else if (wings(stack)) {
                DyedItemColor dye = stack.get(DataComponents.DYED_COLOR);
                // The mask drops any alpha bits, so 0xFF112233 is stored as 0x112233.
                if (dye != null) rgb = dye.rgb() & 0xFFFFFF;
            }
        }
        if (chest.isEmpty()) return ItemStack.EMPTY;
        // Copying keeps the chestplate's other components on the result.
        ItemStack out = chest.copyWithCount(1);
        out.set(GalririaDataComponents.WEB_WINGS.get(), rgb);
        return out;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Two slots are needed, one for each item, so a 1x1 grid never fits.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return GalririaRecipes.WEB_WINGS.get();
    }
}
