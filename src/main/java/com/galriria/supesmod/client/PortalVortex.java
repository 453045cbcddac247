/*
 * Draws a portal vortex as SHELLS flat discs stacked along the local Z axis. Each disc is a polar
 * grid of RINGS by WEDGES quads whose swirl lives only in per-vertex colour and alpha from layered
 * sine noise. render sets the yaw and one energySwirl buffer, then offsets each shell and hands it
 * a spin value. disc walks the grid, vertex places each corner, and smoke turns churn's noise into
 * a packed ARGB int. Nothing is cached, so each call evaluates 5 × 34 × 120 × 4 = 81,600 vertices.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** An open portal's vortex: a stack of counter-rotating, alpha-churning discs drawn with vertex colours. */
public final class PortalVortex {
    private PortalVortex() {}

    public static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    private static final int WEDGES = 120;
    private static final int RINGS = 34;
    /**
     * Outer-radius multiplier: at radius 1 and full openness the disc reaches 1.75.
     */
    private static final float CORONA = 1.75F;
    /**
     * Normalised radius (0 at centre, 1 at rim) where the ring peaks; it also splits the bright
     * core from the fading rim in smoke.
     */
    private static final float COLLAR = 0.42F;
    private static final int SHELLS = 5;
    private static final float SHELL_GAP = 0.22F;
    private static final int FULL_BRIGHT = 15728880;

    public static void render(PoseStack ps, MultiBufferSource buffer, float openness, float yRot, float radius, float age, boolean negative) {
        // Near-closed portals draw nothing rather than a vanishingly small disc.
        if (openness <= 0.01f) return;
        // Scales linearly with openness, e.g. radius 2 at openness 0.5 gives 2 × 1.75 × 0.5 =
        // 1.75.
        float outer = radius * CORONA * openness;
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(-yRot)); // face along the given yaw
        VertexConsumer vc = buffer.getBuffer(RenderType.energySwirl(WHITE, 0f, 0f)); // plain white texture; colour comes from the vertices
        for (int s = 0; s < SHELLS; s++) {
            ps.pushPose();
            // SHELLS / 2.0f is 2.5, so shells 0 to 4 sit at -0.55, -0.33, -0.11, 0.11 and 0.33
            // along Z.
            ps.translate(0.0f, 0.0f, (s - SHELLS / 2.0f) * SHELL_GAP);
            // The geometry never rotates: w only shifts the noise phase in churn, so the rotation
            // is visual only. For example, shell 1 advances at 0.039 per unit of age, reversed.
            float w = age * (0.026f + 0.013f * s) * ((s & 1) == 0 ? 1.0f : -1.0f); // later shells spin faster, alternating direction
            // ps.last() is read while the shell's translation is pushed, so that offset is baked
            // into every vertex of this disc.
            disc(ps.last(), vc, outer, w, s, negative);
            ps.popPose();
        }
        ps.popPose();
    }

    private static void disc(PoseStack.Pose pose, VertexConsumer vc, float outer, float spin, int seed, boolean negative) {
        for (int j = 0; j < RINGS; j++) {
            // Radii are normalised to 0..1. The first ring starts at 0, so its inner corners
            // coincide and each cell there collapses to a triangle.
            float r0 = j / (float) RINGS, r1 = (j + 1) / (float) RINGS;
            for (int i = 0; i < WEDGES; i++) {
                // 120 wedges make each cell span 3 degrees.
                float a0 = (float) (Math.PI * 2.0 * i / WEDGES), a1 = (float) (Math.PI * 2.0 * (i + 1) / WEDGES);
                // Corners go (r0,a0), (r1,a0), (r1,a1), (r0,a1), so every four vertices form one
                // cell's quad. Dropping or reordering a call would shift every later quad.
                vertex(pose, vc, outer, r0, a0, spin, seed, negative);
                vertex(pose, vc, outer, r1, a0, spin, seed, negative);
                vertex(pose, vc, outer, r1, a1, spin, seed, negative);
                vertex(pose, vc, outer, r0, a1, spin, seed, negative);
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float outer, float r, float a, float spin, int seed, boolean negative) {
        // Turns the normalised radius into a distance in pose space.
        float rx = outer * r;
        // Every vertex samples the texture centre, so the white texture adds nothing and the
        // colour comes entirely from setColor.
        vc.addVertex(pose.pose(), (float) Math.cos(a) * rx, (float) Math.sin(a) * rx, 0.0f)
                .setColor(smoke(r, a, spin, seed, negative)).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(pose, 0.0f, 0.0f, 1.0f);
    }

    /** Animated noise from three layered sines over angle, radius and spin. */
    private static float churn(float r, float a, float spin, int seed) {
        // Inverting the radius makes the radial phase terms count inward from the rim.
        float w = 1.0f - r;
        float n1 = 0.5f + 0.5f * (float) Math.sin(a * 4.0f + w * 9.0f + spin * 6.0f + seed);
        float n2 = 0.5f + 0.5f * (float) Math.sin(a * 7.0f - w * 14.0f + spin * 3.5f + seed * 2.0f);
        float n3 = 0.5f + 0.5f * (float) Math.sin(a * 11.0f + w * 21.0f - spin * 9.0f + seed * 3.0f);
        // Each n lies in 0..1. n2 scales n1 by 0.4 to 1 and n3 scales it by 0.55 to 1, so the
        // result stays within 0..1.
        return (n1 * (0.4f + 0.6f * n2)) * (0.55f + 0.45f * n3);
    }

    private static int smoke(float r, float a, float spin, int seed, boolean negative) {
        // Spreads the shells' noise apart: shells 0 to 4 use seeds 1, 6, 11, 16 and 21.
        float n = churn(r, a, spin, seed * 5 + 1);
        // Triangle peak at the collar, e.g. r = 0.21 gives 0.5, and r = 0 or r ≥ 0.84 gives 0.
        float ring = Math.max(0.0f, 1.0f - Math.abs(r - COLLAR) / COLLAR);      // ragged collar
        float core = r < COLLAR ? 1.0f - r / COLLAR : 0.0f;                     // bright heart, only inside the collar
        float density = ring * (0.30f + 0.70f * n);
        // Beyond the collar the ring-based density is replaced entirely.
        if (r > COLLAR) {
            // fade out towards the rim
            float beyond = (r - COLLAR) / 0.58000004f;
            density = Math.max(0.0f, n - beyond * 1.15f) * (1.0f - beyond) * 1.9f;
        }
        // At the centre ring and density are 0 but core is 1, so alpha is 0.95.
        float alpha = Math.min(1.0f, density * 0.85f + core * core * 0.95f);
        // Opacity is capped at 235 of 255.
        int a8 = Math.round(alpha * 235.0f);
        // Near-invisible vertices return fully transparent black, skipping the palette.
        if (a8 <= 4) return 0;
        float t = Math.min(1.0f, alpha * (0.55f + 0.75f * n) + core * 0.60f);
        float rr, gg, bb;
        // The negative palette runs from dark red (0.55, 0.04, 0.06) at t = 0 to pale yellow (1,
        // 0.89, 0.61) at t = 1. The other palette runs from dark blue (0.05, 0.28, 0.60) to white.
        if (negative) {
            rr = 0.55f + 0.45f * t;
            gg = 0.04f + 0.85f * t * t * t;
            bb = 0.06f + 0.55f * t * t * t * t;
        } else {
            bb = 0.60f + 0.40f * t;
            gg = 0.28f + 0.72f * t * t;
            rr = 0.05f + 0.95f * t * t * t;
        }
        // Packs A, R, G and B in that order from the high byte down.
        return (a8 << 24) | (ch(rr) << 16) | (ch(gg) << 8) | ch(bb);
    }

    private static int ch(float v) {
        // Clamps to 0..1 before scaling, e.g. 1.2 gives 255 and -0.1 gives 0.
        return Math.round(Math.max(0.0f, Math.min(1.0f, v)) * 255.0f);
    }
}
