// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network;

/** The side that handles a kind of vanilla packet. */
public interface PacketListener {
}
