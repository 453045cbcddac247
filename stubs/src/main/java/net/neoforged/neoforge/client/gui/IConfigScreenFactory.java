// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Makes a mod's config screen, opened from the mod list. */
@FunctionalInterface
public interface IConfigScreenFactory {

    Screen createScreen(ModContainer container, Screen modListScreen);
}
