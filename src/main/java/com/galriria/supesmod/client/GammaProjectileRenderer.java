/*
 * Draws the projectile one of three ways, switched on its kind. A spike is built from four
 * triangles and pointed along its motion. An ember is two glow billboards whose size and flicker
 * depend on whether it has stuck. Any other kind is a tumbling block model. All three work inside
 * one pushed pose, popped before the base renderer runs.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.entity.GammaProjectile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The gamma throws: a boulder tumbling as the block it was torn from, a bone spike flying point
 * first, and an ember glowing hot, brighter once it has stuck.
 */
public class GammaProjectileRenderer extends EntityRenderer<GammaProjectile> {

    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");
    /**
     * The spike's colour, applied at full alpha to every vertex.
     */
    private static final int BONE = 0xE8E0C8;

    public GammaProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.2F;
    }

    @Override
    public void render(GammaProjectile projectile, float yaw, float partial, PoseStack ps,
                       MultiBufferSource buffers, int light) {
        // Age in ticks including the partial tick, so spin and flicker move smoothly between game
        // ticks.
        float age = projectile.tickCount + partial;
        ps.pushPose();
        switch (projectile.kind()) {
            case GammaProjectile.SPIKE -> {
                // Point first along the flight: yaw from the horizontal motion, then pitch.
                Vec3 m = projectile.getDeltaMovement();
                // atan2(x, z) is the yaw from +Z toward +X. Moving along +X gives 90 degrees,
                // which turns the spike's +Z tip onto +X.
                ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(Math.atan2(m.x, m.z))));
                // The pitch is negated because a positive turn about +X tips +Z downward, so
                // climbing at 45 degrees needs -45.
                ps.mulPose(Axis.XP.rotationDegrees(
                        (float) -Math.toDegrees(Math.atan2(m.y, m.horizontalDistance()))));
                spike(ps.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), light);
            }
            case GammaProjectile.EMBER -> {
                // A stuck ember burns brighter and flickers faster while its fuse runs.
                float flick = 0.8F + 0.2F * (float) Math.sin(age * (projectile.stuck() ? 2.1F : 0.9F));
                Vec3 here = projectile.getPosition(partial);
                VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(GLOW));
                // An orange outer glow of base size 0.45 when stuck or 0.3 in flight is drawn
                // first, then a pale core of base size 0.12 on top of it.
                FxGeometry.billboard(vc, ps.last(), here, this.entityRenderDispatcher.camera, here,
                        (projectile.stuck() ? 0.45F : 0.3F) * flick, FxGeometry.argb(0.9F, 0xFF7A1E));
                FxGeometry.billboard(vc, ps.last(), here, this.entityRenderDispatcher.camera, here,
                        0.12F * flick, FxGeometry.argb(0.9F, 0xFFF0A0));
            }
            default -> {
                // The boulder tumbles end over end, centred on the entity.
                ps.mulPose(Axis.XP.rotationDegrees(age * 18.0F));
                ps.mulPose(Axis.ZP.rotationDegrees(age * 11.0F));
                // The block model fills 0 to 1 on each axis. This shift reaches the model before
                // the rotations above, so the block spins about its own centre.
                ps.translate(-0.5F, -0.5F, -0.5F);
                Minecraft.getInstance().getBlockRenderer().renderSingleBlock(projectile.block(), ps,
                        buffers, light, OverlayTexture.NO_OVERLAY);
            }
        }
        ps.popPose();
        // The base render runs after the pop, so nothing it draws takes the spike's or boulder's
        // rotation.
        super.render(projectile, yaw, partial, ps, buffers, light);
    }

    /** A four-sided bone spike along +Z: a square base behind, a point 0.7 ahead. */
    private static void spike(PoseStack.Pose pose, VertexConsumer vc, int light) {
        float r = 0.06F;
        // A half-width of 0.06 makes the spike 0.12 thick, and its length runs from z = -0.3 to
        // the tip at 0.4.
        float[][] base = {{-r, -r}, {r, -r}, {r, r}, {-r, r}};
        for (int i = 0; i < 4; i++) {
            // (i + 1) % 4 wraps the last corner back to the first, which closes the fourth side.
            float[] a = base[i], b = base[(i + 1) % 4];
            // Each side is a triangle, sent as a quad with the tip twice.
            vertex(vc, pose, a[0], a[1], -0.3F, light);
            vertex(vc, pose, b[0], b[1], -0.3F, light);
            vertex(vc, pose, 0, 0, 0.4F, light);
            vertex(vc, pose, 0, 0, 0.4F, light);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, int light) {
        // Every vertex samples the texture's centre, so the spike is one colour tinted by BONE.
        // Its normal leans outward from the axis and forward.
        vc.addVertex(pose, x, y, z).setColor(0xFF000000 | BONE).setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, x, y, 0.3F);
    }

    @Override
    public ResourceLocation getTextureLocation(GammaProjectile entity) {
        // The boulder draws from the block atlas; the spike and ember bind their own textures.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
