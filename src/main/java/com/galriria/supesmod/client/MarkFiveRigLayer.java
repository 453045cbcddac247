/*
 * Draws the Mark 5 suit's plates swinging onto a player while the suit assembles. render stops
 * early unless the chest slot holds an IronSuitItem whose suit is MARK_5 and MarkFiveAssembly
 * reports the player as folding. It then reads each piece's progress from MarkFiveAssembly and
 * hands each plate pair to limb, which poses the pair with MarkFiveRig.swing and draws it attached
 * to the matching bone of the parent player model. face runs from MarkFiveAssembly's clock to
 * lower the faceplate. Every player drawn by this layer shares the one baked rig in root, so each
 * pair is posed right before it is drawn.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public class MarkFiveRigLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

  public static final ModelLayerLocation RIG =
      new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("galriria", "mark_five_rig"), "main");

  private static final ResourceLocation SKIN =
      ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/suit/mark_5.png");

  // How far out each plate flies (yaw radians).
  private static final float CUFF_OPEN = 2.0F, CHEST_OPEN = 2.5F, LEG_OPEN = 1.7F, HELM_OPEN = 2.2F;

  private final ModelPart root;

  public MarkFiveRigLayer(
      RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> ro,
      EntityRenderersEvent.AddLayers event) {
    super(ro);
    // Baked once per layer; the getChild lookups below throw if the baked layer has no child named
    // with a prefix plus Right or Left, or named "faceplate".
    this.root = event.getEntityModels().bakeLayer(RIG);
  }

  @Override
  public void render(
      PoseStack pose,
      MultiBufferSource buffer,
      int light,
      AbstractClientPlayer player,
      float limbSwing,
      float limbSwingAmount,
      float partialTick,
      float ageInTicks,
      float netHeadYaw,
      float headPitch) {
    ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
    if (!(chest.getItem() instanceof IronSuitItem s)
        || s.suit() != IronSuit.MARK_5
        || !MarkFiveAssembly.folding(player.getId())) return;

    int id = player.getId();
    // NoCull lets the inner faces of the swung-open plates show.
    VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(SKIN));
    PlayerModel<AbstractClientPlayer> m = getParentModel();

    // One progress value drives both cuffs; further down, the LEGS slot drives the thighs and the
    // FEET slot drives the shins, all four on the leg bones.
    float cuff = MarkFiveAssembly.arms(id, partialTick);
    limb(pose, vc, light, m.rightArm, "rightCuff", cuff, CUFF_OPEN);
    limb(pose, vc, light, m.leftArm, "leftCuff", cuff, CUFF_OPEN);

    float chestT = MarkFiveAssembly.piece(id, EquipmentSlot.CHEST, partialTick);
    limb(pose, vc, light, m.body, "chest", chestT, CHEST_OPEN);

    float legT = MarkFiveAssembly.piece(id, EquipmentSlot.LEGS, partialTick);
    float bootT = MarkFiveAssembly.piece(id, EquipmentSlot.FEET, partialTick);
    limb(pose, vc, light, m.rightLeg, "rightThigh", legT, LEG_OPEN);
    limb(pose, vc, light, m.leftLeg, "leftThigh", legT, LEG_OPEN);
    limb(pose, vc, light, m.rightLeg, "rightShin", bootT, LEG_OPEN);
    limb(pose, vc, light, m.leftLeg, "leftShin", bootT, LEG_OPEN);

    float helmT = MarkFiveAssembly.piece(id, EquipmentSlot.HEAD, partialTick);
    limb(pose, vc, light, m.head, "helm", helmT, HELM_OPEN);
    face(pose, vc, light, m.head, id, partialTick);
  }

  private void limb(
      PoseStack pose, VertexConsumer vc, int light, ModelPart parent, String name, float t, float open) {
    ModelPart r = root.getChild(name + "Right");
    ModelPart l = root.getChild(name + "Left");
    // A pair is drawn only while its progress is in [0, 1); below 0, and at or after 1, both
    // halves are hidden and nothing is rendered for it.
    if (t < 0 || t >= 1) {
      MarkFiveRig.hide(r, l);
      return;
    }
    MarkFiveRig.swing(r, l, t, open);
    // Push before applying the bone transform and pop after, so one pair's bone placement does not
    // carry into the next pair.
    pose.pushPose();
    parent.translateAndRotate(pose);
    r.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
    l.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
    pose.popPose();
  }

  // Faceplate slams down over the eyes at the end of the helm fold.
  private static final float FACE_SWING = 5.0F;
  private static final float FACE_LIFT = 2.1F;

  private void face(PoseStack pose, VertexConsumer vc, int light, ModelPart head, int id, float partialTick) {
    ModelPart face = root.getChild("faceplate");
    float start = 75F;
    float end = 80F;
    float now = MarkFiveAssembly.clock(id, partialTick);
    // The faceplate appears only in the clock window [75, 80) and is hidden outside it.
    if (now < start || now >= end) {
      face.visible = false;
      return;
    }
    // Maps the window onto t from 0 to 1; at now 77.5, t is 0.5 and xRot is −2.1 × 0.75 = −1.575
    // radians, reaching 0 as t nears 1.
    float t = (now - start) / (end - start);
    face.visible = true;
    face.xRot = -FACE_LIFT * (1 - t * t); // lifted up, settling onto the visor
    pose.pushPose();
    head.translateAndRotate(pose);
    face.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
    pose.popPose();
  }
}
