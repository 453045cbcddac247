// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.model;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Something that can be drawn into a vertex buffer with a texture's render type. */
public abstract class Model {

    protected final Function<ResourceLocation, RenderType> renderType;

    public Model(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    public final RenderType renderType(ResourceLocation texture) {
        return renderType.apply(texture);
    }

    /** Colour is packed ARGB. */
    public abstract void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color);

    public final void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        renderToBuffer(pose, consumer, light, overlay, -1);
    }
}
