// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The camera's view volume. The stand-in has no view, so it culls nothing. */
public class Frustum {

    /**
     * The game's frustum tests the box against its planes.
     */
    public boolean isVisible(AABB box) {
        return true;
    }
}
