// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** HUD layers drawn in order. */
public class LayeredDraw {

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
