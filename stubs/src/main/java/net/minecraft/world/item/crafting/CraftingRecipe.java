// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.crafting;

/** A crafting-table recipe. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    CraftingBookCategory category();

    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }
}
