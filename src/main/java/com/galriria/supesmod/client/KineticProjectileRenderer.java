/*
 * Draws a kinetic projectile in two passes, each inside its own push/pop so neither pass's
 * transforms leak into the other. The body pass turns the model to the horizontal direction of
 * travel and rolls it about X over time. It then draws either one of four card textures, when
 * card() is non-negative, or the projectile's item. The glow pass puts a camera-facing billboard
 * at the interpolated position, with a pulsing size. The superclass render is called last.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.entity.KineticProjectile;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a kinetic projectile as a full-bright card or as the thrown item,
 * spinning in flight, with a pulsing soft glow around it.
 */
public class KineticProjectileRenderer extends EntityRenderer<KineticProjectile> {

    public KineticProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(KineticProjectile projectile, float yaw, float partial, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        // Age in ticks including the partial tick, so spin and pulse move smoothly between ticks;
        // tickCount 10 at partial 0.5 gives 10.5, a roll of 420 degrees.
        float age = projectile.tickCount + partial;
        poseStack.pushPose();
        // face the direction of travel, then tumble end over end
        net.minecraft.world.phys.Vec3 motion = projectile.getDeltaMovement();
        // atan2(x, z) gives the yaw of the velocity in the horizontal plane, so vertical motion
        // does not tilt the heading.
        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(
                (float) Math.toDegrees(Math.atan2(motion.x, motion.z))));
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(age * 40.0F));
        // floorMod keeps the texture index in 0..3 for any non-negative card value; card 6 uses
        // CARDS[2].
        if (projectile.card() >= 0) {
            // a card: a flat, double-sided quad
            com.mojang.blaze3d.vertex.VertexConsumer consumer = buffers.getBuffer(
                    net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                            CARDS[Math.floorMod(projectile.card(), 4)]));
            com.mojang.blaze3d.vertex.PoseStack.Pose pose = poseStack.last();
            // Half the card's side, so the quad spans 0.56 blocks centred on the pose origin.
            float half = 0.28F;
            card(consumer, pose, -half, -half, half, half);
        } else {
            // Non-heavy projectiles draw their item at 75% size.
            float scale = projectile.heavy() ? 1.0F : 0.75F;
            poseStack.scale(scale, scale, scale);
            // The item pass uses full-bright light instead of the light passed in, and the entity
            // id as the model seed.
            net.minecraft.client.Minecraft.getInstance().getItemRenderer().renderStatic(projectile.getItem(),
                    net.minecraft.world.item.ItemDisplayContext.GROUND, 15728880,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, poseStack, buffers,
                    projectile.level(), projectile.getId());
        }
        poseStack.popPose();

        Camera cam = this.entityRenderDispatcher.camera;
        poseStack.pushPose();
        net.minecraft.world.phys.Vec3 here = projectile.getPosition(partial);
        // The factor swings between 0.7 and 1.0; at age 0 the sine is 0, giving 0.85.
        float pulse = 0.85F + 0.15F * (float) Math.sin(age * 1.7F);
        // The size argument is 0.6 for heavy projectiles and 0.4 otherwise, multiplied by the
        // pulse.
        FxGeometry.billboard(buffers.getBuffer(GalririaRenderTypes.glow(GLOW)), poseStack.last(),
                here, cam, here, (projectile.heavy() ? 0.6F : 0.4F) * pulse,
                FxGeometry.argb(0.8F, 0xFF33D9));
        poseStack.popPose();

        super.render(projectile, yaw, partial, poseStack, buffers, light);
    }

    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");

    private static final ResourceLocation[] CARDS = {
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/card_hearts.png"),
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/card_diamonds.png"),
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/card_clubs.png"),
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/card_spades.png")};

    /**
     * Emits the quad twice: first facing +Z, then with the corners in reverse order and a -Z
     * normal, so the card shows from both sides. Corners at y0 take v = 1, and corners at y1 take
     * v = 0.
     */
    private static void card(com.mojang.blaze3d.vertex.VertexConsumer consumer,
                             com.mojang.blaze3d.vertex.PoseStack.Pose pose, float x0, float y0, float x1, float y1) {
        float[][] corners = {{x0, y0, 0, 1}, {x1, y0, 1, 1}, {x1, y1, 1, 0}, {x0, y1, 0, 0}};
        for (int side = 0; side < 2; side++)
            for (int i = 0; i < 4; i++) {
                float[] v = corners[side == 0 ? i : 3 - i];
                consumer.addVertex(pose, v[0], v[1], 0)
                        .setColor(-1).setUv(v[2], v[3])
                        .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                        .setLight(15728880).setNormal(pose, 0, 0, side == 0 ? 1 : -1);
            }
    }

    @Override
    public ResourceLocation getTextureLocation(KineticProjectile entity) {
        // Neither branch of render looks this value up; the card pass names its own texture, and
        // the item pass leaves textures to the item renderer.
        return net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS;
    }
}
