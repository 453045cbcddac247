// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** A renderer that layers draw on top of: its model and texture. */
public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {

    M getModel();

    ResourceLocation getTextureLocation(T entity);
}
