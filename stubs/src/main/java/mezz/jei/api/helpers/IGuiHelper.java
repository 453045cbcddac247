// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Makes drawables for categories. */
public interface IGuiHelper {

    IDrawable createDrawableItemStack(ItemStack stack);

    IDrawableBuilder drawableBuilder(ResourceLocation texture, int u, int v, int width, int height);
}
