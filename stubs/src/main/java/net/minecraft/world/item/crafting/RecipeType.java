// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.crafting;

/** A kind of recipe (crafting, smelting). */
public interface RecipeType<T extends Recipe<?>> {
    /**
     * The game also has blasting, smoking, campfire cooking, stonecutting and smithing types,
     * which this stub lacks.
     */
    RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>() {
        @Override
        public String toString() {
            return "crafting";
        }
    };
    RecipeType<SmeltingRecipe> SMELTING = new RecipeType<>() {
        @Override
        public String toString() {
            return "smelting";
        }
    };
}
