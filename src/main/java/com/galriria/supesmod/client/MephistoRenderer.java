/*
 * A mob renderer that pairs MephistoModel, baked from the LAYER location, with one fixed skin for
 * every Mephisto. It adds no layers of its own.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.MephistoEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws Mephisto with his horned {@link MephistoModel} and a fixed skin texture.
 */
public class MephistoRenderer extends MobRenderer<MephistoEntity, MephistoModel> {

    /**
     * This must match the key the Mephisto layer definition is registered under, or baking it
     * fails.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("galriria", "mephisto"), "main");

    /**
     * Resolved once and returned for every entity.
     */
    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/mephisto.png");

    /**
     * The layer is baked when the renderer is built, so its definition must be registered before
     * then.
     */
    public MephistoRenderer(EntityRendererProvider.Context ctx) {
        // The 0.5 is the shadow radius.
        super(ctx, new MephistoModel(ctx.bakeLayer(LAYER)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(MephistoEntity entity) {
        return SKIN;
    }
}
