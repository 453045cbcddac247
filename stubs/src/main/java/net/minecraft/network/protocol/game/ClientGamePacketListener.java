// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Empty here; the game's declares a handler for each clientbound packet.
 */
public interface ClientGamePacketListener extends PacketListener {
}
