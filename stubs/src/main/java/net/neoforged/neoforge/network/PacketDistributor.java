// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;
import standin.Loopback;

/**
 * Sends payloads. The stand-in has one client (the local player) linked to its integrated
 * server: each send goes through the loopback to whichever side it is meant for, or nowhere
 * when the local player is not among the receivers (one sent to another player is kept for when
 * the client takes that player's view).
 */
public final class PacketDistributor {

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        Loopback.toServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Loopback.toPlayer(player, payload);
    }

    /** To the players that see the entity (not the entity itself). */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        if (Loopback.isLocal(entity) || !Loopback.tracks(entity)) return;
        Loopback.toClient(payload);
        for (CustomPacketPayload p : payloads) Loopback.toClient(p);
    }

    /** To the players that see the entity, and to the entity if it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        if (!Loopback.isLocal(entity) && !Loopback.tracks(entity)) return;
        Loopback.toClient(payload);
        for (CustomPacketPayload p : payloads) Loopback.toClient(p);
    }

    /** To the players of that level within radius of the point, except the excluded one. */
    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y,
            double z, double radius, CustomPacketPayload payload) {
        ServerPlayer local = Loopback.serverPlayer();
        if (local != null && local != excluded && local.level() == level
                && local.distanceToSqr(x, y, z) <= radius * radius) {
            Loopback.toClient(payload);
        }
    }
}
