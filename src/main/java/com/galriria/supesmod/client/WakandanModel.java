/*
 * Builds the Wakandan mesh by adding boxes to the standard humanoid mesh: a guard as a child of
 * each arm and a kilt as a child of the body. Because they are children, they move with those
 * parts' animation, and the constructor takes the baked root of this layer.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.WakandanEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Humanoid model for a Wakandan: shoulder guards on both arms and a kilt at the waist. */
public class WakandanModel extends HumanoidModel<WakandanEntity> {
  public WakandanModel(ModelPart root) {
    super(root);
  }

  public static LayerDefinition createLayer() {
    // Starting from the humanoid mesh ensures that the arm and body parts looked up below exist.
    MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
    PartDefinition root = mesh.getRoot();
    // s = -1 builds the right side and s = 1 the left; each guard rides on its arm.
    for (int s = -1; s <= 1; s += 2) {
      String side = s < 0 ? "right" : "left";
      // mirror flips only the left guard's texture. Each guard is shifted 1 px toward its own side
      // and tilted 0.2 radians about z, in opposite directions on the two sides.
      root.getChild(side + "_arm").addOrReplaceChild(side + "_guard", CubeListBuilder.create()
          .texOffs(32, 32).mirror(s > 0).addBox(-2.5F, -2.5F, -2.5F, 5.0F, 3.0F, 5.0F),
          PartPose.offsetAndRotation(s * 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, s * -0.2F));
    }
    // The kilt sits on the hips, a little wider and deeper than the body.
    root.getChild("body").addOrReplaceChild("kilt", CubeListBuilder.create()
        .texOffs(0, 32).addBox(-4.5F, 0.0F, -2.5F, 9.0F, 5.0F, 5.0F),
        PartPose.offset(0.0F, 10.0F, 0.0F));
    // Every texOffs above must fit within this 64x64 sheet.
    return LayerDefinition.create(mesh, 64, 64);
  }
}
