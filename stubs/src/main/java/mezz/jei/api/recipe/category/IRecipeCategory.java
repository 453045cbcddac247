// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.recipe.category;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** One page of JEI: how the recipes of one type are laid out and drawn. */
public interface IRecipeCategory<T> {

    RecipeType<T> getRecipeType();

    Component getTitle();

    @Nullable
    IDrawable getIcon();

    @Nullable
    default IDrawable getBackground() {
        return null;
    }

    /**
     * Stays 0 even when getBackground gives a drawable, unlike JEI's default, which takes the
     * background's width; getHeight is the same.
     */
    default int getWidth() {
        return 0;
    }

    default int getHeight() {
        return 0;
    }

    void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses);

    default void draw(T recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX,
            double mouseY) {}
}
