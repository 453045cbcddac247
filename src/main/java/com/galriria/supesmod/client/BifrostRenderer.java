package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws every live Bifrost column: a rainbow beam from just below the struck
 * spot up into the sky.
 *
 * <p>
 * Drawn with the beacon beam texture as two layers: a wide outer shell and a
 * narrower, whiter core.
 */
public final class BifrostRenderer {
    private static final int STRIPES = 32;
    /** How far the column climbs above its base, and reaches below it */
    private static final float HEIGHT = 180;
    private static final float BELOW = 3;
    private static final float[][] SPECTRUM = {
            { 1.00f, 0.42f, 0.42f },
            { 1.00f, 0.66f, 0.32f },
            { 1.00f, 0.92f, 0.38f },
            { 0.44f, 0.88f, 0.48f },
            { 0.34f, 0.72f, 1.00f },
            { 0.52f, 0.44f, 0.94f },
            { 0.80f, 0.40f, 0.90f }
    };

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        long gameTime = mc.level.getGameTime();
        List<ClientBifrost.Column> columns = ClientBifrost.active(gameTime);
        if (columns.isEmpty())
            return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Translucent beacon beam layer
        VertexConsumer vc = buffers.getBuffer(RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, true));

        for (ClientBifrost.Column col : columns) {
            // The partial tick is included so the fade and the hue sway move smoothly between
            // ticks.
            float age = (gameTime - col.startTime()) + pt;
            float fade = fade(age, col.totalTicks());
            if (fade <= 0)
                continue;
            drawColumn(vc, pose, cam, col.pos(), age, fade);
        }
        buffers.endBatch();
    }

    /**
     * Ramps in over the first 6 ticks and out over the last 8; zero outside
     * the column's lifetime
     */
    private float fade(float age, int total) {
        // Ages below zero, for example a column whose start lies ahead of this frame, draw
        // nothing.
        if (age < 0 || age > total)
            return 0;
        // For example, with a total of 40: at age 3 the rise is 0.5, and at age 36 the fall is
        // 0.5.
        float rise = Math.min(1, age / 6);
        float fall = Math.min(1, (total - age) / 8);
        return Math.max(0, Math.min(rise, fall));
    }

    private void drawColumn(VertexConsumer vc, PoseStack.Pose pose,
            Vec3 cam, Vec3 at, float age, float fade) {
        // Camera-relative coordinates, to match the camera-space pose and keep the float vertex
        // values small.
        double bx = at.x - cam.x, by = at.y - cam.y, bz = at.z - cam.z;
        // Outer shell, then a narrower core
        shell(vc, pose, bx, by, bz, RADIUS, age, fade, false);
        shell(vc, pose, bx, by, bz, RADIUS * 0.45f, age, fade, true);
    }

    /**
     * A two-sided ring of {@code STRIPES} quads around the Y axis. The hue runs
     * around the ring and drifts with time; the core is blended toward white.
     */
    private void shell(VertexConsumer vc, PoseStack.Pose pose,
            double bx, double by, double bz,
            float radius, float age, float fade, boolean core) {
        double y0 = by - BELOW;
        double y1 = by + HEIGHT;
        for (int i = 0; i < STRIPES; i++) {
            // Each of the 32 stripes spans 2π/32, about 11.25 degrees.
            double a0 = (i / (double) STRIPES) * Math.PI * 2;
            double a1 = ((i + 1) / (double) STRIPES) * Math.PI * 2;
            double x0 = bx + Math.cos(a0) * radius, z0 = bz + Math.sin(a0) * radius;
            double x1 = bx + Math.cos(a1) * radius, z1 = bz + Math.sin(a1) * radius;

            // Hue around the ring, slowly swaying with time
            float hue = (i / (float) STRIPES) * (SPECTRUM.length - 1) + Mth.sin(age * 0.06f) * 0.8f;
            // The clamp keeps idx at 5 or below, so both colour lookups stay in the 7-entry table.
            hue = Mth.clamp(hue, 0, SPECTRUM.length - 1.001f);
            int idx = (int) hue;
            float frac = hue - idx;
            float[] ca = SPECTRUM[idx];
            float[] cb = SPECTRUM[Math.min(idx + 1, SPECTRUM.length - 1)];
            float r = ca[0] + (cb[0] - ca[0]) * frac;
            float g = ca[1] + (cb[1] - ca[1]) * frac;
            float b = ca[2] + (cb[2] - ca[2]) * frac;
            if (core) {
                // Blend the core toward white
                r += (1 - r) * 0.75f;
                g += (1 - g) * 0.75f;
                b += (1 - b) * 0.75f;
            }
            float alpha = fade * (core ? 0.75f : 0.5f);

            quad(vc, pose, x0, y0, z0, x1, y1, z1, r, g, b, alpha);
            // The same stripe with its vertex order reversed faces the other way, so the ring
            // shows from inside and outside.
            quad(vc, pose, x1, y0, z1, x0, y1, z0, r, g, b, alpha);
        }
    }

    /** One quad, fading toward the top */
    private void quad(VertexConsumer vc, PoseStack.Pose pose,
            double x0, double y0, double z0, double x1, double y1, double z1,
            float r, float g, float b, float a) {
        vert(vc, pose, x0, y0, z0, 0, 0, r, g, b, a);
        // The top vertices carry 30% of the alpha, which fades the column out as it climbs.
        vert(vc, pose, x0, y1, z0, 0, 1, r, g, b, a * 0.3f);
        vert(vc, pose, x1, y1, z1, 1, 1, r, g, b, a * 0.3f);
        vert(vc, pose, x1, y0, z1, 1, 0, r, g, b, a);
    }

    private void vert(VertexConsumer vc, PoseStack.Pose pose,
            double x, double y, double z, float u, float v, float r, float g, float b, float a) {
        vc.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT)
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * The maximum block and sky light packed together, so the column glows regardless of the world
     * light.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    /** Radius of the outer shell */
    private static final float RADIUS = 3.2f;
}
