// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** Why a mob came into the world. */
public enum MobSpawnType {
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    CONVERSION,
    TRIGGERED,
    COMMAND,
    SPAWN_EGG
}
