// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** What moves an entity. */
public enum MoverType {
    SELF,
    PLAYER
}
