package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared client-side mesh helpers for effects: rings, bands between rings,
 * flat annuli, camera-facing quads and colour utilities.
 */
public final class FxGeometry {

    /** All effect quads are drawn fully lit. */
    public static final int FULL_BRIGHT = LightTexture.FULL_BRIGHT;

    private FxGeometry() {}

    /** A unit vector perpendicular to {@code dir}. */
    public static Vec3 perpendicular(Vec3 dir) {
        // A fallback up vector is used when dir is nearly vertical, because crossing parallel
        // vectors gives a zero vector that cannot be normalized.
        Vec3 up = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return dir.cross(up).normalize();
    }

    /**
     * Fills {@code out} with a ring of {@code out.length} points around
     * {@code centre} in the plane of {@code p1} and {@code p2}, at the given
     * {@code radius}, rotated by {@code turn} radians.
     */
    public static void ring(Vec3 centre, Vec3 p1, Vec3 p2, float radius,
                            float turn, Vec3[] out) {
        // The caller's array length sets the number of sides and must be at least 1.
        int sides = out.length;
        for (int k = 0; k < sides; k++) {
            // The point at k = 0 lies along p1 rotated by turn. Using the same turn for two rings
            // keeps their points paired.
            double a = turn + Math.PI * 2 * k / sides;
            double c = Math.cos(a) * radius;
            double s = Math.sin(a) * radius;
            out[k] = centre.add(p1.x * c + p2.x * s,
                                p1.y * c + p2.y * s,
                                p1.z * c + p2.z * s);
        }
    }

    /** Connects two same-sized rings with a band of quads. */
    public static void band(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                            Vec3[] a, Vec3[] b, int argbA, int argbB,
                            float vA, float vB) {
        // The side count comes from a, so b must be at least as long. Index j wraps to 0, so the
        // last quad closes the ring.
        int sides = a.length;
        for (int k = 0; k < sides; k++) {
            int j = (k + 1) % sides;
            // Texture u runs from 0 to 1 once around the ring.
            float u0 = (float) k / sides;
            float u1 = (float) (k + 1) / sides;
            vertex(vc, pose, a[k].subtract(cam), u0, vA, argbA);
            vertex(vc, pose, b[k].subtract(cam), u0, vB, argbB);
            vertex(vc, pose, b[j].subtract(cam), u1, vB, argbB);
            vertex(vc, pose, a[j].subtract(cam), u1, vA, argbA);
        }
    }

    /** A flat annulus in the plane of {@code p1} and {@code p2}, coloured from inner to outer edge. */
    public static void annulus(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                               Vec3 centre, Vec3 p1, Vec3 p2,
                               float inner, float outer, int sides, float turn,
                               int argbInner, int argbOuter) {
        Vec3[] in = new Vec3[sides];
        Vec3[] out = new Vec3[sides];
        ring(centre, p1, p2, inner, turn, in);
        ring(centre, p1, p2, outer, turn, out);
        for (int k = 0; k < sides; k++) {
            int j = (k + 1) % sides;
            // Each segment maps the full texture width: u runs 0 to 1 across the segment and v
            // runs from the inner to the outer edge.
            vertex(vc, pose, in[k].subtract(cam), 0f, 0f, argbInner);
            vertex(vc, pose, out[k].subtract(cam), 0f, 1f, argbOuter);
            vertex(vc, pose, out[j].subtract(cam), 1f, 1f, argbOuter);
            vertex(vc, pose, in[j].subtract(cam), 1f, 0f, argbInner);
        }
    }

    /** A camera-facing quad. */
    public static void billboard(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                                 Camera camera, Vec3 at, float size, int argb) {
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        // The left vector is negated to give a screen-right vector. The size is the half-width, so
        // the quad spans twice the size.
        Vec3 r = new Vec3(-left.x(), -left.y(), -left.z()).scale(size);
        Vec3 u = new Vec3(up.x(), up.y(), up.z()).scale(size);
        Vec3 c = at.subtract(cam);
        vertex(vc, pose, c.subtract(r).subtract(u), 0f, 0f, argb);
        vertex(vc, pose, c.subtract(r).add(u), 0f, 1f, argb);
        vertex(vc, pose, c.add(r).add(u), 1f, 1f, argb);
        vertex(vc, pose, c.add(r).subtract(u), 1f, 0f, argb);
    }

    public static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 at,
                              float u, float v, int argb) {
        vc.addVertex(pose, (float) at.x, (float) at.y, (float) at.z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    public static int argb(float alpha, int rgb) {
        // Alpha is clamped to the range 0 to 255. For example, 0.42 gives 107.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
        // Any high byte already present in rgb is discarded and replaced by the alpha.
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Blend a colour towards white by {@code t} (0 = unchanged). */
    public static int toWhite(int rgb, float t) { return mix(rgb, 0xFFFFFF, t); }

    /** Linear RGB blend between two colours. */
    public static int mix(int from, int to, float t) {
        // The value of t is clamped to the range 0 to 1, so results always stay within 0 to 255
        // per channel.
        t = Math.max(0f, Math.min(1f, t));
        // Each channel is rounded independently. For example, mixing 0x00 and 0xFF at 0.5 gives
        // round(127.5) = 128.
        int r = Math.round(((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = Math.round(((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = Math.round((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Fractional part. */
    public static float frac(float v) { return v - (float) Math.floor(v); }
}
