// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

/**
 * Hands each entity to its renderer. The stand-in builds no entity renderers (nothing is drawn),
 * so there is none to hand out; the camera is the client's main camera.
 */
public class EntityRenderDispatcher {

    public final Camera camera;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public EntityRenderDispatcher(Camera camera) {
        this.camera = camera;
    }

    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return null;
    }

    /** The rotation that turns a flat sprite to face the camera. */
    public Quaternionf cameraOrientation() {
        return camera.rotation();
    }

    /** The stand-in world is fully lit. */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }
}
