// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Names a model layer: a model id and the layer within it. */
public record ModelLayerLocation(ResourceLocation model, String layer) {

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
