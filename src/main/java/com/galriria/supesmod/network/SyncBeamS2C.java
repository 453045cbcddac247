/*
 * Carries an entity's beam settings to the client, where ClientBeams.set receives the id, beam
 * name, scale, tint and hand flag on the main thread. Encoder and decoder handle the five fields
 * in record order, the decoder relying on Java evaluating constructor arguments left to right to
 * read them in the same sequence.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientBeams;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An entity's beam state (id, scale, tint, hand), passed to the client beams. */
public record SyncBeamS2C(int entityId, String beamId, float scale, int tint, boolean mainHand)
        implements CustomPacketPayload {

    public static final Type<SyncBeamS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_beam"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncBeamS2C> STREAM_CODEC = StreamCodec.of(
            (b, m) -> {
                b.writeVarInt(m.entityId); b.writeUtf(m.beamId); b.writeFloat(m.scale);
                // The tint is a fixed four-byte int rather than a VarInt, so any 32-bit colour,
                // including one with the top bit set, costs the same.
                b.writeInt(m.tint); b.writeBoolean(m.mainHand);
            },
            b -> new SyncBeamS2C(b.readVarInt(), b.readUtf(), b.readFloat(), b.readInt(), b.readBoolean()));

    @Override
    public Type<SyncBeamS2C> type() { return TYPE; }

    public static void handle(SyncBeamS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() ->
                ClientBeams.set(msg.entityId, msg.beamId, msg.scale, msg.tint, msg.mainHand));
    }
}
