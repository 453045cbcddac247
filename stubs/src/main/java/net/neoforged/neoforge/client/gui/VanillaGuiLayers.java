// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/** The names of the game's own HUD layers. */
public final class VanillaGuiLayers {

    private VanillaGuiLayers() {}

    public static final ResourceLocation FOOD_LEVEL = ResourceLocation.withDefaultNamespace("food_level");
}
