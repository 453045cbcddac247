// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The recipe types of the game itself that JEI shows. */
public final class RecipeTypes {

    private RecipeTypes() {}

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final RecipeType<RecipeHolder> CRAFTING =
            RecipeType.create("minecraft", "crafting", RecipeHolder.class);
}
