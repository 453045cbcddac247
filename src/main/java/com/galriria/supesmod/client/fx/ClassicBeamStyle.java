/*
 * Draws a beam in one pass on the beacon texture as four strips from origin to end. Two crossed
 * strips form a translucent glow, and two narrower crossed strips form an opaque core. draw finds
 * two axes perpendicular to the beam and works out colours and widths. quad then widens each axis
 * into a double-sided strip, and vert writes each vertex at full brightness.
 */
package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * A beacon-textured beam of two crossed quads per layer: a wide glow and a
 * narrow core.
 */
public final class ClassicBeamStyle implements BeamStyle
{
    public static final ClassicBeamStyle INSTANCE = new ClassicBeamStyle();

    private ClassicBeamStyle()
    {
    }

    @Override
    public RenderType[] passes()
    {
        return new RenderType[] { RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, true) };
    }

    @Override
    public void draw(int pass, Draw d)
    {
        Vec3 dir = d.dir();
        // Near-vertical beams cross with the x axis instead, because a near-parallel up vector
        // would give a near-zero, unstable perpendicular.
        Vec3 up = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 p1 = dir.cross(up).normalize();
        Vec3 p2 = dir.cross(p1).normalize();
        // Scrolls the texture with time, wrapping every 40 units. For example, time 45 gives 45 %
        // 40 = 5, then -5 * 0.06 = -0.3.
        float vScroll = -(d.time() % 40f) * 0.06f;
        // V runs the full beam length, so the texture repeats once per unit of distance.
        float vLen = (float) d.length();

        int tint = d.rgb();
        // A zero rgb means no override, so the type's own glow and core colours apply. Otherwise
        // the core is the override pulled 55% toward white.
        boolean told = tint != 0;
        int realGlow = told ? tint : d.type().glowColor();
        int realCore = told ? FxGeometry.toWhite(tint, 0.55f) : d.type().coreColor();
        // Any source alpha is replaced: glow gets 0xB0 and core is fully opaque.
        int glow = (realGlow & 0x00FFFFFF) | 0xB0000000;
        int core = (realCore & 0x00FFFFFF) | 0xFF000000;
        // These are half-widths: quad offsets each edge by this much on either side of the beam
        // line.
        float glowW = d.type().glowWidth() * d.scale();
        float coreW = d.type().coreWidth() * d.scale();

        quad(d, p1, glowW, glow, vScroll, vLen);
        quad(d, p2, glowW, glow, vScroll, vLen);
        quad(d, p1, coreW, core, vScroll, vLen);
        quad(d, p2, coreW, core, vScroll, vLen);
    }

    /** One quad along the beam, emitted in both windings so it shows from either side. */
    private void quad(Draw d, Vec3 perp, float halfWidth, int argb, float v0, float vLen)
    {
        Vec3 ow = perp.scale(halfWidth);
        // Corners are made relative to the camera before the pose transform.
        Vec3 o1 = d.origin().subtract(ow).subtract(d.cam());
        Vec3 o2 = d.origin().add(ow).subtract(d.cam());
        Vec3 e1 = d.end().subtract(ow).subtract(d.cam());
        Vec3 e2 = d.end().add(ow).subtract(d.cam());
        float v1 = v0 + vLen;
        vert(d.vc(), d.pose(), o1, 0, v0, argb, d.dir());
        vert(d.vc(), d.pose(), e1, 0, v1, argb, d.dir());
        vert(d.vc(), d.pose(), e2, 1, v1, argb, d.dir());
        vert(d.vc(), d.pose(), o2, 1, v0, argb, d.dir());
        // The same four corners in reverse order, so back-face culling leaves one side visible.
        vert(d.vc(), d.pose(), o2, 1, v0, argb, d.dir());
        vert(d.vc(), d.pose(), e2, 1, v1, argb, d.dir());
        vert(d.vc(), d.pose(), e1, 0, v1, argb, d.dir());
        vert(d.vc(), d.pose(), o1, 0, v0, argb, d.dir());
    }

    private void vert(VertexConsumer vc, PoseStack.Pose pose, Vec3 pos, float u, float v, int argb, Vec3 normal)
    {
        vc.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
