/*
 * Builds a sphere from quads laid out in latitude rings and longitude segments, and writes them
 * into the given vertex consumer under the top pose of the stack. Every vertex gets the same
 * colour, full light, no overlay, and its unit direction as its normal.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a full-bright UV sphere centred at the current pose origin; radius and tint are
 * the caller's to choose.
 */
public final class BlastSphereRenderer {
    private BlastSphereRenderer() {}

    public static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    private static final int FULL_BRIGHT = 15728880; // full block and sky light
    /**
     * 20 rings by 36 segments gives 720 quads, 2880 vertices per call.
     */
    private static final int RINGS = 20;
    private static final int SEGMENTS = 36;

    /** radius &le; 0 paints nothing. */
    public static void render(PoseStack ps, VertexConsumer vc, float radius, int argb) {
        // Negative radii are skipped too.
        if (radius <= 0f) return;
        var pose = ps.last();
        for (int r = 0; r < RINGS; r++) {
            // phi runs from 0 at the +Y pole to π at the -Y pole; theta goes once around the Y
            // axis.
            float phi0 = (float) (Math.PI * r / RINGS);
            float phi1 = (float) (Math.PI * (r + 1) / RINGS);
            for (int s = 0; s < SEGMENTS; s++) {
                float th0 = (float) (2 * Math.PI * s / SEGMENTS);
                float th1 = (float) (2 * Math.PI * (s + 1) / SEGMENTS);
                // Corners go (phi0,th0), (phi1,th0), (phi1,th1), (phi0,th1), and UVs run 0 to 1
                // within each quad, so every quad spans the whole texture.
                vertex(pose, vc, argb, radius, phi0, th0, 0f, 0f);
                vertex(pose, vc, argb, radius, phi1, th0, 0f, 1f);
                vertex(pose, vc, argb, radius, phi1, th1, 1f, 1f);
                vertex(pose, vc, argb, radius, phi0, th1, 1f, 0f);
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int argb, float radius,
                               float phi, float theta, float u, float v) {
        // The unit direction doubles as the normal, and scaling it by radius gives the position;
        // at the poles sin is 0, so two corners meet and that quad collapses to a triangle.
        float sin = (float) Math.sin(phi);
        float nx = sin * (float) Math.cos(theta);
        float ny = (float) Math.cos(phi);
        float nz = sin * (float) Math.sin(theta);
        vc.addVertex(pose.pose(), nx * radius, ny * radius, nz * radius)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, nx, ny, nz);
    }
}
