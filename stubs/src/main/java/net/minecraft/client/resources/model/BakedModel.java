// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A model ready to draw: its display placements and the sprite its particles use. */
public interface BakedModel {

    ItemTransforms getTransforms();

    TextureAtlasSprite getParticleIcon();
}
