// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.network;

import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A server player's connection. Game packets go to the host, which acts on the ones its client
 * knows; the mod's own payloads cross through standin.Loopback. A teleport moves the player at once.
 */
public class ServerGamePacketListenerImpl {
    /** For the host: told of each game packet a player's connection sends. */
    public static BiConsumer<ServerPlayer, Packet<?>> packetListener = (player, packet) -> { };

    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        packetListener.accept(player, packet);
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
        // The game sends the position to the client and waits for it to confirm; here the move is
        // at once, and it calls player.teleportTo, the reverse of the game.
        player.teleportTo(player.serverLevel(), x, y, z, relative, yRot, xRot);
    }
}
