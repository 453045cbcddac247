/*
 * Renders the alien mob as a humanoid on the baked player model layer, choosing its texture per
 * entity from its species. One renderer therefore serves every species, and each needs only a
 * texture file named after its enum constant.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.AlienEntity;

import java.util.Locale;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the Kryptonian, Viltrumite and Kree aliens on the player model, each species with its
 * own skin.
 */
public class AlienRenderer extends HumanoidMobRenderer<AlienEntity, HumanoidModel<AlienEntity>> {

    public AlienRenderer(EntityRendererProvider.Context context) {
        // The player model layer gives player proportions; 0.5 is the shadow radius.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    /**
     * The species name is lower-cased with the root locale, so the path is the same whatever the
     * system locale is.
     */
    @Override
    public ResourceLocation getTextureLocation(AlienEntity entity) {
        // For example, a Kree reads galriria:textures/entity/alien/kree.png.
        return ResourceLocation.fromNamespaceAndPath("galriria",
                "textures/entity/alien/" + entity.species().name().toLowerCase(Locale.ROOT) + ".png");
    }
}
