/*
 * Draws the planted time bomb as one or two camera-facing glow billboards through FxGeometry. They
 * are driven by the fuse fraction p, which runs from 0 to 1, and a running time supplied by the
 * caller.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Gambit, client side: the charged time bomb planted on a block. */
public final class ClientGambit {
    private ClientGambit() {}

    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");
    /** The kinetic charge's magenta, as in the server's particles. */
    private static final int CHARGE = 0xFF33D9;

    /**
     * The time bomb: a magenta glow on the block that blinks faster as the fuse burns down, with a
     * white-hot core swelling at the very end.
     */
    public static void bomb(Vec3 at, float p, float time, PoseStack ps, MultiBufferSource buffers,
                            Vec3 cam, Camera camera) {
        // The blink rate climbs from 0.3 to 1.5 radians a tick over the fuse.
        float blink = 0.5f + 0.5f * Mth.sin(time * (0.3f + 1.2f * p));
        // Both billboards share one glow buffer. The outer glow grows from 0.7 to 1.0 over the
        // fuse, and its alpha swings between 0.35 and 0.85 with the blink.
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(GLOW));
        FxGeometry.billboard(vc, ps.last(), cam, camera, at, 0.7f + 0.3f * p,
                FxGeometry.argb(0.35f + 0.5f * blink, CHARGE));
        // The core shows only over the last quarter of the fuse.
        if (p > 0.75f) {
            // hot runs from 0 to 1 over the last quarter. At p = 0.875 it is 0.5, which gives a
            // white core of size 0.5 at alpha 0.45.
            float hot = (p - 0.75f) / 0.25f;
            FxGeometry.billboard(vc, ps.last(), cam, camera, at, 0.25f + 0.5f * hot,
                    FxGeometry.argb(0.9f * hot, 0xFFFFFF));
        }
    }
}
