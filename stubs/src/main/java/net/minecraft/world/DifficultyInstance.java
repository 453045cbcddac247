// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world;

/** The local difficulty at a place; the mod only passes it on to spawn finalisation. */
public class DifficultyInstance {
}
