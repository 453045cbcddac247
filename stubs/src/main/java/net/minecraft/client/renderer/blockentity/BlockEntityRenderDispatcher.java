// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

/** Hands each block entity to the renderer built for its type. */
public class BlockEntityRenderDispatcher {

    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

    /** For the host: the renderers built from the registered providers. */
    public void setRenderers(Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers) {
        this.renderers = renderers;
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    /**
     * Draws the block entity with its renderer, if it has one and the camera is within its view
     * distance, the pose moved to the block (from the camera).
     */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, Camera camera, PoseStack pose,
                                               MultiBufferSource buffer) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) return;
        BlockPos pos = blockEntity.getBlockPos();
        Vec3 cam = camera.getPosition();
        if (!renderer.shouldRenderOffScreen(blockEntity)
                && !Vec3.atCenterOf(pos).closerThan(cam, renderer.getViewDistance())) return;
        pose.pushPose();
        pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
        // Always full bright; the game passes the light at the block's position.
        renderer.render(blockEntity, partialTick, pose, buffer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
