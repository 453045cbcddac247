// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** The body pose of an entity. */
public enum Pose {
    STANDING,
    SLEEPING
}
