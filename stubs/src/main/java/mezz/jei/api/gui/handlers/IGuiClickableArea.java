// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.gui.handlers;

import mezz.jei.api.recipe.RecipeType;

/** A region of a screen that opens the recipes of some types when clicked (nothing clicks here). */
public interface IGuiClickableArea {

    static IGuiClickableArea createBasic(int xPos, int yPos, int width, int height, RecipeType<?>... recipeTypes) {
        // Ignores all arguments, while JEI's version opens these recipe types on click.
        return new IGuiClickableArea() {};
    }
}
