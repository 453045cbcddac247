/*
 * Renders the irradiated spider through the vanilla spider renderer. Every instance gets the same
 * fixed texture, and the whole model is drawn at 70% size.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.entity.IrradiatedSpider;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.resources.ResourceLocation;

/** The vanilla spider, drawn smaller and with its own texture. */
public class IrradiatedSpiderRenderer extends SpiderRenderer<IrradiatedSpider> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/irradiated_spider.png");

    public IrradiatedSpiderRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Replaces the shadow radius that the superclass constructor set, sizing the shadow for
        // the smaller body.
        this.shadowRadius = 0.5F;
    }

    @Override
    public ResourceLocation getTextureLocation(IrradiatedSpider entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(IrradiatedSpider entity, PoseStack poseStack, float partialTickTime) {
        // Scales all three axes by the same 0.7, so proportions stay those of a vanilla spider.
        poseStack.scale(0.7F, 0.7F, 0.7F);
    }
}
