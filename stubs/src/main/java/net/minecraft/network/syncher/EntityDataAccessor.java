// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.syncher;

/** The handle of one synched entity field: its id and value kind. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
