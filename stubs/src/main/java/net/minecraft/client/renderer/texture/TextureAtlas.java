// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A texture sheet of named sprites; a sprite is made the first time it is asked for. */
public class TextureAtlas extends AbstractTexture {

    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // The game gives its missing-texture sprite for a name that was not stitched.
        return sprites.computeIfAbsent(name, TextureAtlasSprite::new);
    }
}
