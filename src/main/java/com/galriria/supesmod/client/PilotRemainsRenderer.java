/*
 * Each frame draws, above the remains' block, a glow billboard in the emotion's lantern colour and
 * then the ring item, spinning with game time. This continues until ringGoneAt is set. An unknown
 * emotion id falls back to white.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.block.entity.PilotRemainsBlockEntity;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.power.LanternColor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the ring a dead pilot still holds out: the lantern ring of the remains' emotion, turning
 * slowly above the seat in a glow of its colour, until the ring is gone.
 */
public class PilotRemainsRenderer implements BlockEntityRenderer<PilotRemainsBlockEntity> {

    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");

    public PilotRemainsRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(PilotRemainsBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light, int overlay) {
        // ringGoneAt stays -1 while the ring is still here.
        if (be.ringGoneAt >= 0) return;
        // Game time wraps at 100000 so the float stays small enough for a smooth bob and spin;
        // with no level the ring stands still.
        float time = be.getLevel() == null ? 0F : (be.getLevel().getGameTime() % 100000) + partialTick;
        int rgb = LanternColor.byId(be.emotion()).map(LanternColor::rgb).orElse(0xFFFFFF);
        ps.pushPose();
        // Hovering over the seat, bobbing 0.05 either way.
        ps.translate(0.5F, 1.1F + 0.05F * (float) Math.sin(time * 0.1F), 0.5F);
        Vec3 here = Vec3.ZERO;
        // The glow is drawn before the spin and the half scale, so neither applies to it.
        FxGeometry.billboard(buffer.getBuffer(GalririaRenderTypes.glow(GLOW)), ps.last(), here,
                Minecraft.getInstance().gameRenderer.getMainCamera(), here, 0.35F,
                FxGeometry.argb(0.5F, rgb));
        // At two degrees a tick, the ring makes one full turn every 180 ticks.
        ps.mulPose(Axis.YP.rotationDegrees(time * 2F));
        ps.scale(0.5F, 0.5F, 0.5F);
        // The ring is drawn full bright whatever the block's light, with seed 0.
        Minecraft.getInstance().getItemRenderer().renderStatic(be.ring(), ItemDisplayContext.FIXED,
                FxGeometry.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ps, buffer, be.getLevel(), 0);
        ps.popPose();
    }
}
