// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws held items through the item renderer. */
public class ItemInHandRenderer {

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack pose, MultiBufferSource buffer, int light) {
        if (stack.isEmpty()) return;
        Minecraft.getInstance().getItemRenderer().render(stack, context, leftHand, pose, buffer, light,
                OverlayTexture.NO_OVERLAY, Minecraft.getInstance().getItemRenderer().getModel(stack, entity.level(), entity,
                        entity.getId() + context.ordinal()));
    }
}
