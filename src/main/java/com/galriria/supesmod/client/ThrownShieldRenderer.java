/*
 * Draws a thrown shield entity as its item stack laid flat and spinning. render pushes the pose,
 * lays the stack flat, and spins it about its own axis at a rate that changes sign when the entity
 * reports it is returning. It shifts the stack slightly, draws it with the item renderer and pops
 * before the base render.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.entity.ThrownShieldEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

public class ThrownShieldRenderer extends EntityRenderer<ThrownShieldEntity> {

    /**
     * Degrees per tick, so one full turn takes about 28 ticks.
     */
    private static final float SPIN = 13f;
    private static final float OFFSET_Y = 0f;
    /**
     * Applied after both rotations, this moves along the spin axis, which the -90 degree X turn
     * points straight up, so it lowers the shield 0.09375 blocks.
     */
    private static final float OFFSET_Z = -0.09375f;
    private final ItemRenderer items;

    public ThrownShieldRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.getItemRenderer();
    }

    @Override
    public void render(ThrownShieldEntity entity, float yaw, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int packedLight) {
        ps.pushPose();

        // Lay the shield flat, like a frisbee.
        ps.mulPose(Axis.XP.rotationDegrees(-90f));
        float age = entity.tickCount + partialTick;
        // Spin about its own middle, reversing direction on the way back.
        ps.mulPose(Axis.ZP.rotationDegrees(age * (entity.returning() ? -SPIN : SPIN)));
        ps.translate(0, OFFSET_Y, OFFSET_Z);
        items.renderStatic(entity.shield(), ItemDisplayContext.NONE, packedLight,
                OverlayTexture.NO_OVERLAY, ps, buffers, entity.level(), entity.getId());
        ps.popPose();

        super.render(entity, yaw, partialTick, ps, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownShieldEntity entity) {
        // Returns the block atlas, the texture sheet item models are drawn from.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
