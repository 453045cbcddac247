// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.gui.drawable;

/** Something JEI can draw (a texture region, an item icon). */
public interface IDrawable {
}
