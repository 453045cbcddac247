package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.entity.SpacePortalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws the space portal as a flat, camera-facing disc built from the centre outward:
 * a near-black mouth, a bright hot ring, then a corona that fades toward a rippling rim.
 */
public class SpacePortalRenderer extends EntityRenderer<SpacePortalEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/space_portal.png");

    private static final int WEDGES = 72;   // angular
    private static final int RINGS = 24;    // radial, centre → rim
    /** How far past the nominal disc the corona flares. */
    private static final float CORONA = 1.5F;

    public SpacePortalRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(SpacePortalEntity portal, float yaw, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light) {
        float open = portal.openness();
        // Below 1% openness nothing is drawn at all.
        if (open <= 0.01F) return;
        // Adding the partial tick keeps the ripple moving smoothly between ticks.
        float t = portal.tickCount + partialTick;

        ps.pushPose();
        // Face the camera.
        ps.mulPose(this.entityRenderDispatcher.cameraOrientation());

        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        Matrix4f mat = ps.last().pose();

        // Fully open, the full radius is 3.4 * 1.5 = 5.1 blocks. The nominal 3.4-block disc is two
        // thirds of that, which colourAt calls stable.
        float radius = 3.4F * open * CORONA;   // flares a little past the disc
        // 24 rings by 72 wedges is 1728 quads, or 6912 vertices per frame.
        for (int ring = 0; ring < RINGS; ring++) {
            float r0 = (float) ring / RINGS;
            float r1 = (float) (ring + 1) / RINGS;
            for (int w = 0; w < WEDGES; w++) {
                float a0 = (float) w / WEDGES * (float) Math.PI * 2;
                float a1 = (float) (w + 1) / WEDGES * (float) Math.PI * 2;
                // Corners go inner-start, inner-end, outer-end, outer-start. On ring 0 both inner
                // corners sit at the centre, so those quads collapse to triangles.
                vert(vc, mat, light, a0, r0, radius, t);
                vert(vc, mat, light, a1, r0, radius, t);
                vert(vc, mat, light, a1, r1, radius, t);
                vert(vc, mat, light, a0, r1, radius, t);
            }
        }
        ps.popPose();
    }

    private static void vert(VertexConsumer vc, Matrix4f mat, int light,
                             float angle, float rFrac, float radius, float t) {
        // The rim isn't a circle: the radius ripples with angle and time so the edge wavers.
        float lick = 1F + 0.055F * (float) Math.sin(angle * 5F + t * 0.045F)
                + 0.035F * (float) Math.sin(angle * 11F - t * 0.07F);
        // The ripple factor stays between 0.91 and 1.09. Colour is picked from rFrac, not r, so
        // the colour bands ripple along with the geometry.
        float r = radius * rFrac * lick;
        // Every vertex samples the texture centre; the look comes from the vertex colour.
        vc.addVertex(mat, (float) (Math.cos(angle) * r), (float) (Math.sin(angle) * r), 0F)
                .setColor(colourAt(rFrac, angle, t))
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0F, 0F, 1F);
    }

    /**
     * The disc's cross-section, alpha and all: a near-black mouth, a bright hot ring,
     * then the corona, fading quadratically outward and flickering a little with angle
     * and time.
     */
    private static int colourAt(float rFrac, float angle, float t) {
        float stable = 2F / 3F;   // the nominal disc radius as a fraction of the full radius
        // With stable = 2/3, the mouth ends at 0.24 of the full radius and the hot ring ends at
        // 1/3.
        if (rFrac < stable * 0.36F) {            // the mouth
            float k = rFrac / (stable * 0.36F);
            return argb(255, (int) (2 + 8 * k * k), (int) (5 + 15 * k * k), (int) (14 + 34 * k * k));
        }
        if (rFrac < stable * 0.50F) {            // the hot ring
            float k = (rFrac - stable * 0.36F) / (stable * 0.14F);
            // The ring is brightest halfway across, at k = 0.5.
            float hot = (float) Math.sin(k * Math.PI);
            return argb(255, (int) (170 + 85 * hot), (int) (215 + 40 * hot), (int) (250 + 5 * hot));
        }
        // The corona: fades outward.
        float u = (rFrac - stable * 0.50F) / (1F - stable * 0.50F);
        float lick = 0.82F + 0.18F * (float) Math.sin(angle * 9F + t * 0.06F + u * 5F);
        float heat = (float) Math.pow(1F - u, 2.0) * lick;   // quadratic: solid up close, filmy at the tip
        // Alpha reaches 255 wherever heat is at least 0.69, so the inner corona is opaque. At the
        // rim heat is 0, so it is transparent.
        int a = (int) (255 * Math.min(1F, heat * 1.45F));
        return argb(a, (int) (56 + 160 * heat), (int) (128 + 118 * heat), (int) (208 + 47 * heat));
    }

    private static int argb(int a, int r, int g, int b) {
        // Each channel is capped at 255 so it can't spill into the next byte. Channels are not
        // floored, so they must be non-negative.
        return (Math.min(a, 255) << 24) | (Math.min(r, 255) << 16)
                | (Math.min(g, 255) << 8) | Math.min(b, 255);
    }

    @Override
    public ResourceLocation getTextureLocation(SpacePortalEntity entity) {
        return TEXTURE;
    }
}
