/*
 * Carries a world position and a tick count to the client, which adds a Bifrost effect there
 * through ClientBifrost.add on the main thread. The codec writes the three coordinates as full
 * doubles, keeping exact positions, followed by the tick count as a VarInt, and the decoder reads
 * them back in that order.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientBifrost;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Adds a Bifrost effect at a position for a number of ticks on the client. */
public record SyncBifrostS2C(double x, double y, double z, int ticks) implements CustomPacketPayload {

    public static final Type<SyncBifrostS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_bifrost"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncBifrostS2C> STREAM_CODEC = StreamCodec.of(
            (b, m) -> { b.writeDouble(m.x); b.writeDouble(m.y); b.writeDouble(m.z); b.writeVarInt(m.ticks); },
            b -> new SyncBifrostS2C(b.readDouble(), b.readDouble(), b.readDouble(), b.readVarInt()));

    @Override
    public Type<SyncBifrostS2C> type() { return TYPE; }

    public static void handle(SyncBifrostS2C msg, IPayloadContext ctx) {
        // The work is queued without a distribution check.
        ctx.enqueueWork(() -> ClientBifrost.add(msg.x(), msg.y(), msg.z(), msg.ticks()));
    }
}
