/*
 * Shows machine recipes from MachineRecipes.Shown in JEI, drawing them on a panel cropped from the
 * machine's own GUI texture. A Layout holds every position in texture pixels, and localX and
 * localY turn those into panel coordinates by subtracting the crop origin. setRecipe places the
 * input and output slots with those converted positions, and draw animates a progress track on the
 * same panel. The plugin builds one instance per machine type, each with its own Layout.
 */
package com.galriria.supesmod.compat.jei;

import com.galriria.supesmod.client.screen.Anim;
import com.galriria.supesmod.recipe.MachineRecipes;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A machine screen shown in JEI: one panel cropped from the machine's own
 * texture, with the slots at the screen's positions.
 */
public class MachineCategory implements IRecipeCategory<MachineRecipes.Shown> {
    /**
     * This field is fixed per instance. JEI matches recipes to this category by this type.
     */
    private final RecipeType<MachineRecipes.Shown> type;
    private final Component title;
    private final IDrawable icon;
    private final IDrawable background;
    private final Layout layout;

    /**
     * Where a machine keeps things on its own texture, in the texture's
     * coordinates: the crop that JEI cuts out, and the marks measured against it.
     */
    public record Layout(ResourceLocation texture, int cropX, int cropY, int width, int height,
            int[] inputsX, int[] inputsY, int outX, int outY,
            int trackX, int trackY, int trackW, int trackH, int tint) {
        /**
         * Converts a texture x into a panel x. For example, a centrifuge input at 44 with crop 38
         * becomes 6.
         */
        public int localX(int tex) {
            return tex - cropX;
        }

        public int localY(int tex) {
            return tex - cropY;
        }
    }

    public MachineCategory(RecipeType<MachineRecipes.Shown> type, Component title,
            ItemStack iconStack, Layout layout, IGuiHelper guiHelper) {
        this.type = type;
        this.title = title;
        this.layout = layout;
        // The icon is drawn from the machine's item stack, built once here and reused.
        this.icon = guiHelper.createDrawableItemStack(iconStack);
        // The crop is read from a sheet declared as 176 by 166, so cropX, cropY, width and height
        // are pixels on that sheet.
        this.background = guiHelper.drawableBuilder(layout.texture(),
                layout.cropX(), layout.cropY(), layout.width(), layout.height()).setTextureSize(176, 166).build();
    }

    @Override
    public RecipeType<MachineRecipes.Shown> getRecipeType() {
        return type;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public int getWidth() {
        // The category size is the crop size, so the panel and the background always match.
        return layout.width();
    }

    @Override
    public int getHeight() {
        return layout.height();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, MachineRecipes.Shown r, IFocusGroup group) {
        List<List<ItemStack>> inputs = r.inputs();
        // Inputs pair with layout positions by index, and the loop stops at the shorter of the
        // two. Any recipe inputs beyond the layout's positions get no slot. inputsY must be at
        // least as long as inputsX.
        for (int i = 0; i < inputs.size() && i < layout.inputsX().length; i++) {
            // Each input slot gets all of its alternative stacks, and JEI cycles through them in
            // that one slot.
            b.addSlot(RecipeIngredientRole.INPUT, layout.localX(layout.inputsX()[i]), layout.localY(layout.inputsY()[i]))
                    .addItemStacks(inputs.get(i));
        }
        // The output slot is always added, even when the recipe has no inputs.
        b.addSlot(RecipeIngredientRole.OUTPUT, layout.localX(layout.outX()), layout.localY(layout.outY()))
                .addItemStack(r.result());
    }

    @Override
    public void draw(MachineRecipes.Shown r, IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
        // A looping sweep rather than a bar tied to a recipe duration.
        float sweep = (Anim.time() * 0.35f) % 1f;
        // The track is placed with the same texture-to-panel conversion as the slots. For the
        // mixer, the track at (100, 33) is drawn at (76, 21), 16 by 6.
        Anim.bar(g, layout.localX(layout.trackX()), layout.localY(layout.trackY()),
                layout.trackW(), layout.trackH(), sweep, layout.tint());
    }
}
