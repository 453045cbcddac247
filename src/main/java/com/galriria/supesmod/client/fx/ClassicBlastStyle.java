/*
 * Draws a blast as three concentric squares facing the camera on the beacon texture. They are a
 * faint halo at 1.6× size, a denser glow at size and an opaque core at half size. draw pushes the
 * pose and rotates it by the camera orientation so the squares face the viewer. It then emits them
 * and pops, leaving the caller's stack as it was.
 */
package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/** A camera-facing bloom of three stacked quads on the beacon texture. */
public final class ClassicBlastStyle implements BlastStyle
{
    public static final ClassicBlastStyle INSTANCE = new ClassicBlastStyle();

    private ClassicBlastStyle()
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
        d.ps().pushPose();
        d.ps().mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        Matrix4f mat = d.pose().pose();
        float size = d.size();

        quad(d.vc(), mat, size * 1.6f, (d.type().glowColor() & 0x00FFFFFF) | 0x66000000);
        quad(d.vc(), mat, size, (d.type().glowColor() & 0x00FFFFFF) | 0xC0000000);
        quad(d.vc(), mat, size * 0.5f, (d.type().coreColor() & 0x00FFFFFF) | 0xFF000000);
        d.ps().popPose();
    }

    private void quad(VertexConsumer vc, Matrix4f mat, float r, int argb)
    {
        // r is a half-extent, so each square spans 2r. For example, size 1 gives a halo 3.2 units
        // across.
        vert(vc, mat, -r, -r, 0, 0, argb);
        vert(vc, mat, -r, r, 0, 1, argb);
        vert(vc, mat, r, r, 1, 1, argb);
        vert(vc, mat, r, -r, 1, 0, argb);
    }

    private void vert(VertexConsumer vc, Matrix4f mat, float x, float y, float u, float v, int argb)
    {
        // A fixed normal and full-bright light keep the bloom unshaded by world lighting.
        vc.addVertex(mat, x, y, 0)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0, 1, 0);
    }
}
