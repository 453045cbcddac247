// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.gui.ingredient;

/** The slots of a recipe as laid out, when the recipe is drawn. */
public interface IRecipeSlotsView {
}
