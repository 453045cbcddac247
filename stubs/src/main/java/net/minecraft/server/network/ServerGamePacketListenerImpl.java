// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.network;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A server player's connection. Game packets are not sent anywhere in the stand-in; the mod's
 * own payloads cross through standin.Loopback. A teleport moves the player at once.
 */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
    }

    /** The mod's own payloads go to this player's client through the loopback. */
    public void send(CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(x, y, z, yRot, xRot, Set.of());
    }

    /** Moves the player within its level; a coordinate or rotation named in relative is an offset. */
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        player.teleportTo(player.serverLevel(), x, y, z, relative, yRot, xRot);
    }
}
