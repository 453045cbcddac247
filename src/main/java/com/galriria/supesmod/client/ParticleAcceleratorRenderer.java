/*
 * A block entity renderer on the controller. It draws the whole formed structure through
 * AcceleratorStructure, turned to the controller's front yaw. While blastProgress is non-negative
 * it also draws an emissive flash sphere. Nothing is drawn while the structure is unformed, and
 * both off-screen rendering and the bounding box are widened past the one block.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity;
import com.galriria.supesmod.client.fx.FxGeometry;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

/**
 * Draws the formed particle accelerator from its controller: the whole structure, turned to the
 * controller's front, and the discharge as a flash that swells in the chamber and fades.
 */
public class ParticleAcceleratorRenderer implements BlockEntityRenderer<ParticleAcceleratorBlockEntity> {

    /**
     * The renderer needs nothing from the context.
     */
    public ParticleAcceleratorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ParticleAcceleratorBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light, int overlay) {
        // Unformed, the controller is an ordinary block model and the shell is plain iron.
        if (!be.formed()) return;
        ps.pushPose();
        // The structure is authored facing north, the way a seated player faces yaw 180, so it is
        // turned by the difference about the controller's centre.
        ps.translate(0.5F, 0F, 0.5F);
        // A controller facing yaw 180 gets no turn, while one facing yaw 90 is turned 90 degrees.
        ps.mulPose(Axis.YP.rotationDegrees(180F - be.frontYaw()));
        ps.translate(-0.5F, 0F, -0.5F);
        AcceleratorStructure.render(ps, buffer, light);

        float blast = be.blastProgress(partialTick);
        // A negative progress means no discharge is running.
        if (blast >= 0F) {
            // The chamber centre sits a block behind the controller; the flash reaches 1.4 blocks
            // at its height, a quarter of the way in, and fades over the rest.
            ps.translate(0.5F, 0.5F, 1.5F);
            // At blast 0.125 the flash is 0.7 blocks across its radius. Its alpha falls from 0.8
            // to 0 as blast goes from 0 to 1.
            float swell = Math.min(1F, blast / 0.25F);
            BlastSphereRenderer.render(ps,
                    buffer.getBuffer(RenderType.entityTranslucentEmissive(BlastSphereRenderer.WHITE)),
                    1.4F * swell, FxGeometry.argb(0.8F * (1F - blast), 0x9FE0FF));
        }
        ps.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(ParticleAcceleratorBlockEntity be) {
        // The structure reaches well past the controller's own block.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(ParticleAcceleratorBlockEntity be) {
        // Two blocks every way holds the structure whichever way it faces.
        return new AABB(be.getBlockPos()).inflate(2.0);
    }
}
