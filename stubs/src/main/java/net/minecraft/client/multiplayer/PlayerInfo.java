// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

/** A player on the server's player list, as the client knows them. */
public class PlayerInfo {

    private final UUID id;

    public PlayerInfo(UUID id) {
        this.id = id;
    }

    public PlayerSkin getSkin() {
        // Always the id's default skin; the game fetches the profile's own skin.
        return DefaultPlayerSkin.get(id);
    }
}
