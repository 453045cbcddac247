// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A model ready to draw: its display placements and the sprite its particles use. */
public interface BakedModel {

    ItemTransforms getTransforms();

    TextureAtlasSprite getParticleIcon();

    /** Whether the model is "builtin/entity": the item's own renderer draws it. */
    default boolean isCustomRenderer() {
        // The game leaves this abstract, and each of its models answers for itself.
        return false;
    }
}
