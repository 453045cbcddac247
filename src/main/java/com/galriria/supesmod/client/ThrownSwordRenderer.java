/*
 * Draws a thrown sword entity either in flight or stuck into a block face, and around a stuck
 * sword it draws a translucent orange sphere. In flight the stack turns to its interpolated yaw
 * and spins. Once stuck, plant pushes it out from the hit face and angles it into that face. The
 * sword and the sphere each get their own push and pop, so the sphere stays centred on the entity
 * and is unaffected by the blade's transforms.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.entity.ThrownSwordEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

public class ThrownSwordRenderer extends EntityRenderer<ThrownSwordEntity> {

    /**
     * 0x73 is 115 of 255, about 45% opacity, placed into the top byte of the sphere colour.
     */
    private static final int FIELD_ALPHA = 0x73;
    private static final int ORANGE = 0xFF8000;
    private static final float OUT = 0.18f;
    private static final float GROUND_LIFT = 0.1875f;
    private final ItemRenderer items;

    public ThrownSwordRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.getItemRenderer();
    }

    /** Always rendered, so a planted blade's field stays in view. */
    @Override
    public boolean shouldRender(ThrownSwordEntity entity, Frustum frustum,
                                double x, double y, double z) {
        // Ignores the frustum, so even an off-screen sword is submitted for drawing.
        return true;
    }

    @Override
    public void render(ThrownSwordEntity entity, float yaw, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTick;
        ps.pushPose();

        if (entity.stuck()) {
            plant(ps, entity.face());
        } else {
            // Face the direction of travel and spin about Z.
            ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) - 90f));
            // 26 degrees per tick, a full turn about every 14 ticks.
            ps.mulPose(Axis.ZP.rotationDegrees(age * 26f));
        }
        // A bit bigger than the plain ground item.
        ps.scale(1.4f, 1.4f, 1.4f);
        // The GROUND display context applies the stack's ground-item transforms before the 1.4
        // scale takes effect.
        items.renderStatic(entity.sword(), ItemDisplayContext.GROUND, packedLight,
                OverlayTexture.NO_OVERLAY, ps, buffers, entity.level(), entity.getId());
        ps.popPose();

        // Once planted, show the grip field as a translucent orange sphere.
        if (entity.stuck()) {
            ps.pushPose();
            // The colour packs to 0x73FF8000 in ARGB, and the white texture lets that colour show
            // unaltered.
            BlastSphereRenderer.render(ps, buffers.getBuffer(RenderType.entityTranslucent(BlastSphereRenderer.WHITE)),
                    12.0f, (FIELD_ALPHA << 24) | ORANGE);
            ps.popPose();
        }

        super.render(entity, yaw, partialTick, ps, buffers, packedLight);
    }

    /**
     * Push the blade out from the face it hit, turn it toward that face,
     * tilt it 45 degrees and lower it.
     */
    private static void plant(PoseStack ps, net.minecraft.core.Direction face) {
        // 0.18 blocks along the face's normal, so the blade stands just outside the block it hit.
        ps.translate(face.getStepX() * 0.18f, face.getStepY() * 0.18f, face.getStepZ() * 0.18f);
        switch (face) {
            case UP -> ps.mulPose(Axis.XP.rotationDegrees(180f));
            case NORTH -> ps.mulPose(Axis.XP.rotationDegrees(90f));
            case SOUTH -> ps.mulPose(Axis.XP.rotationDegrees(-90f));
            case WEST -> ps.mulPose(Axis.ZP.rotationDegrees(-90f));
            case EAST -> ps.mulPose(Axis.ZP.rotationDegrees(90f));
            default -> {
                // DOWN sticks need nothing.
            }
        }
        // The 45 degree tilt is about local Z after the face turn, so it follows the chosen face.
        ps.mulPose(Axis.ZP.rotationDegrees(45f));
        // Drops the blade 3/16 of a block along its tilted axis.
        ps.translate(0f, -0.1875f, 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownSwordEntity entity) {
        // A plain white texture; the sword itself is drawn by the item renderer from its own
        // model.
        return BlastSphereRenderer.WHITE;
    }
}
