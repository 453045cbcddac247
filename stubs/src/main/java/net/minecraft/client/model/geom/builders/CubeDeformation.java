// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.model.geom.builders;

/** How far a box grows past its size on each side. */
public class CubeDeformation {

    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    /**
     * The game's class keeps a separate grow for each axis and can extend it, and this one has a
     * single value for all three.
     */
    final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}
