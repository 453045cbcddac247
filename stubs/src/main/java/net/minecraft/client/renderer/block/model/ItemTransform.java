// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

/** A model's placement in one display context. The stand-in's models have none, so it moves nothing. */
public class ItemTransform {

    public static final ItemTransform NO_TRANSFORM = new ItemTransform();

    public void apply(boolean leftHand, PoseStack pose) {
    }
}
