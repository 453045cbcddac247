/*
 * Renders magnetic debris as its item or its block. The item is checked first, and the block is
 * used only when there is no item and it is not air. In the ball, the piece does not move: an item
 * becomes a unit cube coated in its model's particle sprite through cube, and a block is drawn
 * full size with its footprint centred. Loose, the piece is lifted and then turned about Y and
 * rocked about X using its age and entity id, so pieces move out of step with one another. It is
 * then drawn scaled down. All transforms sit inside one push/pop, and the superclass render runs
 * afterwards.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.entity.MagneticDebrisEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Magnetic debris. Loose, it hangs and tumbles as its item or block. Held in
 * the ball, an item becomes a cube of its particle sprite and a block is
 * drawn whole.
 */
public class MagneticDebrisRenderer extends EntityRenderer<MagneticDebrisEntity> {

    public MagneticDebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.2F;
    }

    @Override
    public void render(MagneticDebrisEntity debris, float yaw, float partial, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        // Age including the partial tick, so the turning stays smooth between ticks.
        float age = debris.tickCount + partial;

        poseStack.pushPose();
        if (debris.inBall()) {
            if (!debris.item().isEmpty()) {
                // an item in the ball: a cube coated in its particle sprite
                net.minecraft.client.resources.model.BakedModel sprites =
                        net.minecraft.client.Minecraft.getInstance().getItemRenderer()
                                .getModel(debris.item(), debris.level(), null, debris.getId());
                // Item models take their particle sprite from the block atlas, which is why the
                // cutout buffer below binds LOCATION_BLOCKS.
                TextureAtlasSprite sprite = sprites.getParticleIcon();
                cube(poseStack.last(),
                        buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)),
                        sprite, light);
            } else if (!debris.block().isAir()) {
                // renderSingleBlock draws from the block's corner, so shifting by half on X and Z
                // centres it on the entity while it still rests on y = 0.
                poseStack.translate(-0.5F, 0.0F, -0.5F);
                net.minecraft.client.Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                        debris.block(), poseStack, buffers, light,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            }
        } else {
            // loose: hang, tumble slowly, each piece turning its own way
            poseStack.translate(0.0F, 0.3F, 0.0F);
            // Yaw advances 4 degrees per tick, with a 37-degree offset per id; id 3 starts at 111
            // degrees.
            poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(age * 4.0F + debris.getId() * 37));
            // Pitch rocks within ±25 degrees on a slow sine whose phase is shifted by the id.
            poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(
                    (float) Math.sin(age * 0.07 + debris.getId()) * 25.0F));
            if (!debris.item().isEmpty()) {
                // an item: a small, tumbling copy
                poseStack.scale(0.9F, 0.9F, 0.9F);
                net.minecraft.client.Minecraft.getInstance().getItemRenderer().renderStatic(
                        debris.item(), net.minecraft.world.item.ItemDisplayContext.GROUND, light,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                        poseStack, buffers, debris.level(), debris.getId());
            } else if (!debris.block().isAir()) {
                poseStack.scale(0.75F, 0.75F, 0.75F);
                // After scaling to 0.75, this shift centres the block on all three axes around the
                // lifted point.
                poseStack.translate(-0.5F, -0.5F, -0.5F);
                net.minecraft.client.Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                        debris.block(), poseStack, buffers, light,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            }
        }
        poseStack.popPose();

        super.render(debris, yaw, partial, poseStack, buffers, light);
    }

    /** A unit cube of one atlas sprite, resting on y = 0. */
    private static void cube(com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                             com.mojang.blaze3d.vertex.VertexConsumer consumer,
                             TextureAtlasSprite sprite, int light) {
        // The sprite's UV bounds within the atlas; every face maps the whole sprite.
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        // X and Z run from -0.5 to 0.5 while Y runs from 0 to 1, matching the centred footprint
        // used by the block path.
        float lo = -0.5f, hi = 0.5f;
        // each face: four corners, one normal
        float[][][] faces = {
                {{lo, 1, lo}, {lo, 1, hi}, {hi, 1, hi}, {hi, 1, lo}, {0, 1, 0}},       // top
                {{lo, 0, hi}, {lo, 0, lo}, {hi, 0, lo}, {hi, 0, hi}, {0, -1, 0}},      // bottom
                {{lo, 1, lo}, {hi, 1, lo}, {hi, 0, lo}, {lo, 0, lo}, {0, 0, -1}},      // north
                {{hi, 1, hi}, {lo, 1, hi}, {lo, 0, hi}, {hi, 0, hi}, {0, 0, 1}},       // south
                {{lo, 1, hi}, {lo, 1, lo}, {lo, 0, lo}, {lo, 0, hi}, {-1, 0, 0}},      // west
                {{hi, 1, lo}, {hi, 1, hi}, {hi, 0, hi}, {hi, 0, lo}, {1, 0, 0}}        // east
        };
        // The i-th corner of every face takes the i-th UV pair, so each face gets the same sprite
        // mapping.
        float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        // Six faces times four corners gives 24 vertices, all sharing the caller's light and
        // carrying their own face's normal.
        for (float[][] f : faces) for (int i = 0; i < 4; i++) {
            consumer.addVertex(pose, f[i][0], f[i][1], f[i][2])
                    .setColor(-1).setUv(uv[i][0], uv[i][1])
                    .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(pose, f[4][0], f[4][1], f[4][2]);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(MagneticDebrisEntity entity) {
        // The block atlas matches the buffer the cube pass binds.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
