// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** An entity's size: width, height and eye height; a fixed size does not scale. */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {

    /** A size that scales, with the eyes at 85% of the height. */
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public EntityDimensions scale(float factor) {
        // The game's scale also scales the entity's attachment points, which this stub's record
        // does not carry.
        return fixed || factor == 1.0F ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }
}
