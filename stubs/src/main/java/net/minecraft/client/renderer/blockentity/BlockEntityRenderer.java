// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/** Draws one kind of block entity. */
public interface BlockEntityRenderer<T extends BlockEntity> {

    void render(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffer, int packedLight,
                int packedOverlay);

    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    /** In blocks from the camera. */
    default int getViewDistance() {
        return 64;
    }

    /** The box that must be in view for it to be drawn: the block's own cube. */
    default AABB getRenderBoundingBox(T blockEntity) {
        return new AABB(blockEntity.getBlockPos());
    }
}
