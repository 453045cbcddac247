package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.block.entity.StormbreakerBlockEntity;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws a resting Stormbreaker: the axe itself, head down in its block and handle up. */
public class StormbreakerBlockRenderer implements BlockEntityRenderer<StormbreakerBlockEntity> {

    /** One stack serves every resting axe; the owner doesn't change how it looks. */
    private ItemStack axe;

    public StormbreakerBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(StormbreakerBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light, int overlay) {
        if (axe == null) axe = new ItemStack(GalririaItems.STORMBREAKER.get());
        ps.pushPose();
        // The item model points its head along +Y, as the thrown axe flies; a half turn about the
        // block's centre stands it on its head.
        ps.translate(0.5F, 0.5F, 0.5F);
        ps.mulPose(Axis.ZP.rotationDegrees(180F));
        ps.scale(1.15F, 1.15F, 1.15F);
        Minecraft.getInstance().getItemRenderer().renderStatic(axe, ItemDisplayContext.NONE, light,
                overlay, ps, buffer, be.getLevel(), (int) be.getBlockPos().asLong());
        ps.popPose();
    }
}
