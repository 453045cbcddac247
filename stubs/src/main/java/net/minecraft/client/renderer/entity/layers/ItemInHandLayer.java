// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the items an entity holds, each in the hand on its side. */
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean rightMain = entity.getMainArm() == HumanoidArm.RIGHT;
        renderArmWithItem(entity, rightMain ? entity.getOffhandItem() : entity.getMainHandItem(), true, pose, buffer, packedLight);
        renderArmWithItem(entity, rightMain ? entity.getMainHandItem() : entity.getOffhandItem(), false, pose, buffer, packedLight);
    }

    private void renderArmWithItem(T entity, ItemStack stack, boolean left, PoseStack pose, MultiBufferSource buffer,
                                   int packedLight) {
        if (stack.isEmpty()) return;
        // The game first moves the pose to the hand through the parent model's arm and turns it to
        // grip the item. Here the pose reaches the renderer unchanged.
        itemInHandRenderer.renderItem(entity, stack, left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, left, pose, buffer, packedLight);
    }
}
