/*
 * Item renderer for the case that picks one of two standalone baked models by display context. The
 * held model is used for the four first- and third-person hand contexts, and the flat model for
 * every other context. renderByItem centres the pose and applies that model's own display
 * transform for the context, with a left-hand flag. It then draws the model's quads with the
 * render type chosen for the stack. Both models are fetched from the model manager by location on
 * every call.
 */
package com.galriria.supesmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * The case, by display context: a held model in first- and third-person
 * hands, a flat model everywhere else.
 */
public class MarkFiveCaseRenderer extends BlockEntityWithoutLevelRenderer {

    public static final net.minecraft.client.resources.model.ModelResourceLocation HELD =
            net.minecraft.client.resources.model.ModelResourceLocation.standalone(
                    ResourceLocation.fromNamespaceAndPath("galriria", "item/mark_5_case_held"));
    public static final net.minecraft.client.resources.model.ModelResourceLocation FLAT =
            net.minecraft.client.resources.model.ModelResourceLocation.standalone(
                    ResourceLocation.fromNamespaceAndPath("galriria", "item/mark_5_case_flat"));

    public MarkFiveCaseRenderer() {
        // Hands the client's block-entity dispatcher and entity models to the base class, so
        // Minecraft must already be set up when this is built.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    private static boolean inHand(net.minecraft.world.item.ItemDisplayContext context) {
        // Only these four contexts count as held; contexts such as the GUI, the ground or an item
        // frame use FLAT.
        return context == net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    @Override
    public void renderByItem(net.minecraft.world.item.ItemStack stack,
                             net.minecraft.world.item.ItemDisplayContext context,
                             com.mojang.blaze3d.vertex.PoseStack pose,
                             net.minecraft.client.renderer.MultiBufferSource buffer,
                             int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.resources.model.BakedModel model = mc.getModelManager().getModel(
                inHand(context) ? HELD : FLAT);
        pose.pushPose();
        // centre, apply the model's display transform, un-centre
        pose.translate(0.5F, 0.5F, 0.5F);
        // The transform is applied about the centre of the 0..1 model space, so rotation and scale
        // pivot on the middle rather than on a corner.
        model.getTransforms().getTransform(context).apply(left(context), pose);
        pose.translate(-0.5F, -0.5F, -0.5F);
        // renderModelLists draws the baked quads directly rather than going through this renderer
        // again.
        mc.getItemRenderer().renderModelLists(model, stack, light, overlay, pose,
                buffer.getBuffer(net.minecraft.client.renderer.ItemBlockRenderTypes
                        .getRenderType(stack, true)));
        pose.popPose();
    }

    private static boolean left(net.minecraft.world.item.ItemDisplayContext context) {
        // Only the two left-hand contexts pass true, telling the display transform that the hand
        // is the left one.
        return context == net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }
}
