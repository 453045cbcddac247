/*
 * Renders a speed portal entity by passing its openness, yaw, time in ticks and negative flag to
 * PortalVortex, then letting the base renderer add its usual extras.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.entity.SpeedPortalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the speed portal as a {@link PortalVortex} turned to the portal's yaw.
 */
public class SpeedPortalRenderer extends EntityRenderer<SpeedPortalEntity> {

    public SpeedPortalRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(SpeedPortalEntity portal, float yaw, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light) {
        // Time includes the partial tick so the vortex moves smoothly between ticks; 3.2F is
        // passed along unchanged.
        PortalVortex.render(ps, buffer, portal.openness(), portal.getYRot(),
                3.2F, portal.tickCount + partialTick, portal.negative());
        super.render(portal, yaw, partialTick, ps, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(SpeedPortalEntity portal) {
        // Reports the same texture PortalVortex exposes.
        return PortalVortex.WHITE;
    }
}
