/*
 * Draws a crater decal as one textured square lying flat at a world point. Its half-side is
 * radius, it fades out late in the progress value p, and it is lit by the world light at that
 * spot. All coordinates are shifted by the camera position, as the caller's pose stack expects.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** One For All client effects, chiefly the crater decal rendered flat on the ground. */
public final class ClientOfaFx {
    private ClientOfaFx() { }

    private static final ResourceLocation CRATER =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/crater.png");

    /** A crater decal flat on the ground at the given point. */
    public static void crater(Vec3 at, double radius, float p, PoseStack ps, MultiBufferSource buffers, Vec3 cam) {
        Minecraft mc = Minecraft.getInstance();
        // The light lookup needs a level, so nothing is drawn without one.
        if (mc.level == null) return;
        // Hold briefly, then fade out over the tail of the burst.
        float alpha = p < 0.8f ? 1f : 1f - (p - 0.8f) / 0.2f;
        int light = LevelRenderer.getLightColor(mc.level,
                net.minecraft.core.BlockPos.containing(at.x, at.y + 0.5, at.z));
        // Alpha becomes a top byte of at most 230; alpha 0.5 gives 115. White RGB leaves the
        // texture's colours unchanged.
        int argb = ((int) (alpha * 230) << 24) | 0xFFFFFF;

        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(CRATER));
        PoseStack.Pose pose = ps.last();
        // Lifted 0.02 above the point so the decal does not fight the ground surface for depth.
        float y = (float) (at.y + 0.02 - cam.y);
        // The square spans 2 × radius on each horizontal axis.
        float x0 = (float) (at.x - radius - cam.x), x1 = (float) (at.x + radius - cam.x);
        float z0 = (float) (at.z - radius - cam.z), z1 = (float) (at.z + radius - cam.z);
        // Flat quad facing up.
        vc.addVertex(pose, x0, y, z0).setColor(argb).setUv(0f, 0f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, 0f, 1f, 0f);
        // The corners run around the square with matching UV corners, and each carries an upward
        // normal.
        vc.addVertex(pose, x0, y, z1).setColor(argb).setUv(0f, 1f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, 0f, 1f, 0f);
        vc.addVertex(pose, x1, y, z1).setColor(argb).setUv(1f, 1f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, 0f, 1f, 0f);
        vc.addVertex(pose, x1, y, z0).setColor(argb).setUv(1f, 0f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, 0f, 1f, 0f);
    }
}
