// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** A rule for where a mob may be placed when it spawns. */
public interface SpawnPlacementType {
}
