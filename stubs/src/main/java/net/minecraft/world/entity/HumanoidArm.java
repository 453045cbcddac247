// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** Which arm is the main one. */
public enum HumanoidArm {
    LEFT,
    RIGHT
}
