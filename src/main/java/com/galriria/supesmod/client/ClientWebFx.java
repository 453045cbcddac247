package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Web strand effects. A bound line is a braid of three ribbons that sway together; the streak
 * is a stack of fading ribbons along a travel line.
 */
public final class ClientWebFx {
    private ClientWebFx() {
    }

    private static final ResourceLocation LINE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/web_trail.png");
    private static final ResourceLocation STREAK =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");

    /** A drawn strand from the weaver's hand to a bound body. */
    public static void line(Entity who, Entity target, float p, float age, PoseStack ps,
                            MultiBufferSource buffers, Vec3 cam, Camera camera, float partial) {
        if (target == null) {
            return;
        }
        Vec3 from = ClientGhostChain.hand(who, partial);
        // Aim at 55% of the target's box height so the strand meets the body around mid-torso, not
        // at its feet.
        Vec3 at = target.getPosition(partial).add(0, target.getBbHeight() * 0.55, 0);
        // The line is drawn out, not snapped: it grows from the hand to the held body over 3 ticks.
        float out = Math.min(1.0F, age / 3.0F);
        // With out = 1 (age 3 or more) the end sits exactly on the target; at age 1.5 it is
        // halfway there.
        Vec3 to = from.lerp(at, out);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(LINE));
        // Three phase-shifted ribbons around one axis, spinning slowly with age.
        for (int strand = 0; strand < 3; strand++) {
            // Strands sit 120° apart and all turn 0.4 rad per tick of age. Each is 0.025 wide with
            // a 0.03 bow.
            double twist = strand * Math.PI * 2 / 3 + age * 0.4;
            ribbon(vc, ps.last(), cam, camera, from, to, 0.025, twist, 0.03, 0xF0F4F4F8);
        }
    }

    /** Bright fading ribbons along the travel line. */
    public static void streak(Vec3 from, Vec3 to, float p, PoseStack ps, MultiBufferSource buffers,
                              Vec3 cam, Camera camera) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(STREAK));
        // p runs 0 to 1 over the streak's life. At p = 0.5, alpha is 100 and width 0.28·0.5 + 0.05
        // = 0.19; width never drops below 0.05.
        float fade = 1.0F - p;
        int a = (int) (200 * fade);
        // Four stacked ribbons, the middle two brighter.
        for (int i = 0; i < 4; i++) {
            // Ribbons stand 0.25, 0.65, 1.05 and 1.45 above the travel line.
            Vec3 lift = new Vec3(0, 0.25 + i * 0.4, 0);
            ribbon(vc, ps.last(), cam, camera, from.add(lift), to.add(lift),
                    0.28 * fade + 0.05, 0, 0,
                    (a << 24) | (i == 1 || i == 2 ? 0xE8F0FF : 0xC8D4F0));
        }
    }

    /**
     * One camera-facing ribbon from a to b, {@code width} to each side, bowed sideways over the
     * span by (twist, wobble) — wobble 0 keeps it straight.
     */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Camera camera,
                               Vec3 a, Vec3 b, double width, double twist, double wobble, int argb) {
        Vec3 dir = b.subtract(a);
        double len = dir.length();
        // Near-zero length has no usable direction, so nothing is drawn.
        if (len < 1.0E-3) {
            return;
        }
        // Crossing the strand with the camera-to-midpoint ray gives a side vector that keeps the
        // ribbon facing the camera.
        Vec3 view = a.add(b).scale(0.5).subtract(cam);
        Vec3 side = dir.cross(view);
        // Looking straight down the strand makes the cross product vanish, so world up is used
        // instead.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : side.normalize();
        // side, up and the strand form a frame, so twist turns the bow around the strand's axis.
        Vec3 up = side.cross(dir.normalize());
        Vec3 off = side.scale(Math.cos(twist) * wobble).add(up.scale(Math.sin(twist) * wobble));
        // About one segment per 0.75 blocks, at least one; a 3-block strand gets 4.
        int segs = Math.max(1, (int) (len / 0.75));
        for (int i = 0; i < segs; i++) {
            double t0 = (double) i / segs;
            double t1 = (double) (i + 1) / segs;
            // sin(t·π) is 0 at both ends, so the endpoints stay put and the bow peaks mid-span.
            // Points are camera-relative to match the pose.
            Vec3 p0 = a.add(dir.scale(t0)).add(off.scale(Mth.sin((float) (t0 * Math.PI)))).subtract(cam);
            Vec3 p1 = a.add(dir.scale(t1)).add(off.scale(Mth.sin((float) (t1 * Math.PI)))).subtract(cam);
            Vec3 w = side.scale(width);
            // u spans the width 0 to 1 and v runs 0 to 1 along the whole strand, so the texture
            // stretches once end to end.
            vert(vc, pose, p0.add(w), 0, (float) t0, argb);
            vert(vc, pose, p0.subtract(w), 1, (float) t0, argb);
            vert(vc, pose, p1.subtract(w), 1, (float) t1, argb);
            vert(vc, pose, p1.add(w), 0, (float) t1, argb);
        }
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, int argb) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(argb)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(pose, 0, 1, 0);
    }
}
