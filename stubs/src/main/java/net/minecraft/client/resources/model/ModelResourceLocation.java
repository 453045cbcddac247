// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** Names a baked model: a model id and a variant ("standalone" for models loaded on their own). */
public record ModelResourceLocation(ResourceLocation id, String variant) {

    public static ModelResourceLocation standalone(ResourceLocation id) {
        return new ModelResourceLocation(id, "standalone");
    }
}
