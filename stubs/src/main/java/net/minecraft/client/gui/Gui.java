// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import standin.Loopback;
import standin.Out;

/** The in-game HUD: the stand-in shows its action-bar message as an output line. */
public class Gui {

    public void setOverlayMessage(Component message, boolean animateColor) {
        // The animateColor flag is ignored here; the game cycles the message's colours with it.
        Out.line("[actionbar" + Loopback.viewer() + "] " + message.getString());
    }
}
