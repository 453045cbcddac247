/*
 * Carries a travel destination, as a dimension string and block coordinates, from client to server
 * and routes it to one of two travel systems. On the main thread the handler ignores senders that
 * are not a ServerPlayer, then asks SpeedforceTravel.armed. When that is true the coordinates
 * become the armed travel's destination; otherwise Bifrost.beginTravel starts a new trip. The
 * dimension string is passed on without being parsed here.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Bifrost;
import com.galriria.supesmod.power.SpeedforceTravel;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A travel request to a destination (dimension and block position). While
 * Speedforce travel is armed it sets that travel's destination; otherwise a
 * {@link Bifrost} travel begins.
 */
public record BifrostTravelC2S(String dimension, int x, int y, int z) implements CustomPacketPayload {

    public static final Type<BifrostTravelC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "bifrost_travel"));

    /**
     * Fields are written and read in the same order: dimension as a UTF string, then x, y and z as
     * VarInts. Changing one side without the other misaligns the stream.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BifrostTravelC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeUtf(msg.dimension);
                buf.writeVarInt(msg.x);
                buf.writeVarInt(msg.y);
                buf.writeVarInt(msg.z);
            },
            buf -> new BifrostTravelC2S(buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<BifrostTravelC2S> type() { return TYPE; }

    public static void handle(BifrostTravelC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (SpeedforceTravel.armed(player)) {
                SpeedforceTravel.setDestination(player, msg.dimension(), msg.x(), msg.y(), msg.z());
            } else {
                Bifrost.beginTravel(player, msg.dimension(), msg.x(), msg.y(), msg.z());
            }
        });
    }
}
