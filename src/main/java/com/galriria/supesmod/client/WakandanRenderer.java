/*
 * Renders every WakandanEntity with a single model built from a baked layer and one fixed texture,
 * whatever the entity's state.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.WakandanEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** One model and one fixed skin for every Wakandan. */
public class WakandanRenderer extends MobRenderer<WakandanEntity, WakandanModel> {

    /**
     * Layer location that the constructor bakes; a layer definition must be registered under it
     * before renderers are created.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("galriria", "wakandan"), "main");
    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/wakandan.png");

    public WakandanRenderer(EntityRendererProvider.Context context) {
        // The final argument is the shadow radius in blocks.
        super(context, new WakandanModel(context.bakeLayer(LAYER)), 0.4f);
    }

    @Override
    public ResourceLocation getTextureLocation(WakandanEntity entity) {
        return SKIN;
    }
}
