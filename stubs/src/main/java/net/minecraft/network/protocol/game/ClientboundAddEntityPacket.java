// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;

/** An entity appearing, sent to the client (dropped by the stand-in connection). */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    /**
     * Keeps nothing; the game's stores the entity's id, type and position.
     */
    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity) {
    }
}
