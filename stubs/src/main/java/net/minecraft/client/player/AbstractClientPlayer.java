// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees one. The stand-in has no skin server, so each has the default skin for its id. */
public abstract class AbstractClientPlayer extends Player {

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at the origin at angle 0, unlike the game, which uses the level's shared spawn.
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(getUUID());
    }
}
