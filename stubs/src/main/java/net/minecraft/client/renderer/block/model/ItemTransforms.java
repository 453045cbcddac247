// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.world.item.ItemDisplayContext;

/** A model's placement per display context (none in the stand-in). */
public class ItemTransforms {

    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();

    public ItemTransform getTransform(ItemDisplayContext context) {
        return ItemTransform.NO_TRANSFORM;
    }
}
