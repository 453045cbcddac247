// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core;

/** Three angles in degrees (an armour stand's pose of one part). */
public record Rotations(float x, float y, float z) {
}
