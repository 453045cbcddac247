// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The skins a player without one of their own gets: wide or slim, chosen by the player's id. */
public class DefaultPlayerSkin {

    private static final PlayerSkin WIDE =
            new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);
    private static final PlayerSkin SLIM =
            new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), PlayerSkin.Model.SLIM);

    public static ResourceLocation getDefaultTexture() {
        return WIDE.texture();
    }

    public static PlayerSkin get(UUID id) {
        // Only two skins here, picked by the hash's low bit; the game picks among more default
        // skins by the id's hash.
        return (id.hashCode() & 1) == 0 ? WIDE : SLIM;
    }
}
