// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

/**
 * Hands each entity to its renderer: a client player to the renderer of its skin's model, any
 * other entity to the renderer built for its type. The camera is the client's main camera.
 */
public class EntityRenderDispatcher {

    public final Camera camera;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<PlayerSkin.Model, EntityRenderer<?>> playerRenderers = Map.of();

    public EntityRenderDispatcher(Camera camera) {
        this.camera = camera;
    }

    /** For the host: the renderers built from the registered providers, and the player renderers by skin model. */
    public void setRenderers(Map<EntityType<?>, EntityRenderer<?>> renderers,
                             Map<PlayerSkin.Model, EntityRenderer<?>> playerRenderers) {
        this.renderers = renderers;
        this.playerRenderers = playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Whether the entity has a renderer and that renderer would draw it in this view. */
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Draws the entity with its renderer, the pose moved to x, y, z (from the camera). */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        pose.pushPose();
        // The game also adds the renderer's render offset, then draws fire, the shadow and the
        // hitbox. Here only the renderer's own render runs.
        pose.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, pose, buffer, packedLight);
        pose.popPose();
    }

    /** The rotation that turns a flat sprite to face the camera. */
    public Quaternionf cameraOrientation() {
        return camera.rotation();
    }

    /** The stand-in world is fully lit. */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        // The game reads the block and sky light at the entity's position.
        return LightTexture.FULL_BRIGHT;
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }
}
