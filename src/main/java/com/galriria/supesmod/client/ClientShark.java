/*
 * Replaces the rendering of dolphins whose custom name is the translatable spectral shark key: a
 * high-priority pre-render handler cancels the normal render and draws its own model instead. The
 * model is built and baked on first use, and its moving parts are kept in static fields. Each
 * frame the handler sets their rotations from the dolphin's tick count and pitch, then renders
 * them with a translucent texture whose alpha pulses. Because the parts are shared, each shark
 * sets all of them again before it is drawn.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Dolphin;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * 幽灵鲨（spectral_shark）：名为 entity.galriria.spectral_shark 的海豚在客户端改画成
 * 张合着颚、摆着尾的半透明幽灵鲨（一张 128x64 贴图），替代原版渲染。
 */
public final class ClientShark {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/spectral_shark.png");

    /**
     * These are shared by every shark; only root is checked for null, so the other parts are set
     * only after model() has run once.
     */
    private static ModelPart root, body, jaw, tail, tailFin, finL, finR;

    private static ModelPart model() {
        if (root == null) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition p = mesh.getRoot();
            // The body box runs from z -10 to 10 around a pivot 19 pixels down; the head attaches
            // at its front end (z -10) and the tail at its back end (z 10).
            PartDefinition body = p.addOrReplaceChild("body", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-4, -4, -10, 8, 8, 20), PartPose.offset(0, 19, 0));
            PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                    .texOffs(0, 28).addBox(-3, -3.5f, -8, 6, 6, 8)       // 头
                    .texOffs(28, 28).addBox(-2, -3, -11, 4, 4, 3),       // 吻
                    PartPose.offset(0, 0, -10));
            // The jaw hangs from a pivot just below the head, so setting its xRot swings it about
            // that hinge.
            head.addOrReplaceChild("jaw", CubeListBuilder.create()
                    .texOffs(44, 28).addBox(-2.5f, 0, -7, 5, 2, 7), PartPose.offset(0, 2.5f, -1));
            body.addOrReplaceChild("dorsal", CubeListBuilder.create()
                    .texOffs(56, 0).addBox(-0.5f, -7, -2, 1, 7, 5), PartPose.offsetAndRotation(0, -4, 0, -0.45f, 0, 0));
            body.addOrReplaceChild("fin_l", CubeListBuilder.create()
                    .texOffs(70, 0).addBox(0, 0, -2, 7, 1, 5), PartPose.offsetAndRotation(4, 2.5f, -4, 0, -0.4f, 0.5f));
            body.addOrReplaceChild("fin_r", CubeListBuilder.create()
                    .texOffs(70, 8).addBox(-7, 0, -2, 7, 1, 5), PartPose.offsetAndRotation(-4, 2.5f, -4, 0, 0.4f, -0.5f));
            PartDefinition tail = body.addOrReplaceChild("tail", CubeListBuilder.create()
                    .texOffs(0, 44).addBox(-2, -2.5f, 0, 4, 4, 9), PartPose.offset(0, -0.5f, 10));
            tail.addOrReplaceChild("tail_fin", CubeListBuilder.create()
                    .texOffs(28, 44).addBox(-0.5f, -8, 0, 1, 8, 4)       // 上叶
                    .texOffs(40, 44).addBox(-0.5f, 0, 0, 1, 5, 3),       // 下叶
                    PartPose.offsetAndRotation(0, 0, 8, 0.5f, 0, 0));
            // After baking, the names passed to getChild below must match those given to
            // addOrReplaceChild above.
            root = LayerDefinition.create(mesh, 128, 64).bakeRoot();
            // The local PartDefinitions named body and tail shadow the fields, hence the
            // class-qualified assignments.
            ClientShark.body = root.getChild("body");
            jaw = ClientShark.body.getChild("head").getChild("jaw");
            ClientShark.tail = ClientShark.body.getChild("tail");
            tailFin = ClientShark.tail.getChild("tail_fin");
            finL = ClientShark.body.getChild("fin_l");
            finR = ClientShark.body.getChild("fin_r");
        }
        return root;
    }

    /**
     * Only names built as translatable components with exactly this key match; a plain-text name
     * with the same wording does not.
     */
    public static boolean spectral(Dolphin d) {
        return d.getCustomName() != null
                && d.getCustomName().getContents() instanceof TranslatableContents tc
                && tc.getKey().equals("entity.galriria.spectral_shark");
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRender(RenderLivingEvent.Pre<?, ?> e) {
        if (!(e.getEntity() instanceof Dolphin dolphin) || !spectral(dolphin)) return;
        // Cancelling stops the vanilla dolphin renderer, so only the shark drawn below appears.
        e.setCanceled(true);
        float pt = e.getPartialTick();
        // tickCount plus the partial tick gives a smooth animation clock.
        float anim = dolphin.tickCount + pt;
        ModelPart m = model();
        // Pitch is interpolated between the last and current tick and converted to radians, the
        // unit ModelPart rotations use.
        body.xRot = Mth.lerp(pt, dolphin.xRotO, dolphin.getXRot()) * Mth.DEG_TO_RAD;
        // The swim wave has a period of about 10.5 ticks (2π / 0.6) and drives the body, tail and
        // fins; the tail fin lags it by 0.8 radians.
        float swim = Mth.sin(anim * 0.6f);
        body.yRot = swim * 0.06f;
        tail.yRot = swim * 0.35f;
        tailFin.yRot = Mth.sin(anim * 0.6f - 0.8f) * 0.4f;
        // Math.max(0, …) holds the jaw at its 0.20 rest for half of each cycle of about 18 ticks
        // (2π / 0.35), then opens it up to 0.45.
        jaw.xRot = 0.20f + 0.25f * Math.max(0, Mth.sin(anim * 0.35f)); // 吻颚：一张一合
        finL.zRot = 0.5f + swim * 0.12f;
        finR.zRot = -0.5f - swim * 0.12f;

        PoseStack ps = e.getPoseStack();
        ps.pushPose();
        float yaw = Mth.rotLerp(pt, dolphin.yBodyRotO, dolphin.yBodyRot);
        // The turn by 180 - yaw, the (-1, -1, 1) scale and the -1.501 lift follow the vanilla
        // living-entity setup, so model pixel coordinates (y downward, feet near y 24, or 1.5
        // blocks) land at the entity's position.
        ps.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
        ps.scale(-1, -1, 1);
        ps.translate(0, -1.501f, 0);
        // Alpha runs from 130 to 210 and back over about 52 ticks (2π / 0.12).
        float breathe = 170 + 40 * Mth.sin(anim * 0.12f); // 透明度随时间起伏
        // Packed light 0x00F000F0 is full block and sky light, so the shark is drawn fully bright
        // whatever its surroundings.
        m.render(ps, e.getMultiBufferSource().getBuffer(RenderType.entityTranslucent(TEXTURE)),
                0x00F000F0, OverlayTexture.NO_OVERLAY, ((int) breathe << 24) | 0xC8F4FF);
        ps.popPose();
    }
}
