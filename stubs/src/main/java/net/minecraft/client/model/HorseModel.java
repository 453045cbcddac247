// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** A horse's figure (nothing is posed or drawn in the stand-in). */
public class HorseModel<T extends LivingEntity> extends EntityModel<T> {

    private final ModelPart root;

    public HorseModel(ModelPart root) {
        this.root = root;
    }

    /**
     * Nothing is posed here, while the game's horse model moves the head, legs and tail from these
     * arguments.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        root.render(pose, consumer, light, overlay, color);
    }
}
