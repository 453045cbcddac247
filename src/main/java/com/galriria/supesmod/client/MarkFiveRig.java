/*
 * Builds a 64×64 layer of armor plates that split into Right and Left halves, plus a one-piece
 * faceplate, and poses those halves during a folding animation. mesh() defines each plate pair
 * through clamp, which names children by adding "Right" or "Left" to a prefix, and swing and hide
 * act on the two baked parts found under those names. Both halves of a pair share one pivot, so
 * one yaw value, negated for the left half, fans them apart.
 */
package com.galriria.supesmod.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Vanilla-skinned mesh for cinematic arm/leg/helm assembly.
 */
public final class MarkFiveRig {
  private static final int ARM_U = 40;
  private static final int ARM_V = 20;
  private static final int BODY_U = 16;
  private static final int BODY_V = 20;
  private static final int LEG_U = 0;
  private static final int LEG_V = 20;
  private static final int HEAD_U = 0;
  private static final int HEAD_V = 0;

  private MarkFiveRig() {}

  private static final CubeDeformation PROUD = new CubeDeformation(0.6F);
  private static final CubeDeformation THICK = new CubeDeformation(0.9F);

  public static LayerDefinition mesh() {
    MeshDefinition m = new MeshDefinition();
    PartDefinition root = m.getRoot();

    clamp(root, "rightCuff", ARM_U, ARM_V, 2.4F, 7.0F, PROUD, 0.0F, 3.0F);
    clamp(root, "leftCuff", ARM_U, ARM_V, 2.4F, 7.0F, PROUD, 0.0F, 3.0F);

    clamp(root, "chest", BODY_U, BODY_V, 4.6F, 11.0F, THICK, 0.0F, 0.5F);

    clamp(root, "rightThigh", LEG_U, LEG_V, 2.6F, 6.0F, PROUD, 0.0F, 0.0F);
    clamp(root, "leftThigh", LEG_U, LEG_V, 2.6F, 6.0F, PROUD, 0.0F, 0.0F);
    clamp(root, "rightShin", LEG_U, LEG_V, 2.6F, 6.0F, PROUD, 0.0F, 6.0F);
    clamp(root, "leftShin", LEG_U, LEG_V, 2.6F, 6.0F, PROUD, 0.0F, 6.0F);

    clamp(root, "helm", HEAD_U, HEAD_V, 4.6F, 8.0F, THICK, 0.0F, -8.0F);
    root.addOrReplaceChild("faceplate",
        CubeListBuilder.create()
            .texOffs(HEAD_U, HEAD_V).addBox(-4F, -8F, -4.6F, 8, 8, 1, CubeDeformation.NONE),
        PartPose.offset(0, 0, 0));

    return LayerDefinition.create(m, 64, 64);
  }

  /**
   * Adds both halves of one plate at pivot (x, y, 0). With half 2.4 the width is ceil(2.7) = 3, so
   * the right box spans x −2.7 to 0.3 and the left −0.3 to 2.7, overlapping by 0.6 at the pivot;
   * height is tall truncated to an int.
   */
  private static void clamp(
      PartDefinition root,
      String name,
      int u,
      int v,
      float half,
      float tall,
      CubeDeformation grow,
      float x,
      float y) {
    root.addOrReplaceChild(name + "Right",
        CubeListBuilder.create()
            .texOffs(u, v).addBox(-half - 0.3F, 0, -2, (int) Math.ceil(half + 0.3F), (int) tall, 4, grow),
        PartPose.offset(x, y, 0));
    root.addOrReplaceChild(name + "Left",
        CubeListBuilder.create()
            .texOffs(u, v).addBox(-0.3F, 0, -2, (int) Math.ceil(half + 0.3F), (int) tall, 4, grow),
        PartPose.offset(x, y, 0));
  }

  /** Animate both plates: 0 fully open → 1 closed, with a small snap near the end */
  public static void swing(ModelPart right, ModelPart left, float t, float open) {
    // Cubic ease-out: at t 0.5 ease is 0.875, so with open 2.0 the swing is 0.25 radians.
    float ease = 1 - (1 - t) * (1 - t) * (1 - t);
    // Past t 0.78 a half sine adds up to 0.1 radians of overshoot, peaking at t 0.89 and back to
    // zero at t 1, so the plates briefly swing past closed.
    float snap = t > 0.78F ? (float) Math.sin(((t - 0.78F) / 0.22F) * Math.PI) * 0.1F : 0;
    float swing = open * (1 - ease) - snap;
    right.yRot = swing;
    left.yRot = -swing;
    right.visible = true;
    left.visible = true;
  }

  public static void hide(ModelPart right, ModelPart left) {
    right.visible = false;
    left.visible = false;
  }
}
