// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Who rides an entity, sent to the client (dropped by the stand-in connection). */
public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    /**
     * Keeps nothing; the game's stores the vehicle and passenger ids.
     */
    public ClientboundSetPassengersPacket(Entity vehicle) {
    }
}
