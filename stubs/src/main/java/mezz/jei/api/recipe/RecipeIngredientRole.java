// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.recipe;

/** What a slot of a shown recipe holds. */
public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST
}
