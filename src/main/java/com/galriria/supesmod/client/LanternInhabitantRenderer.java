/*
 * A humanoid mob renderer on the player model whose texture path is built for each entity from its
 * kind's id. Each kind's size is left to the living renderer through the scale attribute.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.LanternInhabitantEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the lantern worlds' inhabitants on the player model, each kind with its own skin. Their
 * size comes from the scale attribute their kind sets, which the living renderer applies itself.
 */
public class LanternInhabitantRenderer
        extends HumanoidMobRenderer<LanternInhabitantEntity, HumanoidModel<LanternInhabitantEntity>> {

    public LanternInhabitantRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
    }

    /**
     * The kind's id goes into the path unchanged, so each id needs a texture file of exactly that
     * name.
     */
    @Override
    public ResourceLocation getTextureLocation(LanternInhabitantEntity entity) {
        // For example, Larfleeze reads galriria:textures/entity/lantern_inhabitant/larfleeze.png.
        return ResourceLocation.fromNamespaceAndPath("galriria",
                "textures/entity/lantern_inhabitant/" + entity.kind().id() + ".png");
    }
}
