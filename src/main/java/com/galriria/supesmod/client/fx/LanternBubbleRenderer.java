package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.ClientLanternBubble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders every lantern bubble currently in the local level as a translucent sphere around the held
 * entity, and the tether running back to its holder. Pure vertex geometry on the glow pipeline.
 */
public final class LanternBubbleRenderer {

    private static final ResourceLocation BEAM =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/beam_lantern.png");

    /** Latitude bands pole-to-pole; longitude slices around. */
    private static final int RINGS = 9;
    private static final int SEGMENTS = 14;

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // Bubbles are drawn only in this stage, and the check for any bubble comes before touching
        // the level.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || !ClientLanternBubble.any()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Every position below is made relative to the camera by subtracting this value.
        Vec3 cam = event.getCamera().getPosition();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One glow buffer is shared by all bubbles and ropes, and it is flushed once by endBatch
        // below.
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(BEAM));
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Game time wraps every 100000 ticks so the float keeps enough precision for the partial
        // tick. The animation jumps at each wrap.
        float time = (mc.level.getGameTime() % 100000) + partial;

        for (var e : ClientLanternBubble.all()) {
            Entity holder = mc.level.getEntity(e.getKey());
            Entity held = mc.level.getEntity(e.getValue().heldId());
            // Entries are skipped when the holder is not a player or the held entity is not loaded
            // in this level.
            if (!(holder instanceof Player owner) || held == null) {
                continue;
            }
            // Centre the bubble on the held entity and size it to enclose it.
            Vec3 middle = held.getPosition(partial).add(0, held.getBbHeight() * 0.5, 0).subtract(cam);
            // Size never drops below 1.25. A 0.6 × 1.8 entity gives 1.8 × 0.72 = 1.296.
            double radius = Math.max(1.25, Math.max(held.getBbWidth(), held.getBbHeight()) * 0.72);

            shell(vc, ps.last(), middle, radius, e.getValue().rgb(), time);
            rope(vc, ps.last(), owner, middle, partial, cam, e.getValue().rgb(), time);
        }
        buffers.endBatch();
    }

    /**
     * A slowly turning lat/long sphere of coloured quads (the glow pipeline draws quads), with a lit
     * seam quad per panel.
     */
    private static void shell(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, double radius,
                              int rgb, float time) {
        // Slow breathing of the radius.
        double breathe = radius * (1.0 + 0.025 * Math.sin(time * 0.09));
        float face = 0.31f;
        float seam = 0.72f;

        for (int r = 0; r < RINGS; r++) {
            // The polar angle runs 0 to π, so y goes from +r to -r. At the poles the ring radius
            // is 0 and those quads collapse to triangles.
            double t0 = Math.PI * r / RINGS;
            double t1 = Math.PI * (r + 1) / RINGS;
            double y0 = Math.cos(t0) * breathe, y1 = Math.cos(t1) * breathe;
            double ring0 = Math.sin(t0) * breathe, ring1 = Math.sin(t1) * breathe;
            for (int s = 0; s < SEGMENTS; s++) {
                // The whole sphere turns 0.004 radians per tick.
                double a0 = 2 * Math.PI * s / SEGMENTS + time * 0.004, a1 = 2 * Math.PI * (s + 1) / SEGMENTS + time * 0.004;
                Vec3 p00 = at.add(Math.cos(a0) * ring0, y0, Math.sin(a0) * ring0);
                Vec3 p01 = at.add(Math.cos(a1) * ring0, y0, Math.sin(a1) * ring0);
                Vec3 p10 = at.add(Math.cos(a0) * ring1, y1, Math.sin(a0) * ring1);
                Vec3 p11 = at.add(Math.cos(a1) * ring1, y1, Math.sin(a1) * ring1);
                quad(vc, pose, p00, p01, p11, p10, FxGeometry.argb(face, rgb));
                // The seam: a lit quad along one edge of each panel.
                quad(vc, pose, p00, p01, p01.lerp(p11, 0.08), p00.lerp(p10, 0.08), FxGeometry.argb(seam, FxGeometry.toWhite(rgb, 0.55f)));
            }
        }
    }

    /**
     * The tether from the owner's hand to the bubble, drawn as two crossed ribbon planes so it
     * reads from any angle.
     */
    private static void rope(VertexConsumer vc, PoseStack.Pose pose, Player owner, Vec3 to,
                             float partial, Vec3 cam, int rgb, float time) {
        Vec3 look = owner.getViewVector(partial);
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
        // Approximate hand point: 78% up the body, 0.32 to the side, 0.55 forward along the view.
        Vec3 from = owner.getPosition(partial).add(0, owner.getBbHeight() * 0.78, 0)
                .add(side.scale(0.32)).add(look.scale(0.55)).subtract(cam);
        Vec3 along = to.subtract(from);
        double len = along.length();
        // This avoids dividing by a near-zero length below.
        if (len < 0.1) {
            return;
        }
        Vec3 dir = along.scale(1.0 / len);
        Vec3 right = dir.cross(new Vec3(0, 1, 0));
        // For a near-vertical rope the cross with up vanishes, so the x axis is used instead.
        if (right.lengthSqr() < 1.0E-4) {
            right = new Vec3(1, 0, 0);
        }
        right = right.normalize();
        Vec3 up = right.cross(dir).normalize();
        // Four segments per block with a minimum of 6, so a length of 5 gives 20.
        int steps = Math.max(6, (int) (len * 4));
        double thick = 0.055;
        for (int i = 0; i < steps; i++) {
            double f0 = (double) i / steps, f1 = (double) (i + 1) / steps;
            // A little sag, and a pulse travelling along it toward the bubble.
            Vec3 a = from.add(dir.scale(len * f0)).add(up.scale(-sag(f0, len)));
            Vec3 b = from.add(dir.scale(len * f1)).add(up.scale(-sag(f1, len)));
            // Alpha ranges from 0.25 to 0.85. The phase falls with f0, so crests move toward f = 1
            // as time increases.
            float pulse = 0.55f + 0.3f * (float) Math.sin(time * 0.18 - f0 * 6);
            for (Vec3 across : new Vec3[] { right, up }) {
                Vec3 w = across.scale(thick);
                quad(vc, pose, a.subtract(w), b.subtract(w), b.add(w), a.add(w),
                        FxGeometry.argb(pulse, FxGeometry.toWhite(rgb, 0.35f)));
            }
        }
    }

    private static double sag(double f, double len) {
        // Sag is zero at both ends and peaks at the middle, capped at 0.5. A length of 4 peaks at
        // 0.28.
        return Math.sin(f * Math.PI) * Math.min(0.5, len * 0.07);
    }

    /**
     * UVs go (0,0), (0,1), (1,1), (1,0), so the vertices must be given in order around the quad.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
        FxGeometry.vertex(vc, pose, a, 0f, 0f, argb);
        FxGeometry.vertex(vc, pose, b, 0f, 1f, argb);
        FxGeometry.vertex(vc, pose, c, 1f, 1f, argb);
        FxGeometry.vertex(vc, pose, d, 1f, 0f, argb);
    }
}
