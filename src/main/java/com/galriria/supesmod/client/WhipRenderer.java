/*
 * Draws whip cords and bindings into the world each frame after translucent blocks, reading hold
 * and flash state from ClientWhips. For each hold, a sagging cord runs from the holder's hand
 * point to each target's mid-height, and three spinning rings wrap that target; each flash adds a
 * cord to its struck entity or to a fixed point. Every path is cut into short segments, each
 * segment becomes a tube of crossed quads, and all vertices go into one beacon-beam buffer that is
 * flushed at the end of the handler.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders whip effects: a sagging cord from each holder's hand to every held target, rotating
 * bands around each held target, and a cord for every flash to the struck target or point. Tubes
 * are tinted by the hold's kind.
 */
public final class WhipRenderer {

    private static final int FULL_LIGHT = 0x00F000F0;
    private static final float CORD_WIDTH = 0.055f;
    private static final float HALO_WIDTH = 0.11f;
    private static final int SEGMENTS = 14;
    private static final int BANDS = 3;
    private static final int BAND_STEPS = 20;

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only at this one keeps each cord from being
        // emitted more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();

        // Flashes are fetched with the current game time before the emptiness check, so one list
        // serves both the early return and the flash loop.
        List<ClientWhips.Flash> flashes = ClientWhips.flashes(now);
        if (ClientWhips.all().isEmpty() && flashes.isEmpty()) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One translucent buffer holds every quad; halo and core differ only in vertex colour and
        // alpha.
        VertexConsumer vc =
                buffers.getBuffer(
                        RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, true));

        for (Map.Entry<Integer, ClientWhips.Hold> e : ClientWhips.all().entrySet()) {
            Entity holder = mc.level.getEntity(e.getKey());
            if (holder == null) continue;
            Vec3 origin = hand(holder, pt);
            int kind = e.getValue().kind();
            for (int targetId : e.getValue().targets()) {
                Entity target = mc.level.getEntity(targetId);
                if (target == null) continue;
                // The cord ends at the target's vertical middle: its position plus half the
                // bounding-box height.
                Vec3 binding = target.getPosition(pt).add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
                cord(vc, pose, cam, origin, binding, kind);
                bindings(vc, pose, cam, target, pt, kind);
            }
        }

        // Each flash draws a cord from the holder's hand to the struck target, or to a fixed point.
        for (ClientWhips.Flash fl : flashes) {
            Entity holder = mc.level.getEntity(fl.holderId());
            if (holder == null) continue;
            Vec3 binding;
            // A negative id marks a flash aimed at a point; a non-negative id whose entity is not
            // loaded skips that flash.
            if (fl.targetId() >= 0) {
                Entity target = mc.level.getEntity(fl.targetId());
                if (target == null) continue;
                binding = target.getPosition(pt).add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            } else {
                binding = new Vec3(fl.x(), fl.y(), fl.z());
            }
            // Flashes always pass kind 0, so they use the second palette whatever the hold's kind.
            cord(vc, pose, cam, hand(holder, pt), binding, 0);
        }

        // Draws the batched vertices now, while this stage's pose and camera still apply.
        buffers.endBatch();
    }

    /** Where the cord starts for a holder: just ahead of the eye, to the right and lowered. */
    private Vec3 hand(Entity holder, float pt) {
        Vec3 look = holder.getViewVector(pt);
        // A horizontal vector perpendicular to the look; looking straight up or down makes it near
        // zero, so it falls back to +X instead of scaling by a huge factor.
        Vec3 right = new Vec3(-look.z, 0.0D, look.x);
        double rl = right.length();
        right = rl > 1.0E-4 ? right.scale(1.0D / rl) : new Vec3(1.0D, 0.0D, 0.0D);
        return holder
                .getEyePosition(pt)
                .add(look.scale(0.25D))
                .add(0.0D, -0.25D, 0.0D)
                .add(right.scale(0.28D));
    }

    private void cord(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 cam,
            Vec3 from,
            Vec3 to,
            int kind) {
        double span = from.distanceTo(to);
        // Sag grows with distance and is capped: a 5-block span sags 0.65 at its middle, while a
        // 10-block span would give 1.3 and is held to 1.1.
        double sag = Math.min(1.1D, span * 0.13D);
        Vec3 prev = from;
        for (int i = 1; i <= SEGMENTS; i++) {
            double u = i / (double) SEGMENTS;
            // Sin is zero at u = 0 and u = 1, so the cord meets the hand and the target exactly.
            Vec3 point = from.lerp(to, u).subtract(0.0D, Math.sin(u * Math.PI) * sag, 0.0D);
            tube(vc, pose, cam, prev, point, kind);
            prev = point;
        }
    }

    /** Rotating bands around the target's body at quarter steps of its height, each slightly tilted. */
    private void bindings(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 cam,
            Entity target,
            float pt,
            int kind) {
        // Ring radius is 62% of the bounding-box width with a 0.35 floor; a 0.6-wide target gets
        // 0.372.
        double rx = Math.max(0.35D, target.getBbWidth() * 0.62D);
        double yTop = target.getBbHeight();
        Vec3 body = target.getPosition(pt);
        double game = target.level().getGameTime() + pt;
        double spin = game * 0.045D;
        for (int b = 0; b < BANDS; b++) {
            // Bands sit at a quarter, half and three quarters of the height, and ry tilts them by
            // -0.08, 0 and +0.08, so the middle band is level.
            double y = yTop * (0.25D + 0.25D * b);
            double ry = (b - 1) * 0.08D;
            Vec3 prev = null;
            // Steps run up to BAND_STEPS inclusive, giving 21 points and 20 segments; the last
            // angle is the first plus two pi, which closes the ring.
            for (int s = 0; s <= BAND_STEPS; s++) {
                // The b * 1.1 offset staggers the bands' phases, and spin advances 0.045 radians
                // per game tick.
                double ang = spin + b * 1.1D + (s / (double) BAND_STEPS) * Math.PI * 2.0D;
                Vec3 p =
                        body.add(
                                Math.cos(ang) * rx,
                                y + Math.sin(ang) * ry,
                                Math.sin(ang) * rx);
                if (prev != null) tube(vc, pose, cam, prev, p, kind);
                prev = p;
            }
        }
    }

    /** Two crossed quads: an opaque core inside a wider translucent halo. */
    private void tube(
            VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 a, Vec3 b, int kind) {
        Vec3 axis = b.subtract(a);
        double len = axis.length();
        // A near-zero segment has no usable direction, so it is skipped rather than producing NaN
        // vertices.
        if (len < 1.0E-4D) return;
        Vec3 dir = axis.scale(1.0D / len);
        // Crossing with world up degenerates when the segment is nearly vertical, so X is used
        // there; u1 and u2 end up perpendicular to the segment and to each other.
        Vec3 up =
                Math.abs(dir.y) < 0.99D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 u1 = dir.cross(up).normalize();
        Vec3 u2 = dir.cross(u1).normalize();
        boolean star = kind == 1;
        // Kind 1 picks one colour pair and any other kind the second; the halo's alpha is 0x8C and
        // the core is fully opaque.
        int halo = (star ? 0x002A85FA : 0x004CA357) | (0x8C << 24);
        int core = (star ? 0x00E6F4FF : 0x000B180D) | (0xFF << 24);
        // The halo is twice the core's width and is emitted first, so the core sits inside it.
        quad(vc, pose, cam, a, b, dir, u1, HALO_WIDTH, halo);
        quad(vc, pose, cam, a, b, dir, u2, HALO_WIDTH, halo);
        quad(vc, pose, cam, a, b, dir, u1, CORD_WIDTH, core);
        quad(vc, pose, cam, a, b, dir, u2, CORD_WIDTH, core);
    }

    private void quad(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 cam,
            Vec3 a,
            Vec3 b,
            Vec3 dir,
            Vec3 side,
            float width,
            int argb) {
        // width is a half-width: each quad spans from -side*width to +side*width, and every corner
        // is made relative to the camera to match the event's pose.
        Vec3 wd = side.scale(width);
        Vec3 a0 = a.subtract(wd).subtract(cam);
        Vec3 a1 = a.add(wd).subtract(cam);
        Vec3 b0 = b.subtract(wd).subtract(cam);
        Vec3 b1 = b.add(wd).subtract(cam);
        vert(vc, pose, a0, 0, 0, argb, dir);
        vert(vc, pose, b0, 0, 1, argb, dir);
        vert(vc, pose, b1, 1, 1, argb, dir);
        vert(vc, pose, a1, 1, 0, argb, dir);
        // The same four corners repeat in reverse order so the quad has a face on each side and
        // shows from any viewpoint.
        vert(vc, pose, a1, 1, 0, argb, dir);
        vert(vc, pose, b1, 1, 1, argb, dir);
        vert(vc, pose, b0, 0, 1, argb, dir);
        vert(vc, pose, a0, 0, 0, argb, dir);
    }

    private void vert(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 p,
            float u,
            float v,
            int argb,
            Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
