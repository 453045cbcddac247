// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.recipe;

/** The ingredients the player is looking up, when a recipe is laid out. */
public interface IFocusGroup {
}
