// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.FurnaceScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.MenuType;

/** The screen that opens for each menu type. */
public class MenuScreens {

    /** The game's own menu types and their screens, which the mods' registrations add to. */
    public static Map<MenuType<?>, ScreenConstructor<?, ?>> gameScreens() {
        // Only three menu types get screens here; the game maps every menu type it has, merchants
        // included.
        Map<MenuType<?>, ScreenConstructor<?, ?>> screens = new HashMap<>();
        screens.put(MenuType.ANVIL, (ScreenConstructor<AnvilMenu, AnvilScreen>) AnvilScreen::new);
        screens.put(MenuType.CRAFTING, (ScreenConstructor<CraftingMenu, CraftingScreen>) CraftingScreen::new);
        screens.put(MenuType.FURNACE, (ScreenConstructor<FurnaceMenu, FurnaceScreen>) FurnaceScreen::new);
        return screens;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
