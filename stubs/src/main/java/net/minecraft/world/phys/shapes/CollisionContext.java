// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.phys.shapes;

/** Who a shape is asked for; the stand-in's shapes do not depend on it. */
public class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext();

    private CollisionContext() {}

    public static CollisionContext empty() {
        return EMPTY;
    }
}
