// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

/** A player's skin texture and which arm model (wide or slim) it is drawn on. */
public record PlayerSkin(ResourceLocation texture, Model model) {

    public enum Model {
        WIDE, SLIM
    }
}
