// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.registration;

import java.util.List;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public interface IRecipeRegistration {

    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);

    void addIngredientInfo(ItemLike item, Component... descriptionComponents);
}
