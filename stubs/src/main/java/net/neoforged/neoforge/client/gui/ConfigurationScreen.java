// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/** The config screen NeoForge builds from a mod's registered config specs. */
public class ConfigurationScreen extends Screen {

    /**
     * Here the parent is ignored and no settings are shown, unlike NeoForge's screen.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId()));
    }
}
