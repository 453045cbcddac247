// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.gui.builder;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** One slot of a recipe's layout and the stacks it shows. */
public interface IRecipeSlotBuilder {

    IRecipeSlotBuilder addItemStack(ItemStack stack);

    IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks);
}
