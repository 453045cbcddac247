/*
 * Renders the inheritor mob with the player-proportioned humanoid model and one fixed texture for
 * every instance.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.InheritorEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/** Draws an inheritor, a titan's human carrier, as a plain person on the player model. */
public class InheritorRenderer extends HumanoidMobRenderer<InheritorEntity, HumanoidModel<InheritorEntity>> {

    /**
     * Built once and returned for every entity, so no path is assembled per frame.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/inheritor.png");

    public InheritorRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius, the same for every inheritor.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(InheritorEntity entity) {
        // The titan inside doesn't show; every inheritor looks the same.
        return TEXTURE;
    }
}
