// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** A mob that only attacks when angered. */
public interface NeutralMob {
}
