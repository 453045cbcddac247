package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The accelerator structure, built from boxes and prisms in model pixels.
 * Each shape belongs to one of six material layers
 * (deck/pale/wall/dark/orange/bars), and each layer is drawn as its own pass
 * with its own texture.
 */
public final class AcceleratorStructure {
    private AcceleratorStructure() {}

    /**
     * Each pass name maps to galriria:textures/block/accelerator_<name>.png.
     */
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("galriria", "textures/block/accelerator_" + name + ".png");
    }

    /**
     * This is also the draw order. Materials match only by exact equals, so a shape tagged with a
     * name not listed here is never drawn.
     */
    private static final String[] PASSES = {"deck", "pale", "wall", "dark", "orange", "bars"};

    /**
     * A white tint leaves only the per-face shade to darken the texture.
     */
    private static final int WHITE = 0xFFFFFF;

    /** tilt of each wing in degrees */
    private static final float LEAN = 12.0F;
    /** wing wall profile, (z, y) */
    private static final float[][] WING = {
            {-11, 0}, {24, 0}, {24, 30}, {-1, 30}, {-14, 17}, {-14, 4}
    };
    /**
     * cap along the top edge of the wing, (z, y), counterclockwise like the wing and starting at
     * its inner bend, so the end-cap fan stays inside the outline
     */
    private static final float[][] CAP = {
            {-1, 30}, {24, 30}, {24, 33.5F}, {-1, 33.5F}, {-14, 20.5F}, {-14, 17}
    };

    private static final float WING_IN = 9.0F;
    private static final float WING_OUT = 16.0F;
    private static final float MID = 8.0F;

    /** orange panels on each wing, {y0, y1, z0, z1} */
    private static final float[][] PANELS = {{6, 12, 1, 8}, {16, 22, 1, 8}};

    /** arm angle in degrees */
    private static final float ARM_DEG = 118.0F;
    /**
     * Worked arm offsets: 9 × 0.9375 = 8.4375 px, so at 118° outward ≈ -7.45 and upward ≈ +3.96.
     */
    private static final float UNIT = 0.9375F;
    /** arm length in pixels */
    private static final float ARM_GRIP = 9.0F;

    /** terrace steps in front of the deck, {z0, z1, top y} */
    private static final float[][] STEPS = {
            {-16, -12, -12}, {-12, -9, -8}, {-9, -6, -4}
    };

    /**
     * emit walks the whole shape list once per pass and keeps only that pass's shapes, so each
     * shape lands in exactly one buffer.
     */
    public static void render(PoseStack ps, MultiBufferSource buffers, int light) {
        // one pass per material layer, each with its own texture
        for (String pass : PASSES) {
            // NoCull draws both sides of every quad, so winding affects only normals and shade,
            // not visibility.
            emit(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(tex(pass))), light, pass);
        }
    }

    /** emit a box only when its material is the current pass */
    private static void boxPart(String mat, String pass, PoseStack ps, VertexConsumer vc,
                                int light, float x0, float y0, float z0,
                                float x1, float y1, float z1) {
        if (mat.equals(pass)) AcceleratorGeometry.box(ps, vc, light, WHITE, x0, y0, z0, x1, y1, z1);
    }

    /** prism analogue of {@link #boxPart} */
    private static void prismPart(String mat, String pass, PoseStack ps, VertexConsumer vc,
                                  int light, float[][] profile, float x0, float x1) {
        if (mat.equals(pass)) AcceleratorGeometry.prism(ps, vc, light, WHITE, profile, x0, x1);
    }

    /** the whole structure's geometry for one material layer */
    private static void emit(PoseStack ps, VertexConsumer vc, int light, String pass) {
        // deck slab, top surface at y=0
        boxPart("deck", pass, ps, vc, light, -16, -16, -6, 32, 0, 32);
        // dark strip along the deck's front edge
        boxPart("dark", pass, ps, vc, light, -16, -2.5F, -6.2F, 32, 0, -4);
        // terraced steps in front of the deck
        for (float[] step : STEPS) {
            // Every step runs from the deck bottom (y=-16) up to its own top. The tops -12, -8 and
            // -4 rise toward the deck front at z=-6.
            boxPart("pale", pass, ps, vc, light, -16, -16, step[0], 32, step[2], step[1]);
        }

        // two mirrored wings, tilted outward
        for (int side = 0; side < 2; side++) {
            boolean left = side == 0;
            // Push and pop keep each wing's translate and tilt from leaking into later shapes.
            ps.pushPose();
            // Before the tilt, the left wing spans world x -16..-9 and the right one 25..32,
            // matching the deck's x range.
            ps.translate((left ? -9 : 25) * AcceleratorGeometry.P, 0, 0);
            // The pivot is the inner face at y=0. The wing top at y=30 swings about 30 × sin 12° ≈
            // 6.2 px outward.
            ps.mulPose(Axis.ZP.rotationDegrees(left ? LEAN : -LEAN));
            float lo = left ? -7 : 0;
            float hi = left ? 0 : 7;
            prismPart("wall", pass, ps, vc, light, WING, lo, hi);
            // the cap sticks out past the outer face of the wall
            prismPart("dark", pass, ps, vc, light, CAP, lo - (left ? 1.2F : 0), hi + (left ? 0 : 1.2F));
            for (float[] panel : PANELS) {
                // Panels stand 0.4 px proud of each wing's inner face (local x=0), facing the gap
                // between the wings.
                boxPart("orange", pass, ps, vc, light, left ? hi : lo - 0.4F, panel[0], panel[2],
                        left ? hi + 0.4F : lo, panel[1], panel[3]);
            }
            ps.popPose();
        }

        // bars gate with its frame
        boxPart("bars", pass, ps, vc, light, -1, 0, 13.2F, 17, 22, 14.8F);
        for (float x : new float[] {-1, 17}) {
            // The posts are 2.4 px wide, centred on the gate edges, and deeper (z 13..16) than the
            // bars so they frame them.
            boxPart("dark", pass, ps, vc, light, x - 1.2F, 0, 13, x + 1.2F, 23.5F, 16);
        }
        // The lintel spans the posts' outer edges, -2.2..18.2, and sits on the bars' top at y=22.
        boxPart("dark", pass, ps, vc, light, -2.2F, 22, 13, 18.2F, 23.5F, 16);

        // two mirrored arms, each a clamp with a rod
        double th = Math.toRadians(ARM_DEG);
        float shoulderX = 4.6875F;
        float shoulderY = 22.141F;
        float outward = (float) -Math.sin(th) * ARM_GRIP * UNIT;
        float upward = (float) -Math.cos(th) * ARM_GRIP * UNIT;
        for (int side = 0; side < 2; side++) {
            boolean left = side == 0;
            // The arms mirror about x=8: left ≈ 8 - 4.6875 - 7.45 ≈ -4.14, right ≈ 20.14, and gy ≈
            // 26.10.
            float gx = left ? 8 - shoulderX + outward : 8 + shoulderX - outward;
            float gy = shoulderY + upward;
            ps.pushPose();
            // The z offset is in world units, not pixels: 0.5 block = 8 px.
            ps.translate(gx * AcceleratorGeometry.P, gy * AcceleratorGeometry.P, 0.5F);
            ps.mulPose(Axis.ZP.rotationDegrees(left ? -28 : 28));
            // The four plates form a tube open along x. The rod's ±1.4 cross-section clears the
            // inner faces at y ±2.2 and z ±1.8.
            boxPart("dark", pass, ps, vc, light, -3, 2.2F, -3, 3, 3.4F, 3);     // top plate
            boxPart("dark", pass, ps, vc, light, -3, -3.4F, -3, 3, -2.2F, 3);   // bottom plate
            boxPart("dark", pass, ps, vc, light, -3, -3.4F, -3, 3, 3.4F, -1.8F); // back plate (-z)
            boxPart("dark", pass, ps, vc, light, -3, -3.4F, 1.8F, 3, 3.4F, 3);   // front plate (+z)
            // The rod starts 2.4 px from the clamp centre and reaches 12.5 px out on its own side.
            boxPart("pale", pass, ps, vc, light, left ? -12.5F : 2.4F, -1.4F, -1.4F,
                    left ? -2.4F : 12.5F, 1.4F, 1.4F);
            ps.popPose();
        }

        // two small cages at the front: bottom and top rails with three vertical bars
        for (float[] range : new float[][] {{-2, 3}, {13, 18}}) {
            boxPart("dark", pass, ps, vc, light, range[0], 0, 0, range[1], 1.2F, 3);   // bottom
            boxPart("dark", pass, ps, vc, light, range[0], 9, 0, range[1], 10.4F, 3);   // top
            // Bar starts in a 5 px range are 0.4 in, centred (middle minus half of 1.2), and 1.6
            // from the end, so the last 1.2 px bar stops 0.4 inside. For example, -2..3 gives
            // -1.6, -0.1 and 1.4.
            for (float x : new float[] {range[0] + 0.4F, (range[0] + range[1]) / 2 - 0.6F, range[1] - 1.6F}) {
                boxPart("dark", pass, ps, vc, light, x, 1.2F, 0.6F, x + 1.2F, 9, 2.4F);    // vertical bar
            }
        }
    }
}
