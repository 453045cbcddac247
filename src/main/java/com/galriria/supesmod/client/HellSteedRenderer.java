/*
 * Draws the hell mount through the standard horse renderer, using a horse model baked from the
 * skeleton horse layer at scale 1.0 and one fixed texture.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.HellSteed;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.AbstractHorseRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * The summoned hell mount, drawn with the skeleton horse model at 1.0 scale.
 */
public class HellSteedRenderer extends net.minecraft.client.renderer.entity.AbstractHorseRenderer<
		HellSteed, HorseModel<HellSteed>> {

	/**
	 * Every steed gets this same texture, since the texture lookup ignores the entity it is given.
	 */
	private static final ResourceLocation TEXTURE =
			ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/hell_steed.png");

	public HellSteedRenderer(EntityRendererProvider.Context context) {
		// The texture has to fit the skeleton horse layer's UV layout, because that layer is what
		// the model is baked from.
		super(context, new HorseModel<>(context.bakeLayer(ModelLayers.SKELETON_HORSE)), 1.0F);
	}

	@Override
	public ResourceLocation getTextureLocation(HellSteed entity) {
		return TEXTURE;
	}
}
