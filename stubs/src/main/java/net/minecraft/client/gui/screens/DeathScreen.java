// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The screen shown while the player is dead. */
public class DeathScreen extends Screen {

    /**
     * Both arguments are dropped; the game shows them.
     */
    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable("deathScreen.title"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
