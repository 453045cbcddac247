/*
 * Renders the Wizard entity as a mob, using a model baked from its own layer and one skin texture
 * for every instance.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.WizardEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the Wizard with its {@link WizardModel} and a fixed skin texture.
 */
public class WizardRenderer extends MobRenderer<WizardEntity, WizardModel> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("galriria", "wizard"), "main");

    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/wizard.png");

    public WizardRenderer(EntityRendererProvider.Context ctx) {
        // The model is baked from LAYER at construction, and 0.5 is the radius of the entity's
        // ground shadow.
        super(ctx, new WizardModel(ctx.bakeLayer(LAYER)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(WizardEntity entity) {
        // Ignores the entity, so every Wizard shares the same skin.
        return SKIN;
    }
}
