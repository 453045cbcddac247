// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** Data a group of mobs spawned together shares. */
public interface SpawnGroupData {
}
