package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.entity.AstralBodyEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders the astral body as a translucent player model in a fixed slumped
 * pose with slow breathing.
 */
public class AstralBodyRenderer extends EntityRenderer<AstralBodyEntity> {
    /**
     * The slim flag is false, so every skin uses the wide-arm model.
     */
    private final PlayerModel<LivingEntity> model;

    public AstralBodyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false);
        this.shadowRadius = 0.5f;
    }

    /** The owner's skin from the client's player info; falls back to the
     *  default skin when there is no owner or no player info for it. */
    private static ResourceLocation skin(AstralBodyEntity en) {
        // This is null while not connected to a server.
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null && en.owner().isPresent()) {
            // This is null when the owner is not in this client's player list.
            PlayerInfo info = conn.getPlayerInfo(en.owner().get());
            if (info != null) return info.getSkin().texture();
        }
        return DefaultPlayerSkin.getDefaultTexture();
    }

    @Override
    public void render(AstralBodyEntity en, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buf, int light) {
        // The partial tick keeps motion smooth between ticks. sin(t × 0.06) repeats about every
        // 105 ticks, roughly 5 s at 20 ticks/s, with ±0.03 rad amplitude.
        float t = en.tickCount + partial;
        // Slow breathing: a small oscillation on head and body pitch.
        float breathe = (float) Math.sin(t * 0.06) * 0.03f;

        pose.pushPose();
        // Turns the model to the entity's yaw.
        pose.mulPose(Axis.YP.rotationDegrees(180f - en.getYRot()));
        // Flip into model space like the vanilla living renderer, then lower the model.
        pose.scale(-0.9375f, -0.9375f, 0.9375f);
        // A model point at height y ends up at world -0.9375 × (y - 0.881), so model y=0.881 sits
        // at the entity's origin.
        pose.translate(0.0f, -0.88100004f, 0.0f);

        // The model is reused every frame, so visibility and the young and riding flags are reset
        // before each draw.
        model.setAllVisible(true);
        model.young = false;
        model.riding = false;
        // Angles are in radians: the head is about 43° down, and the legs at -1.45 are about -83°,
        // nearly horizontal forward.
        model.head.xRot = 0.75f + breathe;
        model.head.yRot = 0.15f;
        model.body.xRot = 0.35f + breathe * 0.5f;
        model.rightArm.xRot = -0.25f;
        model.rightArm.zRot = 0.12f;
        model.leftArm.xRot = -0.25f;
        model.leftArm.zRot = -0.12f;
        // Legs raised forward and splayed.
        model.rightLeg.xRot = -1.45f;
        model.rightLeg.yRot = 0.2f;
        model.leftLeg.xRot = -1.45f;
        model.leftLeg.yRot = -0.2f;
        // Keep the overlay layers in sync with their base parts.
        model.hat.copyFrom(model.head);
        model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);

        // Translucent so it reads as a ghost.
        VertexConsumer vc = buf.getBuffer(RenderType.entityTranslucent(skin(en)));
        // The colour is opaque white, so the texture's own alpha decides what shows through.
        model.renderToBuffer(pose, vc, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        pose.popPose();

        // Called after popPose so the base renderer gets the pose without this flip and scale.
        super.render(en, yaw, partial, pose, buf, light);
    }

    @Override
    public ResourceLocation getTextureLocation(AstralBodyEntity en) {
        // Uses the same lookup as the render pass.
        return skin(en);
    }
}
