/*
 * Carries no data. Its arrival alone asks the server to run GalririaNetwork.broadcastFlightBurst
 * for the sending player, after the work has been deferred from the network thread to the server
 * thread.
 */
package com.galriria.supesmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Asks the server to broadcast the sender's flight burst. */
public record FlightBoostC2S() implements CustomPacketPayload {

    public static final Type<FlightBoostC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "flight_boost"));

    /**
     * The unit codec writes no bytes and decodes every packet to this one instance. This works
     * because the record has no fields to carry.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightBoostC2S> STREAM_CODEC =
            StreamCodec.unit(new FlightBoostC2S());

    @Override
    public Type<FlightBoostC2S> type() {
        return TYPE;
    }

    /**
     * The sender only asks. The broadcast itself is done by GalririaNetwork.broadcastFlightBurst, on
     * the server thread.
     */
    public static void handle(FlightBoostC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a ServerPlayer is handed to the broadcast; any other sender leaves the packet
            // with no effect.
            if (player instanceof ServerPlayer sp) {
                GalririaNetwork.broadcastFlightBurst(sp);
            }
        });
    }
}
