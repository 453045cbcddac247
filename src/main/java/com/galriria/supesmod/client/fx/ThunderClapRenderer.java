package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.ClientThunderClap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders thunder clap shockwaves: expanding ground-level cylindrical walls
 * that shrink in height and fade as they spread, drawn with the additive glow
 * render type so overlapping fronts brighten rather than occlude.
 */
public final class ThunderClapRenderer {
    private static final ResourceLocation BEAM =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");
    /**
     * Number of wall segments around each ring.
     */
    private static final int SIDES = 56;
    /** Stacked expanding fronts per clap: leading edge first, trailing
     *  fronts lagging behind it. */
    private static final int FRONTS = 3;
    /**
     * Wall height falls from NEAR_HEIGHT toward FAR_HEIGHT as the eased progress goes from 0 to 1.
     */
    private static final float NEAR_HEIGHT = 2.6F;
    private static final float FAR_HEIGHT = 0.45F;

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        List<ClientThunderClap.Clap> claps = ClientThunderClap.live();
        if (claps.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(BEAM));
        // Partial tick keeps the expansion smooth between game ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (ClientThunderClap.Clap clap : claps) {
            float t = ClientThunderClap.progress(clap, partial);
            for (int i = 0; i < FRONTS; i++) {
                // Each trailing front lags the previous by 0.075 of the progress
                // and is drawn with a lower weight.
                float lag = t - i * 0.075F;
                // Trailing fronts that have not started yet are skipped.
                if (lag <= 0.0F) {
                    continue;
                }
                // Weights are 1, 0.667 and 0.333 for the three fronts.
                front(vc, pose, cam, clap, lag, 1.0F - i / (float) FRONTS);
            }
        }
        buffers.endBatch();
    }

    private static void front(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                              ClientThunderClap.Clap clap, float t, float weight) {
        // Square-root easing for a fast early expansion; the wall lowers as it
        // spreads and fades quadratically with progress.
        float eased = (float) Math.sqrt(Math.min(1.0F, t));
        float radius = clap.radius() * eased;
        float height = NEAR_HEIGHT + (FAR_HEIGHT - NEAR_HEIGHT) * eased;
        // For example, t = 0.5 on the leading front gives alpha 0.25.
        float alpha = weight * (1.0F - t) * (1.0F - t);
        // Fronts that are almost invisible emit no geometry.
        if (alpha <= 0.01F) {
            return;
        }
        Vec3 at = clap.at().subtract(cam);
        for (int k = 0; k < SIDES; k++) {
            double a0 = Math.PI * 2.0 * k / SIDES;
            // The last segment ends at 2π, back at the first corner, so the ring closes.
            double a1 = Math.PI * 2.0 * (k + 1) / SIDES;
            Vec3 b0 = at.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius);
            Vec3 b1 = at.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius);
            Vec3 t0 = b0.add(0.0, height, 0.0);
            Vec3 t1 = b1.add(0.0, height, 0.0);
            int low = FxGeometry.argb(alpha, 0xFFFFFF);
            // The top edge stays faintly visible instead of cutting off.
            int high = FxGeometry.argb(alpha * 0.08F, 0xDCE8FF);
            // Emitted in both windings.
            band(vc, pose, b0, b1, t1, t0, low, high);
            band(vc, pose, b1, b0, t0, t1, low, high);
        }
    }

    /** One quad with corners (bottom, bottom, top, top): bottom vertices get
     *  the {@code low} colour, top vertices the {@code high} colour. */
    private static void band(VertexConsumer vc, PoseStack.Pose pose,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, int low, int high) {
        FxGeometry.vertex(vc, pose, a, 0.0F, 1.0F, low);
        FxGeometry.vertex(vc, pose, b, 1.0F, 1.0F, low);
        FxGeometry.vertex(vc, pose, c, 1.0F, 0.0F, high);
        FxGeometry.vertex(vc, pose, d, 0.0F, 0.0F, high);
    }
}
