// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** A teleport coordinate given as an offset from where the entity is, instead of a place. */
public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
