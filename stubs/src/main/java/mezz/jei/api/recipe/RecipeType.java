// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/** Names one kind of recipe JEI shows, and the class of its recipe objects. */
public record RecipeType<T>(ResourceLocation getUid, Class<? extends T> getRecipeClass) {

    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(namespace, path), recipeClass);
    }
}
