// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Something drawn each frame on a screen. */
@FunctionalInterface
public interface Renderable {

    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
