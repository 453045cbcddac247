/*
 * Draws an echo entity as a player model wearing its owner's skin. The owner is resolved from the
 * entity's stored UUID; if that player is absent on the client, the entity's own UUID picks a
 * default skin and the wide model. render orients the model, calls pose to set every limb angle
 * for the synced state, then draws it translucent with a tint chosen by lit(). getTextureLocation
 * repeats the owner lookup, so both paths name the same texture.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.entity.SpeedforceEchoEntity;

import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The Speedforce echo: a translucent copy of its owner's player model and skin,
 * tinted near-black unless lit. Animates in two poses driven by the entity's
 * synced state: standing still, or a running stride.
 */
public class SpeedforceEchoRenderer extends EntityRenderer<SpeedforceEchoEntity> {
    private static final int SHADOW = 0xFF14141A;   // near-black tint
    /**
     * As an ARGB value, -1 has every bit set: opaque white, which leaves the skin's own colours
     * untouched.
     */
    private static final int LIT = -1;
    /**
     * Angular speed of the stride per tick, so one full swing cycle lasts 2π/0.9, about 7 ticks.
     */
    private static final float STRIDE = 0.9F;

    private final PlayerModel<LivingEntity> wide;
    private final PlayerModel<LivingEntity> slim;

    public SpeedforceEchoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.wide = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // Forces adult proportions on both shared models.
        this.wide.young = false;
        this.slim.young = false;
    }

    @Nullable
    private AbstractClientPlayer owner(SpeedforceEchoEntity e) {
        UUID id = e.ownerId();
        // Null here, or a player who is missing or not a client player, sends both callers to the
        // default skin.
        if (id == null) return null;
        Player p = e.level().getPlayerByUUID(id);
        return p instanceof AbstractClientPlayer acp ? acp : null;
    }

    @Override
    public void render(SpeedforceEchoEntity e, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        AbstractClientPlayer owner = owner(e);
        // Without a known owner there is no skin model to read, so the wide arms are used.
        boolean slim = owner != null && owner.getSkin().model() == PlayerSkin.Model.SLIM;
        PlayerModel<LivingEntity> model = slim ? this.slim : this.wide;
        ResourceLocation tex = owner != null
                ? owner.getSkin().texture()
                : DefaultPlayerSkin.get(e.getUUID()).texture();

        // The push/pop pair keeps this transform away from super.render, which draws with the
        // caller's pose.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTick, e.yRotO, e.getYRot())));
        // The model is built Y-down, so the flip turns it upright; shifting down 1.501 then puts
        // the feet on the entity origin.
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);

        // Both models are shared by every echo, so each frame must rewrite the angles before
        // drawing.
        pose(model, e, partialTick);
        model.renderToBuffer(pose,
                buffers.getBuffer(RenderType.entityTranslucent(tex)),
                packedLight, OverlayTexture.NO_OVERLAY, e.lit() ? LIT : SHADOW);
        pose.popPose();
        super.render(e, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private void pose(PlayerModel<LivingEntity> m, SpeedforceEchoEntity e, float partialTick) {
        m.setAllVisible(true);
        m.hat.visible = true;
        float t = e.tickCount + partialTick;
        if (e.state() == 1) {                                // standing still
            m.head.xRot = 0f; m.head.yRot = 0f;
            m.rightArm.xRot = 0f; m.leftArm.xRot = 0f;
            m.rightArm.zRot = 0.06f; m.leftArm.zRot = -0.06f;
            m.rightLeg.xRot = 0f; m.leftLeg.xRot = 0f;
        } else {                                             // running stride
            // At t = 0, cos is 1, so swing is 1.25: the right leg goes to 1.25 rad, the left to
            // -1.25, and the arms mirror them at ±1.125.
            float swing = Mth.cos(t * STRIDE) * 1.25F;
            m.head.xRot = -0.25f; m.head.yRot = 0f;
            m.rightArm.xRot = -swing * 0.9F; m.leftArm.xRot = swing * 0.9F;
            m.rightArm.zRot = 0.1f; m.leftArm.zRot = -0.1f;
            m.rightLeg.xRot = swing;  m.leftLeg.xRot = -swing;
        }
        // These angles are reset for both states, so no pose leaks from another echo drawn with
        // the same model.
        m.rightLeg.yRot = 0f; m.leftLeg.yRot = 0f;
        m.rightLeg.zRot = 0f; m.leftLeg.zRot = 0f;
        m.body.xRot = e.state() == 1 ? 0f : 0.18f;
        // The outer skin layers copy the inner parts so that hat, jacket, sleeves and pants follow
        // the limbs.
        m.hat.copyFrom(m.head); m.jacket.copyFrom(m.body);
        m.rightSleeve.copyFrom(m.rightArm); m.leftSleeve.copyFrom(m.leftArm);
        m.rightPants.copyFrom(m.rightLeg);  m.leftPants.copyFrom(m.leftLeg);
    }

    @Override
    public ResourceLocation getTextureLocation(SpeedforceEchoEntity e) {
        AbstractClientPlayer owner = owner(e);
        return owner != null
                ? owner.getSkin().texture()
                : DefaultPlayerSkin.get(e.getUUID()).texture();
    }
}
