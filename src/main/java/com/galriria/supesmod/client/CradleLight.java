package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The cradle's own light: a narrow bed of light along the cradle, a gantry
 * that sweeps the bed while it is running, and a soft wash that brightens when
 * it runs.
 */
public final class CradleLight {
    private CradleLight() {}

    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");
    private static final ResourceLocation SOFT =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/glow_soft.png");

    public static final int TEAL = 0x7FC4FF;
    public static final int CORE = 0xDCF0FF;

    /**
     * These distances are in blocks, measured from the bed centre o.
     */
    private static final double HALF_LONG = 0.90625; // half the bed's length
    private static final double HALF_WIDE = 0.40625;
    private static final double LID_UP = 0.5625;
    private static final double LID_OUT = 0.421875;

    /**
     * @param o        centre of the bed
     * @param along    unit vector down the bed
     * @param out      unit vector out of the cradle; the gantry and wash rise this way
     * @param progress work progress 0..1, brightening the bed
     * @param running  whether the cradle is working
     */
    public static void draw(
            PoseStack ps,
            MultiBufferSource buffers,
            Vec3 o,
            Vec3 along,
            Vec3 out,
            float progress,
            boolean running,
            float time) {
        // out and along must not be parallel, or across collapses and the bed and wash lose their
        // width.
        Vec3 across = out.cross(along).normalize();
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
        PoseStack.Pose pose = ps.last();
        bed(vc, pose, o, along, across, out, progress, running, time);
        // The gantry shares the bed's white glow buffer and is drawn only while the cradle runs.
        if (running) gantry(vc, pose, o, along, across, out, time);

        // The wash is always drawn, even when idle, but idle alpha is only 0.05.
        wash(buffers.getBuffer(GalririaRenderTypes.glow(SOFT)), pose, o, along, across, out, running, time);
    }

    /** A narrow band of light down the length of the bed. */
    private static void bed(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 o,
            Vec3 along,
            Vec3 across,
            Vec3 out,
            float progress,
            boolean running,
            float time) {
        // breathe swings between 0 and 1 once every 2π / 0.07, about 90 time units.
        float breathe = 0.5f + 0.5f * (float) Math.sin(time * 0.07);
        // While running, the band ranges from 0.38 to 0.86 alpha. When idle it is fixed at 0.10,
        // and progress is ignored.
        float body = running ? 0.38f + 0.24f * breathe + 0.24f * progress : 0.10f;
        // Lifting the band 0.004 along out keeps it just off the bed surface instead of sharing
        // its plane.
        Vec3 o2 = o.add(out.scale(0.004));
        double w = 0.125; // half the band's width
        quad(
                vc,
                pose,
                o2.subtract(along.scale(HALF_LONG)).subtract(across.scale(w)),
                o2.subtract(along.scale(HALF_LONG)).add(across.scale(w)),
                o2.add(along.scale(HALF_LONG)).add(across.scale(w)),
                o2.add(along.scale(HALF_LONG)).subtract(across.scale(w)),
                FxGeometry.argb(body, CORE));
    }

    /**
     * The gantry: a bright bar at lid height sweeping back and forth along the
     * bed, with a curtain of light below it that fades toward the bed.
     */
    private static void gantry(
            VertexConsumer vc, PoseStack.Pose pose, Vec3 o, Vec3 along, Vec3 across, Vec3 out, float time) {
        // t wraps from 0 to 1 every 125 time units, and swing turns it into a triangle wave from 0
        // up to 1 and back to 0.
        float t = FxGeometry.frac(time * 0.008f);
        float swing = t < 0.5f ? t * 2f : (1f - t) * 2f;
        // This maps swing 0..1 onto the bed from -HALF_LONG to +HALF_LONG. For example, swing 0.25
        // gives -0.5 × 0.90625 ≈ -0.45.
        Vec3 c = o.add(along.scale((swing * 2.0 - 1.0) * HALF_LONG));
        Vec3 car = c.add(out.scale(LID_UP));
        // The bar itself, then the curtain it carries down to the bed.
        quad(
                vc,
                pose,
                car.subtract(along.scale(0.035)).subtract(across.scale(LID_OUT)),
                car.subtract(along.scale(0.035)).add(across.scale(LID_OUT)),
                car.add(along.scale(0.035)).add(across.scale(LID_OUT)),
                car.add(along.scale(0.035)).subtract(across.scale(LID_OUT)),
                FxGeometry.argb(0.9f, CORE));
        // The five strips split LID_UP into slices 0.1125 tall. Their alphas run 0.42, 0.336,
        // 0.252, 0.168 and 0.084, so even the strip nearest the bed keeps some light.
        int k = 5;
        for (int i = 0; i < k; i++) {
            double h0 = LID_UP * (1.0 - (double) i / k);
            double h1 = LID_UP * (1.0 - (double) (i + 1) / k);
            float a = 0.42f * (1f - (float) i / k); // dies toward the bed
            Vec3 hi = c.add(out.scale(h0));
            Vec3 lo = c.add(out.scale(h1));
            quad(
                    vc,
                    pose,
                    lo.subtract(across.scale(HALF_WIDE)),
                    hi.subtract(across.scale(HALF_WIDE)),
                    hi.add(across.scale(HALF_WIDE)),
                    lo.add(across.scale(HALF_WIDE)),
                    FxGeometry.argb(a, TEAL));
        }
    }

    /** A soft wash over the whole bed, lifted slightly along {@code out}. */
    private static void wash(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 o,
            Vec3 along,
            Vec3 across,
            Vec3 out,
            boolean running,
            float time) {
        float breathe = 0.5f + 0.5f * (float) Math.sin(time * 0.05);
        float a = running ? 0.26f + 0.16f * breathe : 0.05f;
        Vec3 c = o.add(out.scale(0.18));
        // The wash half-width is 1.8 × HALF_WIDE ≈ 0.73, wider than the gantry bar's LID_OUT.
        double w = HALF_WIDE * 1.8;
        quad(
                vc,
                pose,
                c.subtract(along.scale(HALF_LONG)).subtract(across.scale(w)),
                c.subtract(along.scale(HALF_LONG)).add(across.scale(w)),
                c.add(along.scale(HALF_LONG)).add(across.scale(w)),
                c.add(along.scale(HALF_LONG)).subtract(across.scale(w)),
                FxGeometry.argb(a, TEAL));
    }

    /**
     * Corners must be given in order around the rim. They take UVs (0,0), (0,1), (1,1) and (1,0)
     * in that order.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
        FxGeometry.vertex(vc, pose, a, 0, 0, argb);
        FxGeometry.vertex(vc, pose, b, 0, 1, argb);
        FxGeometry.vertex(vc, pose, c, 1, 1, argb);
        FxGeometry.vertex(vc, pose, d, 1, 0, argb);
    }
}
