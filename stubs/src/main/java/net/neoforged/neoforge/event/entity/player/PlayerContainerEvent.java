// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** An event about the menu a player has open. */
public class PlayerContainerEvent extends PlayerEvent {

    /**
     * Holds no menu, unlike NeoForge, whose event gives the opened menu through getContainer.
     */
    public PlayerContainerEvent(Player player) {
        super(player);
    }

    /** Posted when a menu has opened. */
    public static class Open extends PlayerContainerEvent {
        public Open(Player player) {
            super(player);
        }
    }
}
