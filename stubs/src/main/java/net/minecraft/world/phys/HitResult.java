// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.phys;

/** Where a ray stopped. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
