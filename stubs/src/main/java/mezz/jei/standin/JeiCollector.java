// Stand-in of JEI for galriria (the host's side of the JEI API): not JEI's code.
package mezz.jei.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableBuilder;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * What the host hands to a JEI plugin: one object for every registration, recording each call
 * so the host (and a test) can read back the categories, recipes, catalysts, subtypes,
 * descriptions and screen handlers the plugin registered. Nothing is drawn.
 */
public class JeiCollector implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration,
        ISubtypeRegistration, IGuiHandlerRegistration, IJeiHelpers, IGuiHelper {

    /** One laid-out slot of a recipe. */
    public record Slot(RecipeIngredientRole role, int x, int y, List<ItemStack> stacks) {}

    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    public final Map<ItemLike, List<Component>> ingredientInfo = new LinkedHashMap<>();
    public final Map<Class<?>, IGuiContainerHandler<?>> guiHandlers = new LinkedHashMap<>();

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        categories.addAll(List.of(recipeCategories));
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
        recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(list);
    }

    @Override
    public void addIngredientInfo(ItemLike item, Component... descriptionComponents) {
        ingredientInfo.computeIfAbsent(item, i -> new ArrayList<>()).addAll(List.of(descriptionComponents));
    }

    @Override
    public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) {
            catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(ingredient);
        }
    }

    @Override
    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        subtypes.put(item, interpreter);
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
            IGuiContainerHandler<T> guiHandler) {
        guiHandlers.put(guiClass, guiHandler);
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        // Gives an empty drawable that ignores the stack, where JEI's draws the item.
        return new IDrawable() {};
    }

    @Override
    public IDrawableBuilder drawableBuilder(ResourceLocation texture, int u, int v, int width, int height) {
        // The texture, u, v, width, height and the texture size are all ignored, and build gives
        // an empty drawable that draws nothing, unlike JEI's builder.
        return new IDrawableBuilder() {
            @Override
            public IDrawableBuilder setTextureSize(int textureWidth, int textureHeight) {
                return this;
            }

            @Override
            public IDrawable build() {
                return new IDrawable() {};
            }
        };
    }

    /** Lays out one recipe the way its category does, and returns the slots. */
    public <T> List<Slot> layout(IRecipeCategory<T> category, T recipe) {
        List<Slot> slots = new ArrayList<>();
        IRecipeLayoutBuilder builder = (role, x, y) -> {
            List<ItemStack> stacks = new ArrayList<>();
            slots.add(new Slot(role, x, y, stacks));
            return new IRecipeSlotBuilder() {
                @Override
                public IRecipeSlotBuilder addItemStack(ItemStack stack) {
                    stacks.add(stack);
                    return this;
                }

                @Override
                public IRecipeSlotBuilder addItemStacks(List<ItemStack> list) {
                    stacks.addAll(list);
                    return this;
                }
            };
        };
        // Passes an empty focus group, where JEI passes the ingredients the player is looking up.
        category.setRecipe(builder, recipe, new IFocusGroup() {});
        return slots;
    }
}
