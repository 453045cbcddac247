// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity. The stand-in draws nothing; subclasses add their own drawing calls. */
public abstract class EntityRenderer<T extends Entity> {

    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    /** Whether the entity is worth drawing this frame: its box is in view. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // The game first checks the entity's render distance from the camera and then tests a
        // slightly grown box.
        return frustum.isVisible(entity.getBoundingBox());
    }

    /**
     * The game draws the name tag here when one should show.
     */
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffer,
                       int packedLight) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    /** The stand-in world is fully lit. */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return 15;
    }
}
