/*
 * Draws a beam between the core point and the top of the mould while the level is Nidavellir and
 * lit. The render event supplies the camera and pose, and both cylinders go into one beacon-beam
 * buffer that is flushed at the end. Each cylinder is a ring of side quads whose alpha fades
 * towards the mould end. Colour and alpha drift over game time, so the beam shimmers.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.power.Nidavellir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * draws the lit core's beam down to the mould: a wide gold shaft that
 * drifts towards violet, plus a thinner near-white column inside it.
 */
public class NidavellirRenderer {

    /** radius of the outer shaft. */
    private static final float SHAFT_R = 5.0f;
    /** sides per cylinder. */
    private static final int SIDES = 14;

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each stage, so this check keeps the beam to a single pass per
        // frame, drawn after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Nidavellir.is(mc.level) || !Nidavellir.lit(mc.level)) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Adding the partial tick to the game time keeps both sine animations smooth between
        // ticks.
        float age = (float) mc.level.getGameTime() + pt;

        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Both tubes share this single translucent beam buffer.
        VertexConsumer vc = buffers.getBuffer(
                RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, true));

        // core stone centre ; mould table top
        Vec3 core = new Vec3(0.5, 156.5, 0.5);
        Vec3 bed = new Vec3(Nidavellir.MOULD.getX() + 0.5,
                Nidavellir.MOULD.getY() + 0.6,
                Nidavellir.MOULD.getZ() + 0.5);

        // The wide shaft is fainter at base alpha 0.55. The inner 2.1-radius column is nearly
        // opaque at 0.95.
        tube(vc, pose, cam, core, bed, SHAFT_R, age, 0.55f, false); // the shaft
        tube(vc, pose, cam, core, bed, 2.1f, age, 0.95f, true);     // the core

        // This flushes the batch so the beam is drawn now, in this stage.
        buffers.endBatch();
    }

    /** A ring of quads from {@code from} to {@code to}, basis built from the
     *  axis. No end caps. */
    private void tube(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                      Vec3 from, Vec3 to, float radius, float age,
                      float alpha, boolean core) {
        Vec3 axis = to.subtract(from);
        double length = axis.length();
        // A zero-length axis cannot be normalised, so nothing is drawn for it.
        if (length < 1.0e-4) return;
        Vec3 dir = axis.scale(1.0 / length);
        // The helper vector must not be parallel to the axis, or the cross product would be zero.
        // For a near-vertical axis with |y| of at least 0.99, the x axis is used instead.
        Vec3 up = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 p1 = dir.cross(up).normalize();
        // p1 and p2 are perpendicular unit vectors spanning the cross-section plane.
        Vec3 p2 = dir.cross(p1).normalize();

        // near-white core, gold shaft; violet creeps in only on the shaft.
        float r = core ? 1.00f : 1.00f;
        float g = core ? 0.98f : 0.74f;
        float b = core ? 0.90f : 0.34f;
        if (!core) {
            // violet swings from 0 to 1 about every 209 ticks. At its peak, blue goes from 0.34 to
            // 0.56 and red from 1.00 to 0.94.
            float violet = 0.5f + 0.5f * Mth.sin(age * 0.03f);
            b += violet * 0.22f;
            r -= violet * 0.06f;
        }
        // The pulse runs from 0.76 to 1.00, so the shaft alpha ranges from about 0.42 to 0.55.
        float pulse = 0.88f + 0.12f * Mth.sin(age * 0.08f);
        float a = alpha * pulse;

        for (int i = 0; i < SIDES; i++) {
            double a0 = (double) i / SIDES * Math.PI * 2.0;
            double a1 = (double) (i + 1) / SIDES * Math.PI * 2.0;
            Vec3 o0 = p1.scale(Math.cos(a0) * radius).add(p2.scale(Math.sin(a0) * radius));
            Vec3 o1 = p1.scale(Math.cos(a1) * radius).add(p2.scale(Math.sin(a1) * radius));
            Vec3 s0 = from.add(o0), s1 = from.add(o1);
            Vec3 e0 = to.add(o0), e1 = to.add(o1);
            // The second quad repeats the same corners in reverse order, so this side faces both
            // ways.
            quad(vc, pose, cam, s0, s1, e1, e0, r, g, b, a);
            quad(vc, pose, cam, s1, s0, e0, e1, r, g, b, a);
        }
    }

    /** One quad, fading out towards its last two corners. */
    private void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                      Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                      float cr, float cg, float cb, float alpha) {
        vert(vc, pose, cam, a, 0, 0, cr, cg, cb, alpha);
        vert(vc, pose, cam, b, 1, 0, cr, cg, cb, alpha);
        // The two corners at the far end get 18% of the alpha, so each side fades towards the
        // mould.
        vert(vc, pose, cam, c, 1, 1, cr, cg, cb, alpha * 0.18f);
        vert(vc, pose, cam, d, 0, 1, cr, cg, cb, alpha * 0.18f);
    }

    private void vert(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 at,
                      float u, float v, float r, float g, float b, float alpha) {
        // Positions are made relative to the camera, which matches the pose supplied by the render
        // event.
        vc.addVertex(pose, (float) (at.x - cam.x), (float) (at.y - cam.y), (float) (at.z - cam.z))
          .setColor(r, g, b, alpha)
          .setUv(u, v)
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(15728880) // full brightness
          .setNormal(pose, 0, 1, 0);
    }
}
