// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

/** Mod-bus event: mods say which screen opens for each of their menu types. */
public class RegisterMenuScreensEvent extends Event {

    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = MenuScreens.gameScreens();

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType,
            MenuScreens.ScreenConstructor<M, U> factory) {
        // A second factory for the same menu type silently replaces the first here, whereas the
        // game's own screen registration throws on a duplicate.
        screens.put(menuType, factory);
    }

    /** For the host: the screen factory of each menu type. */
    public Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> getScreens() {
        return screens;
    }
}
