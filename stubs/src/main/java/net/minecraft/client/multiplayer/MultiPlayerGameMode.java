// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

/** The client's side of the game mode and of menu clicks. */
public class MultiPlayerGameMode {

    private final Minecraft minecraft;
    private GameType localMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** For the host: the mode the server gave the player. */
    public void setLocalMode(GameType mode) {
        localMode = mode;
    }

    public GameType getPlayerMode() {
        return localMode;
    }

    /**
     * A button of the open menu was clicked: the game's click packet hands it to the server's
     * player, whose menu takes it if it is still the one with that container id.
     */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        // Only the server player's menu is run here, in the same process; the game sends a click
        // packet instead.
        if (minecraft.level.linked.getEntity(minecraft.player.getId()) instanceof ServerPlayer server
                && server.containerMenu.containerId == containerId
                && server.containerMenu.clickMenuButton(server, buttonId))
            server.containerMenu.broadcastChanges();
    }

    /** A slot of the open menu was clicked: the click packet hands it to the server's menu, as above. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType type, Player player) {
        // The game also applies the click to the client player's own menu before sending the
        // packet, which this stub skips.
        if (minecraft.level.linked.getEntity(player.getId()) instanceof ServerPlayer server
                && server.containerMenu.containerId == containerId) {
            server.containerMenu.clicked(slotId, mouseButton, type, server);
            server.containerMenu.broadcastChanges();
        }
    }
}
