// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** The frame renderer: holds the main camera and the far plane, which follows the render distance. */
public class GameRenderer {

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getDepthFar() {
        return minecraft.options.getEffectiveRenderDistance() * 16 * 4.0F;
    }
}
