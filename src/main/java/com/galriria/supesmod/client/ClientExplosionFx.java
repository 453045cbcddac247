package com.galriria.supesmod.client;

import com.galriria.supesmod.power.ActionFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only worldspace effects: a glowing beam between two points and a full-screen whiteout
 * flash. Both fade as the underlying Fx progresses.
 */
public final class ClientExplosionFx {

    private ClientExplosionFx() {}

    public static void beam(Vec3 start, Vec3 end, float progress, float time, PoseStack poses, MultiBufferSource buffers, Vec3 cam) {
        beam(start, end, progress, time, poses, buffers, cam, false);
    }

    /** cannon == true renders a thicker, whiter, lightning-forked beam. */
    public static void beam(Vec3 start, Vec3 end, float progress, float time, PoseStack poses, MultiBufferSource buffers, Vec3 cam, boolean cannon) {
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        PoseStack.Pose pose = poses.last();
        float fade = 1.0F - progress; // brightest at the start, gone by the end
        Vec3 a = start.subtract(cam);
        Vec3 b = end.subtract(cam);
        if (cannon) {
            segment(vc, pose, a, b, 0.2F + 1.6F * fade, 0xD8F0FF, fade * 0.3F); // wide pale blue glow
            segment(vc, pose, a, b, 0.1F + 0.9F * fade, 0xFFFFFF, fade * 0.6F);
            segment(vc, pose, a, b, 0.3F, 0xFFFFFF, fade);                      // white core
            // forked lightning branching off the core
            Vec3 ax = b.subtract(a);
            double len = ax.length();
            // The seed is the time halved and truncated, times 7919, so the fork shapes hold still
            // for two units of time and then jump. For example, times 10.0 to 11.9 all use seed 5
            // * 7919.
            RandomSource rng = RandomSource.create((long) (time / 2f) * 7919L);
            for (int f = 0; f < 6; f++) {
                Vec3 prev = a;
                for (int s = 1; s <= 16; s++) {
                    // Each of the 16 joints is offset by up to ±1.3 on every axis, so even the
                    // last joint lands near the end point rather than on it.
                    Vec3 p = a.add(ax.scale(s / 16.0))
                            .add((rng.nextFloat() - 0.5) * 2.6, (rng.nextFloat() - 0.5) * 2.6, (rng.nextFloat() - 0.5) * 2.6);
                    segment(vc, pose, prev, p, 0.06F, 0x2BFF6E, 0.8F * fade);
                    prev = p;
                }
            }
            return;
        }
        segment(vc, pose, a, b, 0.05F + 0.22F * fade, 0xFF6A10, fade * 0.35F); // wide fiery orange glow
        segment(vc, pose, a, b, 0.03F + 0.1F * fade, 0xFFB040, fade * 0.7F);
        segment(vc, pose, a, b, 0.035F, 0xFFF4D0, fade);                         // whitish-yellow core
        // rings spaced along the beam that widen as the effect progresses
        Vec3 ax2 = b.subtract(a);
        double len2 = ax2.length();
        // Beams shorter than 0.1 get no rings, which also keeps the next line from dividing by a
        // near-zero length.
        if (len2 < 0.1) return;
        Vec3 dir = ax2.scale(1.0 / len2);
        // The reference axis is switched when the beam is nearly vertical, because a cross product
        // with a parallel axis would be near zero. u and v span the plane each ring is drawn in.
        Vec3 u = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0).cross(dir).normalize() : new Vec3(0, 1, 0).cross(dir).normalize();
        Vec3 v = dir.cross(u).normalize();
        // Rings sit every 3 blocks starting 1.5 in. A beam of length 10 gets rings at 1.5, 4.5 and
        // 7.5.
        for (double d = 1.5; d < len2; d += 3.0) {
            Vec3 c = a.add(dir.scale(d));
            // The ring radius grows from 0.25 at progress 0 to 0.75 at progress 1.
            double rr = 0.25 + 0.5 * progress;
            Vec3 prev = null;
            // There are 13 points and 12 chords, and i = 12 returns to the angle of i = 0, which
            // closes the ring.
            for (int i = 0; i <= 12; i++) {
                double ang = (i / 12.0) * Math.PI * 2;
                Vec3 pt = c.add(u.scale(Math.cos(ang) * rr)).add(v.scale(Math.sin(ang) * rr));
                if (prev != null) segment(vc, pose, prev, pt, 0.025F, 0xFFC060, fade * 0.6F);
                prev = pt;
            }
        }
    }

    /**
     * Fullscreen white flash for the local player's action effect, strongest when the effect's
     * point lies in front of the camera, fading out after the first part of its progress.
     */
    public static void whiteout(GuiGraphics g, Minecraft mc) {
        if (mc.player == null) return;
        ClientActionFx.Fx fx = ClientActionFx.get(mc.player.getId(), ActionFx.EXP_WHITEOUT);
        if (fx == null) return;
        Vec3 toTarget = fx.a().subtract(mc.player.getEyePosition()).normalize();
        double facing = toTarget.dot(mc.player.getViewVector(1f));
        // facing is the cosine of the angle between the view and the target. Below 0.3 (about 72°)
        // there is no flash at all.
        if (facing < 0.3) return; // not in front of the camera
        float prog = fx.progress(mc.getTimer().getGameTimeDeltaPartialTick(false));
        // The flash strength ramps from 0 at facing 0.3 to full at 0.8. For example, facing 0.55
        // gives 0.5.
        float hit = (float) Math.min(1.0, (facing - 0.3) / 0.5);
        // full strength for the first 30% of the effect, then a linear fade to clear
        float a = hit * (prog < 0.3f ? 1f : 1f - (prog - 0.3f) / 0.7f);
        int alpha = (int) (a * 255f);
        // Alpha goes in the top byte of the ARGB fill colour.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | 0xFFFFFF);
    }

    private static void segment(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, float half, int rgb, float alpha) {
        Vec3 d = b.subtract(a);
        // Zero-length segments are skipped because they have no direction to normalize.
        if (d.lengthSqr() < 1.0e-8) return;
        d = d.normalize();
        Vec3 u = Math.abs(d.y) > 0.95 ? new Vec3(1, 0, 0).cross(d).normalize() : new Vec3(0, 1, 0).cross(d).normalize();
        Vec3 v = d.cross(u).normalize();
        // Two crossed quads keep the segment visible from any side.
        quad(vc, pose, a, b, u.scale(half), rgb, alpha);
        quad(vc, pose, a, b, v.scale(half), rgb, alpha);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 off, int rgb, float alpha) {
        // Unpacks 0xRRGGBB into 0..1 channels.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, bl = (rgb & 0xFF) / 255f;
        vc.addVertex(pose, (float) (a.x - off.x), (float) (a.y - off.y), (float) (a.z - off.z)).setColor(r, g, bl, alpha);
        vc.addVertex(pose, (float) (b.x - off.x), (float) (b.y - off.y), (float) (b.z - off.z)).setColor(r, g, bl, alpha);
        vc.addVertex(pose, (float) (b.x + off.x), (float) (b.y + off.y), (float) (b.z + off.z)).setColor(r, g, bl, alpha);
        vc.addVertex(pose, (float) (a.x + off.x), (float) (a.y + off.y), (float) (a.z + off.z)).setColor(r, g, bl, alpha);
    }
}
