/*
 * Lays out Stark workbench suit builds in JEI over a fixed crop of the workbench texture.
 * setRecipe walks the build's pattern grid and looks up each character in the build's key, placing
 * one slot per cell that has an item. Characters listed as kept become catalyst slots rather than
 * consumed inputs. The finished item sits in a fixed output slot, and draw adds animated guide
 * lines and a work bar on top of the panel.
 */
package com.galriria.supesmod.compat.jei;

import com.galriria.supesmod.block.entity.SuitBuild;
import com.galriria.supesmod.client.screen.Anim;

import java.util.function.Supplier;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Suit builds laid out on the workbench panel: the pattern's parts on the left,
 * kept parts shown as catalysts, and the finished piece on the right.
 */
public class SuitBuildCategory implements IRecipeCategory<SuitBuild> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("galriria",
            "textures/gui/stark_workbench.png");
    /**
     * This is the crop origin and size on the 176 by 166 sheet. WIDTH and HEIGHT also give the
     * category's size.
     */
    private static final int CROP_X = 24, CROP_Y = 12, WIDTH = 124, HEIGHT = 64;

    private final RecipeType<SuitBuild> type;
    private final IDrawable icon;
    private final IDrawable background;

    public SuitBuildCategory(RecipeType<SuitBuild> type, ItemStack iconStack, IGuiHelper guiHelper) {
        this.type = type;
        // The icon is built once from the workbench item stack passed in by the plugin.
        this.icon = guiHelper.createDrawableItemStack(iconStack);
        // JEI crops inside the texture rather than stretching it, so point it at
        // the panel.
        this.background = guiHelper.drawableBuilder(TEXTURE, CROP_X, CROP_Y, WIDTH, HEIGHT).setTextureSize(176, 166)
                .build();
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public void draw(SuitBuild r, IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
        // Two traced guide lines across the panel and a looping work bar.
        Anim.trace(g, 66, 14, 92, 0x78D2FF, 0.8f);
        Anim.trace(g, 66, 50, 92, 0x78D2FF, 0.8f);
        // The work bar uses the same 0.35 rate and wrap to the range up to 1 as the machine
        // categories, so all the bars sweep at one pace.
        float work = (Anim.time() * 0.35f) % 1f;
        // Unlike MachineCategory, the bar's coordinates are written directly in panel space rather
        // than converted from texture coordinates.
        Anim.bar(g, 66, 28, 26, 6, work, 0x78D2FF);
    }

    @Override
    public RecipeType<SuitBuild> getRecipeType() {
        return type;
    }

    @Override
    public Component getTitle() {
        // The title is built from the lang key on each call rather than stored.
        return Component.translatable("jei.galriria.category.stark_workbench");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, SuitBuild r, IFocusGroup group) {
        String[] pattern = r.pattern();
        // Rows may differ in length, because each row's own length bounds the inner loop.
        for (int y = 0; y < pattern.length; y++) {
            for (int x = 0; x < pattern[y].length(); x++) {
                char ch = pattern[y].charAt(x);
                // A character with no key entry leaves its cell empty. No slot is added there, but
                // the cell still takes up grid space.
                Supplier<Item> key = r.key().get(ch);
                if (key == null)
                    continue;
                // Parts in the kept set are not used up by the build, so they are shown as
                // catalysts.
                boolean kept = r.kept().contains(ch);
                // Cells are 18 pixels apart from (6, 5). For example, column 2 of row 1 goes at
                // (42, 23).
                b.addSlot(kept ? RecipeIngredientRole.CATALYST : RecipeIngredientRole.INPUT,
                        6 + x * 18, 5 + y * 18).addItemStack(new ItemStack(key.get()));
            }
        }
        // The output position is fixed whatever the pattern size, so a wide pattern can reach it.
        // A fourth column would start at x 60, while the output starts at 100.
        b.addSlot(RecipeIngredientRole.OUTPUT, 100, 23).addItemStack(new ItemStack(r.result().get()));
    }
}
