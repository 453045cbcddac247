// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** Draws worn armour: one piece per armour slot, with the inner model for leggings and the outer for the rest. */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // In the game each call draws the stack in that slot only when it is armour for that slot,
        // with its dye, trim and glint.
        renderArmorPiece(pose, buffer, entity, EquipmentSlot.CHEST, packedLight, outerModel);
        renderArmorPiece(pose, buffer, entity, EquipmentSlot.LEGS, packedLight, innerModel);
        renderArmorPiece(pose, buffer, entity, EquipmentSlot.FEET, packedLight, outerModel);
        renderArmorPiece(pose, buffer, entity, EquipmentSlot.HEAD, packedLight, outerModel);
    }

    /** One piece; nothing is drawn in the stand-in. */
    private void renderArmorPiece(PoseStack pose, MultiBufferSource buffer, T entity, EquipmentSlot slot, int light,
                                  A model) {
    }
}
