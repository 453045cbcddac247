// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Draws item stacks: nothing is drawn in the stand-in, except that an item whose model is
 * "builtin/entity" is handed to its own renderer.
 */
public class ItemRenderer {

    private final ModelManager models;

    public ItemRenderer(ModelManager models) {
        this.models = models;
    }

    /** The stack's model; its particle sprite is named after the item (minecraft:stick gives minecraft:item/stick). */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return models.getItemModel(stack);
    }

    /** The buffer for armour, with the enchantment glint over it when the stack has one. */
    public static VertexConsumer getArmorFoilBuffer(MultiBufferSource buffer, RenderType type, boolean foil) {
        // The foil flag is ignored here, so no glint is added. The game joins the glint buffer to
        // this one when foil is true.
        return buffer.getBuffer(type);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffer, Level level, int seed) {
        render(stack, context, false, pose, buffer, light, overlay, getModel(stack, level, null, seed));
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay, BakedModel model) {
        if (stack.isEmpty() || !model.isCustomRenderer()) return;
        pose.pushPose();
        pose.translate(-0.5F, -0.5F, -0.5F);
        IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, context, pose, buffer, light, overlay);
        pose.popPose();
    }

    /**
     * This draws no quads, while the game emits each quad of the model with the given light and
     * overlay.
     */
    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
                                 VertexConsumer consumer) {
    }
}
