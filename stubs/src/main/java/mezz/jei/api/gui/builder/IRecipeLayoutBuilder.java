// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

/** Collects the slots of one recipe's layout. */
public interface IRecipeLayoutBuilder {

    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);
}
