// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

/** The two wings worn on the back. */
public class ElytraModel<T extends LivingEntity> extends EntityModel<T> {

    private final ModelPart leftWing;
    private final ModelPart rightWing;

    public ElytraModel(ModelPart root) {
        leftWing = root.getChild("left_wing");
        rightWing = root.getChild("right_wing");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        CubeDeformation grow = new CubeDeformation(1.0F);
        mesh.getRoot().addOrReplaceChild("left_wing",
                CubeListBuilder.create().addBox(-10.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, grow), PartPose.offset(5.0F, 0.0F, 0.0F));
        mesh.getRoot().addOrReplaceChild("right_wing",
                CubeListBuilder.create().addBox(0.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, grow), PartPose.offset(-5.0F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    /**
     * The wings keep the pose they were built with here, while the game's elytra model angles them
     * each frame, spread while gliding and folded in when crouching.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        leftWing.render(pose, consumer, light, overlay, color);
        rightWing.render(pose, consumer, light, overlay, color);
    }
}
