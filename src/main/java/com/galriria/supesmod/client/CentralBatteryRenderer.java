package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.entity.CentralBatteryEntity;
import com.galriria.supesmod.power.LanternColor;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the battery model for {@link CentralBatteryEntity#corps()}: a tinted frame, an
 * emissive, slowly breathing light core with an outer glow, and an optional beam.
 */
public class CentralBatteryRenderer extends EntityRenderer<CentralBatteryEntity> {

    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    public CentralBatteryRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(CentralBatteryEntity e, Frustum frustum, double x, double y, double z) {
        // Unlike the blasts, the battery is culled by its bounding box.
        return frustum.isVisible(e.getBoundingBoxForCulling());
    }

    @Override
    public void render(CentralBatteryEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buffers, int light) {
        LanternColor c = e.corps();
        BatteryModels.Battery m = BatteryModels.of(c);
        float t = e.tickCount + pt;
        // Varies between 0.64 and 1.0 over about 126 ticks (2π / 0.05).
        float breathe = 0.82f + 0.18f * Mth.sin(t * 0.05f);
        // Masks off any alpha from rgb() so argb() can set its own.
        int rgb = c.rgb() & 0xFFFFFF;
        float see = (c == LanternColor.LOVE) ? 0.5f : 0.92f; // the love battery's core is more see-through.

        ps.pushPose();
        // Everything inside this push is drawn at this scale, including the glow shell and the
        // beam.
        ps.scale(16f, 16f, 16f);
        // Frame: casing tinted with the frame colour for this corps.
        m.frame().render(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), light,
                OverlayTexture.NO_OVERLAY, 0xFF000000 | BatteryModels.frameColour(c));
        // Light: emissive core in the corps colour, lightened a quarter toward white.
        m.light().render(ps, buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                argb(see * breathe, lighten(rgb, 0.25f)));
        // Outer glow shell, slightly scaled up.
        ps.pushPose();
        // The shell is 5% wider and 2% taller than the core, so it shows just outside it.
        ps.scale(1.05f, 1.02f, 1.05f);
        m.light().render(ps, buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, argb(0.22f * breathe, rgb));
        // Undoes only the glow scale, so the beam renders at the base scale.
        ps.popPose();
        // Optional beam.
        if (m.beam() != null) {
            m.beam().render(ps, buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, argb(0.16f + 0.06f * breathe, rgb));
        }
        ps.popPose();
        super.render(e, yaw, pt, ps, buffers, light);
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped before scaling, so out-of-range values cannot spill into the colour
        // bits. For example, a = 0.5 gives round(127.5) = 128.
        return (Math.round(Mth.clamp(a, 0f, 1f) * 255f) << 24) | (rgb & 0xFFFFFF);
    }

    /** Moves each channel toward white by k. */
    private static int lighten(int rgb, float k) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Truncating step: a channel of 64 with k = 0.25 adds (int) 47.75 = 47, giving 111. A
        // channel of 255 stays 255.
        r += (int) ((255 - r) * k);
        g += (int) ((255 - g) * k);
        b += (int) ((255 - b) * k);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public ResourceLocation getTextureLocation(CentralBatteryEntity e) {
        return WHITE;
    }
}
