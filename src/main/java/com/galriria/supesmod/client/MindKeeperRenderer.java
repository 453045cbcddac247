package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.entity.MindKeeperEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * draws each keeper a little bigger than a player.
 */
public class MindKeeperRenderer extends HumanoidMobRenderer<MindKeeperEntity, HumanoidModel<MindKeeperEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/mind_keeper.png");

    /** how much taller than a regular player the keeper stands. */
    private static final float SCALE = 1.35F;

    public MindKeeperRenderer(EntityRendererProvider.Context context) {
        // The player model layer gives player proportions. 0.6 is the shadow radius, which scale()
        // does not enlarge.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.6F);
        // held items in a normal in-hand layer
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    /** the keeper is just scaled up here. */
    @Override
    protected void scale(MindKeeperEntity entity, PoseStack poseStack, float partialTick) {
        // Uniform scaling keeps proportions. Only the pose stack is scaled here.
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public ResourceLocation getTextureLocation(MindKeeperEntity entity) {
        // Every keeper uses the same texture, whatever its state.
        return TEXTURE;
    }
}
