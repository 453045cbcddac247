// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.monster;

/** A mob hostile to players. */
public interface Enemy {
}
