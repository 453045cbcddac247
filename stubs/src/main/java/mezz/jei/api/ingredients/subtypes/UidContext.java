// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.ingredients.subtypes;

/** Whether a subtype is asked for an ingredient list or for a recipe. */
public enum UidContext {
    Ingredient,
    Recipe
}
