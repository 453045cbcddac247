package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Procedural voxel geometry for the accelerator. Every element is authored in
 * model pixels ({@link #P}: 1 block = 16 px) and emitted as quads with
 * face-derived normals. A per-face shade is baked into the vertex colour.
 */
public final class AcceleratorGeometry {
    /** one model pixel in world units (1 block = 16 px) */
    public static final float P = 0.0625F;

    private AcceleratorGeometry() {}

    /**
     * Expects a unit normal. Mostly vertical faces get 1.0 (up) or 0.5 (down). Side faces get 0.8
     * when z dominates, else 0.6. Note that the y component comes first in the arguments.
     */
    private static float shadeFor(float ny, float nx, float nz) {
        if (ny > 0.5F) return 1.0F;   // up
        if (ny < -0.5F) return 0.5F;  // down
        return Math.abs(nz) > Math.abs(nx) ? 0.8F : 0.6F;   // +z/-z : x sides
    }

    /**
     * One quad, a/b/c/d in pixel coordinates. The normal comes from
     * (b - a) x (c - a); degenerate quads are skipped. UVs span the whole
     * texture per quad.
     */
    public static void quad(PoseStack ps, VertexConsumer vc, int light, int tint,
                            Vector3f a, Vector3f b, Vector3f c, Vector3f d) {
        // Winding decides the normal's direction. Reversing the corner order flips the normal and
        // changes the baked shade.
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
        // The threshold is in squared pixel area, so zero-area faces and collinear fan triangles
        // are dropped.
        if (n.lengthSquared() < 1.0e-9F) return;   // degenerate
        n.normalize();
        float shade = shadeFor(n.y, n.x, n.z);
        // For example, tint 0xFFFFFF on a +z face gives 255 × 0.8 = 204 per channel. The tint's
        // top byte is ignored and alpha is always 255.
        int r = (int) (((tint >> 16) & 0xFF) * shade);
        int g = (int) (((tint >> 8) & 0xFF) * shade);
        int blue = (int) ((tint & 0xFF) * shade);
        Matrix4f pose = ps.last().pose();
        // Positions use the pose matrix, while normals go through the whole Pose so that rotations
        // turn them too.
        PoseStack.Pose last = ps.last();
        Vector3f[] corners = {a, b, c, d};
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            // Pixels are converted to world units here: 16 px × P = 1.0 block.
            vc.addVertex(pose, corners[i].x * P, corners[i].y * P, corners[i].z * P)
                    .setColor(r, g, blue, 255)
                    .setUv(uv[i][0], uv[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(last, n.x, n.y, n.z);
        }
    }

    /** axis-aligned box, eight corners by (x,y,z) in pixels, 6 outward quads */
    public static void box(PoseStack ps, VertexConsumer vc, int light, int tint,
                           float x0, float y0, float z0, float x1, float y1, float z1) {
        // Corners a–d lie on z0 and e–h on z1. The normals face outward only when x0<x1, y0<y1 and
        // z0<z1.
        Vector3f a = new Vector3f(x0, y0, z0), b = new Vector3f(x1, y0, z0);
        Vector3f c = new Vector3f(x1, y1, z0), d = new Vector3f(x0, y1, z0);
        Vector3f e = new Vector3f(x0, y0, z1), f = new Vector3f(x1, y0, z1);
        Vector3f g = new Vector3f(x1, y1, z1), h = new Vector3f(x0, y1, z1);
        quad(ps, vc, light, tint, d, c, b, a);  // -z
        quad(ps, vc, light, tint, e, f, g, h);  // +z
        quad(ps, vc, light, tint, a, b, f, e);  // -y
        quad(ps, vc, light, tint, h, g, c, d);  // +y
        quad(ps, vc, light, tint, d, a, e, h);  // -x
        quad(ps, vc, light, tint, g, f, b, c);  // +x
    }

    /**
     * Prism: a (z, y) profile swept along x from x0 to x1. The end caps are
     * fanned from the first profile point as triangles (quads with a repeated
     * corner); the sides are one quad per profile edge.
     */
    public static void prism(PoseStack ps, VertexConsumer vc, int light, int tint,
                             float[][] profile, float x0, float x1) {
        // Profile entries are (z, y), so index 1 becomes y and index 0 becomes z. Reversing the
        // profile order or swapping x0 and x1 flips every normal of the prism.
        int n = profile.length;
        Vector3f[] near = new Vector3f[n];
        Vector3f[] far = new Vector3f[n];
        for (int i = 0; i < n; i++) {
            near[i] = new Vector3f(x0, profile[i][1], profile[i][0]);
            far[i] = new Vector3f(x1, profile[i][1], profile[i][0]);
        }
        // A fan from point 0 covers the cap only when every point is visible from it, as in a
        // convex profile. Fewer than three points give no caps. The far cap swaps i and i+1 so it
        // faces the other way.
        for (int i = 1; i + 1 < n; i++) {
            quad(ps, vc, light, tint, near[0], near[i], near[i + 1], near[i + 1]);
            quad(ps, vc, light, tint, far[0], far[i + 1], far[i], far[i]);
        }
        for (int i = 0; i < n; i++) {
            // Wrapping back to point 0 closes the last side.
            int j = (i + 1) % n;
            quad(ps, vc, light, tint, near[i], far[i], far[j], near[j]);
        }
    }
}
