/*
 * Carries two ember counts, left and cold, to the client, where ClientEmbers.set stores them on
 * the main thread. The composite codec writes both as VarInts in field order and decodes them in
 * that order into the record constructor, so non-negative counts below 128 take one byte each.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientEmbers;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Ember counts (left, cold) for the client. */
public record SyncEmbersS2C(int left, int cold) implements CustomPacketPayload {

    public static final Type<SyncEmbersS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_embers"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncEmbersS2C> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SyncEmbersS2C::left,
            ByteBufCodecs.VAR_INT, SyncEmbersS2C::cold,
            SyncEmbersS2C::new);

    @Override
    public Type<SyncEmbersS2C> type() { return TYPE; }

    public static void handle(SyncEmbersS2C msg, IPayloadContext ctx) {
        // No distribution check precedes the queued call.
        ctx.enqueueWork(() -> ClientEmbers.set(msg.left(), msg.cold()));
    }
}
