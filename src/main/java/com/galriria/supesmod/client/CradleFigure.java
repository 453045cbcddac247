package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Suit stand figure in a neutral pose. The bare stand body is always drawn;
 * the chosen suit fades in over it as progress rises, with a cool emissive
 * glow that fades as the work nears completion. At full progress the suit is
 * drawn solid with no glow.
 */
public final class CradleFigure {
    /** Colour of the emissive glow over an unfinished suit. */
    public static final int GLOW = 0x4FA8FF;

    private static final int FULL_BRIGHT = 0x00F000F0;

    private static PlayerModel<LivingEntity> stand, suit;

    private CradleFigure() {}

    private static void bake() {
        // Both models are baked together on the first draw, so checking stand alone also covers
        // suit.
        if (stand != null) return;
        EntityModelSet models = Minecraft.getInstance().getEntityModels();
        stand = new PlayerModel<>(models.bakeLayer(ModelLayers.PLAYER), false);
        suit = new PlayerModel<>(models.bakeLayer(SuitStandRenderer.SUIT), false);
        stand.young = false;
        suit.young = false;
        pose(stand);
        pose(suit);
    }

    /**
     * Zeroes every part's rotation so the figure stands neutral. Nothing here rotates the parts
     * again, so one call at bake time holds for all later draws.
     */
    private static void pose(PlayerModel<LivingEntity> m) {
        m.setAllVisible(true);
        for (ModelPart p : new ModelPart[] {
            m.head, m.hat, m.body, m.jacket,
            m.rightArm, m.leftArm, m.rightSleeve, m.leftSleeve,
            m.rightLeg, m.leftLeg, m.rightPants, m.leftPants
        }) {
            p.xRot = p.yRot = p.zRot = 0;
        }
    }

    private static final ResourceLocation BODY = ResourceLocation.fromNamespaceAndPath(
            "galriria", "textures/entity/suit_stand_body.png");

    /**
     * Draw the figure in the current pose frame. {@code which} names the suit
     * texture; nothing but the bare stand is drawn when it is null or progress
     * has not started.
     */
    public static void draw(
            PoseStack ps, MultiBufferSource buffers, int light, String which, float progress) {
        bake();
        stand.renderToBuffer(ps,
                buffers.getBuffer(RenderType.entityCutoutNoCull(BODY)),
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);

        if (which == null || progress <= 0) return;
        ResourceLocation skin = ResourceLocation.fromNamespaceAndPath(
                "galriria", "textures/entity/suit/" + which + ".png");
        suit.setAllVisible(true);

        // Finished: the suit is drawn solid, with no glow.
        if (progress >= 1f) {
            suit.renderToBuffer(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(skin)),
                    light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            SuitCapeLayer.drawStill(ps, buffers, light, which, 0xFFFFFFFF);
            return;
        }

        // Suit alpha rises from 0.12 to 1. For example, progress 0.5 gives 0.56 × 255 = 142.8,
        // which rounds to 143. As soon as progress starts, the suit is already about 31 of 255.
        int a = Math.round((0.12f + 0.88f * progress) * 255);
        suit.renderToBuffer(ps,
                buffers.getBuffer(RenderType.entityTranslucentCull(skin)),
                light, OverlayTexture.NO_OVERLAY, (a << 24) | 0x00FFFFFF);
        SuitCapeLayer.drawStill(ps, buffers, light, which, (a << 24) | 0x00FFFFFF);

        float lit = 1f - progress;
        // Glow alpha falls as progress rises: progress 0 gives 0.9 × 255, which rounds to 230, and
        // progress near 1 gives about 51. The glow pass uses FULL_BRIGHT, so world light does not
        // dim it.
        int la = Math.round((0.20f + 0.70f * lit) * 255);
        suit.renderToBuffer(ps,
                buffers.getBuffer(RenderType.entityTranslucentEmissive(skin)),
                FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                (la << 24) | GLOW);
    }
}
