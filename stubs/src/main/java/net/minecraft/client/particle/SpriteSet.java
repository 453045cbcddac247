// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The frames of an animated particle. */
public interface SpriteSet {

    /** The frame for a particle this far through its life. */
    TextureAtlasSprite get(int age, int lifetime);
}
