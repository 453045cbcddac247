// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.entity.player.Player;

/** The client's connection. In single player the player list is the players of the client's level. */
public class ClientPacketListener {

    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Null for a player not on the list. */
    public PlayerInfo getPlayerInfo(UUID id) {
        if (minecraft.level == null) return null;
        // A new PlayerInfo is made on every call, while the game's listener hands back the one
        // entry it keeps for each player.
        for (Player p : minecraft.level.players()) if (p.getUUID().equals(id)) return new PlayerInfo(id);
        return null;
    }

    /** The game's rename packet: the server player's open anvil takes the name. */
    public void renameItem(String name) {
        if (minecraft.level.linked.getEntity(minecraft.player.getId()) instanceof ServerPlayer server
                && server.containerMenu instanceof AnvilMenu anvil) anvil.setItemName(name);
    }
}
