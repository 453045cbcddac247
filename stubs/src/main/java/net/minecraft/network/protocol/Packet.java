// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/**
 * A vanilla game packet. The stand-in's connection drops these (contract 6: only the mod's own
 * payloads cross the loopback), so the packets keep nothing of what they are made from.
 */
public interface Packet<T extends PacketListener> {
}
