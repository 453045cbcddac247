// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input screen. */
public class ChatScreen extends Screen {

    /**
     * The initial text is ignored; the game puts it in the input line.
     */
    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
    }
}
