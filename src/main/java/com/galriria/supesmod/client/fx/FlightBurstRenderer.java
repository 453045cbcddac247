/*
 * Draws a translucent ring for each entity in ClientFlightBurst that the client level still holds,
 * placing it behind the body and sizing it by that burst's progress. onRenderLevel reads the
 * progress t, picks the axis of travel, and works out the ring's centre, radius and alpha. ring
 * builds the ring in the plane perpendicular to that axis, and quad and vert write camera-relative
 * vertices into one shared glow buffer. The buffer source is flushed only when at least one ring
 * was drawn.
 */
package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.ClientFlightBurst;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Draws an expanding, fading ring behind each entity with an active flight burst. */
public final class FlightBurstRenderer {

    private static final ResourceLocation BEAM =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    /**
     * SIDES sets the ring's smoothness, SPREAD scales growth with the square root of progress,
     * BEHIND is the starting offset behind mid-height, and TRAIL is the extra distance reached at
     * t = 1.
     */
    private static final int SIDES = 30;
    private static final double SPREAD = 3.1;
    private static final double BEHIND = 0.7;
    private static final double TRAIL = 2.2;

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || !ClientFlightBurst.any()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The partial tick interpolates positions between game ticks, so the ring follows the
        // entity smoothly.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(BEAM));
        boolean drew = false;

        for (Map.Entry<Integer, Long> entry : ClientFlightBurst.all()) {
            Entity entity = mc.level.getEntity(entry.getKey());
            if (entity == null) {
                continue;
            }
            float t = ClientFlightBurst.progress(entry.getKey(), pt);
            if (t < 0f) {
                continue;
            }
            Vec3 axis = entity.getDeltaMovement();
            // A near-stationary entity (squared speed below 1e-4) has no usable movement
            // direction, so its look direction orients the ring instead of a near-zero vector
            // being normalised.
            if (axis.lengthSqr() < 1.0e-4) {
                axis = entity.getViewVector(pt);
            }
            axis = axis.normalize();
            // Start the ring behind the body's mid-height and let it fall further back as the burst progresses.
            Vec3 centre = entity.getPosition(pt)
                    .add(0.0, entity.getBbHeight() * 0.5, 0.0)
                    .subtract(axis.scale(BEHIND + TRAIL * t));
            // For example, at t = 0.25 the radius is 3.1 × 0.5 + 0.15 = 1.7, alpha is 0.75² × 0.85
            // ≈ 0.48, and the centre sits 0.7 + 2.2 × 0.25 = 1.25 units back; the 0.15 keeps a
            // visible ring at t = 0.
            double radius = SPREAD * Math.sqrt(t) + 0.15;
            float alpha = (1.0f - t) * (1.0f - t) * 0.85f;
            ring(vc, pose, cam, centre, axis, radius, alpha);
            drew = true;
        }
        // Flushes the buffered ring vertices, and is skipped when nothing was written.
        if (drew) {
            buffers.endBatch();
        }
    }

    /** A thin, two-sided flat ring perpendicular to the direction of travel. */
    private static void ring(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                             Vec3 c, Vec3 axis, double radius, float alpha) {
        // Switching the reference vector when the axis is nearly vertical avoids a near-zero cross
        // product.
        Vec3 up = Math.abs(axis.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = axis.cross(up).normalize();
        Vec3 forward = axis.cross(right).normalize();
        // Thickness grows with radius, and the divisor below is floored at 0.2. At the smallest
        // radius, 0.15, the inner points land at 1 − 0.147/0.2 ≈ 0.27 of the outer radius rather
        // than about 0.02.
        double thickness = 0.12 + radius * 0.18;
        for (int i = 0; i < SIDES; i++) {
            double a0 = Math.PI * 2 * i / SIDES;
            double a1 = Math.PI * 2 * (i + 1) / SIDES;
            Vec3 r0 = right.scale(Math.cos(a0) * radius).add(forward.scale(Math.sin(a0) * radius));
            Vec3 r1 = right.scale(Math.cos(a1) * radius).add(forward.scale(Math.sin(a1) * radius));
            Vec3 i0 = r0.scale(1.0 - thickness / Math.max(0.2, radius));
            Vec3 i1 = r1.scale(1.0 - thickness / Math.max(0.2, radius));
            quad(vc, pose, cam, c.add(i0), c.add(i1), c.add(r1), c.add(r0), 0.0f, alpha);
            // The same quad is emitted again with reversed winding, so the ring shows from both
            // sides.
            quad(vc, pose, cam, c.add(i1), c.add(i0), c.add(r0), c.add(r1), 0.0f, alpha);
        }
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, float inner, float outer) {
        // Inner-edge vertices take the inner alpha (0 from ring) and outer-edge vertices the outer
        // alpha, so each segment fades in toward the rim.
        vert(vc, pose, cam, a, 0.0f, 0.0f, inner);
        vert(vc, pose, cam, b, 1.0f, 0.0f, inner);
        vert(vc, pose, cam, c, 1.0f, 1.0f, outer);
        vert(vc, pose, cam, d, 0.0f, 1.0f, outer);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                             Vec3 p, float u, float v, float a) {
        // Positions are made camera-relative. The colour is white, so only the texture and alpha
        // shape the ring, and lighting is full-bright.
        vc.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(1f, 1f, 1f, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }
}
