// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.gui.drawable;

/** Builds a drawable from a region of a texture. */
public interface IDrawableBuilder {

    IDrawableBuilder setTextureSize(int width, int height);

    IDrawable build();
}
