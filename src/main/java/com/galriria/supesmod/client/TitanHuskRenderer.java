/*
 * Draws a titan's husk by posing the shared titan model for the husk's kind and fading it out as
 * decay rises. render builds a pose whose slump grows with decay and derives from decay an alpha
 * and a grey shade. It then scales the model to the kind's height in blocks and chooses a solid or
 * translucent pass from the alpha. shouldRender culls against a column sized from that same
 * height.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.entity.TitanHuskEntity;
import com.galriria.supesmod.power.Titans;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/** Renders a titan's dead shell: the animated model, fading out. */
public class TitanHuskRenderer extends EntityRenderer<TitanHuskEntity> {

    public TitanHuskRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(TitanHuskEntity e, Frustum frustum,
                                double x, double y, double z) {
        // The cull box is h tall and 0.8h wide, centred on the entity; a height of 20 gives a
        // 16-wide column.
        double h = e.kind().height;
        return frustum.isVisible(new AABB(e.getX() - h * 0.4, e.getY(), e.getZ() - h * 0.4,
                e.getX() + h * 0.4, e.getY() + h, e.getZ() + h * 0.4));
    }

    @Override
    public void render(TitanHuskEntity e, float yaw, float pt, PoseStack ps,
                       MultiBufferSource buffers, int light) {
        Titans.Kind kind = e.kind();
        TitanModel model = TitanModel.of(TitanRender.spec(kind));
        float decay = e.decay(pt);
        TitanModel.Pose pose = new TitanModel.Pose();
        pose.time = e.tickCount + pt;
        // Slump runs from 1.0 when fresh to 1.4 at full decay.
        pose.slump = 1.0f + decay * 0.4f;
        model.pose(pose);

        // It holds its shape, then thins out to nothing over the last beats.
        float alpha = decay < 0.6f ? 1f : 1f - (decay - 0.6f) / 0.4f;
        int a = Math.round(Mth.clamp(alpha, 0f, 1f) * 255);
        // Near-invisible husks return early, which also skips super.render.
        if (a <= 2) return;

        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(180f - e.getYRot()));
        // Scale the model to the titan's height and stand it on its feet.
        float s = (float) kind.height / model.heightBlocks();
        ps.scale(s, s, s);
        // The flip on X and Y turns the model's Y-down space upright; the translate runs after the
        // flip, so it is in model units divided by 16.
        ps.scale(-1f, -1f, 1f);
        ps.translate(0f, -model.spec.feet() / 16f, 0f);

        ResourceLocation tex = TitanRender.tex(TitanRender.texName(kind));
        // Full alpha renders solid; fading uses the translucent pass.
        RenderType type = a >= 250
                ? RenderType.entityCutoutNoCull(tex)
                : RenderType.entityTranslucent(tex);
        // It darkens as it decays.
        int shade = Math.round(255f * (1f - 0.35f * decay));
        model.render(ps, buffers.getBuffer(type), light, OverlayTexture.NO_OVERLAY,
                (a << 24) | (shade << 16) | (shade << 8) | shade);
        ps.popPose();
        super.render(e, yaw, pt, ps, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(TitanHuskEntity e) {
        // Uses the same texture the render pass binds for this kind.
        return TitanRender.tex(TitanRender.texName(e.kind()));
    }
}
