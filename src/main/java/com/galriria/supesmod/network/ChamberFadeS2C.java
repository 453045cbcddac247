/*
 * Server-to-client request to run the chamber fade for a tick count, encoded as a single VarInt.
 * The handler returns at once outside the client dist and otherwise queues ClientChamberFade.start
 * on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientChamberFade;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: start the chamber fade for the given number of ticks. */
public record ChamberFadeS2C(int ticks) implements CustomPacketPayload {

    public static final Type<ChamberFadeS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "chamber_fade"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChamberFadeS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeVarInt(msg.ticks); },
            buf -> new ChamberFadeS2C(buf.readVarInt()));

    @Override
    public Type<ChamberFadeS2C> type() { return TYPE; }

    public static void handle(ChamberFadeS2C msg, IPayloadContext context) {
        // This is checked before enqueueing, so a dedicated server returns here without touching
        // the client-side ClientChamberFade.
        if (!FMLEnvironment.dist.isClient()) return;
        // ticks is not range-checked here and reaches ClientChamberFade unchanged.
        context.enqueueWork(() -> ClientChamberFade.start(msg.ticks()));
    }
}
