/*
 * Builds Mephisto's model from the standard humanoid mesh, adding horns and ears as children of
 * the head so they follow its rotation, and hides the hat layer on construction.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.MephistoEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Humanoid model for Mephisto with segmented horns and pointed ears; the hat layer is hidden. */
public class MephistoModel extends HumanoidModel<MephistoEntity> {
  public MephistoModel(ModelPart root) {
    super(root);
    this.hat.visible = false;
  }

  public static LayerDefinition createLayer() {
    MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
    PartDefinition head = mesh.getRoot().getChild("head");

    // s is −1 for the right side and +1 for the left; multiplying x offsets and z rotations by s
    // mirrors each feature across the head.
    for (int s = -1; s <= 1; s += 2) {
      String side = s < 0 ? "right" : "left";
      // three-segment swept horn: base, mid and tip, each bending further back
      PartDefinition horn = head.addOrReplaceChild(side + "_horn", CubeListBuilder.create()
          .texOffs(32, 0).addBox(-1.0F, -3.0F, -1.0F, 2.0F, 3.0F, 2.0F),
          PartPose.offsetAndRotation(s * 3.0F, -8.0F, -2.0F, -0.35F, 0.0F, s * 0.35F));
      // Each segment hangs 2.8 up its parent's local axis and adds its own backward tilt on top of
      // its parent's: −0.35, then −0.55, then −0.7 radians.
      PartDefinition mid = horn.addOrReplaceChild(side + "_horn_mid", CubeListBuilder.create()
          .texOffs(40, 0).addBox(-0.75F, -3.0F, -0.75F, 1.5F, 3.0F, 1.5F),
          PartPose.offsetAndRotation(0, -2.8F, 0, -0.55F, 0, s * 0.15F));
      mid.addOrReplaceChild(side + "_horn_tip", CubeListBuilder.create()
          .texOffs(48, 0).addBox(-0.5F, -2.5F, -0.5F, 1.0F, 2.5F, 1.0F),
          PartPose.offsetAndRotation(0, -2.8F, 0, -0.7F, 0, 0));
      // swept ears
      head.addOrReplaceChild(side + "_ear", CubeListBuilder.create()
          .texOffs(32, 8).mirror(s > 0).addBox(s < 0 ? -1.0F : 0.0F, -3.0F, -1.0F, 1.0F, 3.0F, 2.0F),
          PartPose.offsetAndRotation(s * 4.0F, -3.5F, 0.0F, -0.2F, 0.0F, s * 0.45F));
    }
    return LayerDefinition.create(mesh, 64, 64);
  }
}
