// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core;

/** Something with a double x, y and z (a vector or an entity's position). */
public interface Position {
    double x();

    double y();

    double z();
}
