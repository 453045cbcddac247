/*
 * Builds the wizard mesh from the standard humanoid parts plus a beard on the head and a robe on
 * the body. Because each is attached as a child, it moves with its parent part. The constructor
 * takes the root baked from this definition.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.WizardEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Humanoid model for the wizard: a long beard on the chin and a robe hanging to the ground. */
public class WizardModel extends HumanoidModel<WizardEntity> {
  public WizardModel(ModelPart root) {
    super(root);
  }

  public static LayerDefinition createLayer() {
    // Starting from the humanoid mesh ensures that the head and body parts looked up below exist.
    MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
    // New parts are attached through this root's children, not the root itself, so they inherit
    // those parts' poses.
    PartDefinition root = mesh.getRoot();
    // The beard hangs from the chin and follows the head.
    root.getChild("head").addOrReplaceChild("beard", CubeListBuilder.create()
        .texOffs(32, 32).addBox(-3.0F, 0.0F, -1.0F, 6.0F, 9.0F, 1.0F),
        PartPose.offsetAndRotation(0.0F, -1.0F, -4.0F, -0.1F, 0.0F, 0.0F));
    // The robe skirt hangs from the waist over both legs; it follows the body, not the legs,
    // which suits a figure that never walks.
    root.getChild("body").addOrReplaceChild("robe", CubeListBuilder.create()
        .texOffs(0, 32).addBox(-4.5F, 0.0F, -2.5F, 9.0F, 12.0F, 5.0F),
        PartPose.offset(0.0F, 12.0F, 0.0F));
    // Every texOffs above must fit within this 64x64 sheet.
    return LayerDefinition.create(mesh, 64, 64);
  }
}
