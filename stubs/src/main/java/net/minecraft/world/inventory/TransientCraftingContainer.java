// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/** A menu's crafting grid, width by height, row by row; each change tells the menu. */
public class TransientCraftingContainer extends SimpleContainer {
    private final AbstractContainerMenu menu;
    private final int width;
    private final int height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.menu = menu;
        this.width = width;
        this.height = height;
    }

    @Override
    public void setChanged() {
        // The game's grid does nothing in setChanged and tells the menu from setItem and
        // removeItem instead.
        menu.slotsChanged(this);
    }

    public CraftingInput asCraftInput() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++) items.add(getItem(i));
        return CraftingInput.of(width, height, items);
    }
}
