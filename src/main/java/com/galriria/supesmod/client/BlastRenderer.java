/*
 * Renders every blast projectile through the style for its blast type. Each of the style's render
 * passes is drawn in turn, oriented along the projectile's flight. Every pass gets its own buffer
 * from the shared source. The style receives the pass index and one Draw bundle carrying the
 * camera, the forward direction, the size for the current charge, the charge, the tint and a
 * smoothed age.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.fx.BlastStyle;
import com.galriria.supesmod.client.fx.BlastStyles;
import com.galriria.supesmod.entity.BlastProjectile;
import com.galriria.supesmod.power.BlastType;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * One renderer for every blast type; the per-type {@link BlastStyle} supplies the render
 * passes and draws each of them along the blast's direction of travel.
 */
public class BlastRenderer extends EntityRenderer<BlastProjectile> {

    public BlastRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(BlastProjectile entity, Frustum frustum, double x, double y, double z) {
        return true;
    }

    @Override
    public void render(BlastProjectile entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        BlastType type = entity.blastType();
        BlastStyle style = BlastStyles.of(type);
        RenderType[] passes = style.passes();
        Vec3 motion = entity.getDeltaMovement();
        // Squared speed at or below 1e-6 counts as stationary; the direction then comes from pitch
        // and yaw, so fwd stays a unit vector.
        Vec3 fwd = motion.lengthSqr() > 1e-6 ? motion.normalize()
                : Vec3.directionFromRotation(entity.getXRot(), entity.getYRot());
        for (int i = 0; i < passes.length; i++) {
            // Each pass index is drawn into the buffer for its own render type.
            VertexConsumer vc = buffers.getBuffer(passes[i]);
            style.draw(i, new BlastStyle.Draw(vc, poseStack, this.entityRenderDispatcher.camera, fwd,
                    type.sizeAt(entity.charge()), entity.charge(), entity.tint(),
                    entity.tickCount + partialTick, type));
        }
        super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BlastProjectile entity) {
        return BeaconRenderer.BEAM_LOCATION;
    }
}
