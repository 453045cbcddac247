/*
 * Carries one entity id from the server to the client, where ClientFlightBurst.start receives it
 * on the client's main thread. The id is a VarInt, so ids from 0 to 127 take one byte and ids up
 * to 16383 take two.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientFlightBurst;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Starts the client-side flight-burst visual for an entity. */
public record FlightBurstS2C(int entityId) implements CustomPacketPayload {

    public static final Type<FlightBurstS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "flight_burst"));

    /**
     * composite binds the single VAR_INT field to the record's accessor and constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightBurstS2C> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, FlightBurstS2C::entityId, FlightBurstS2C::new);

    @Override
    public Type<FlightBurstS2C> type() {
        return TYPE;
    }

    public static void handle(FlightBurstS2C msg, IPayloadContext context) {
        // Skipping the work outside the physical client keeps a dedicated server from calling the
        // client-side start code.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientFlightBurst.start(msg.entityId()));
    }
}
