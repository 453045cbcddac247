/*
 * Sends the player's karma as one VarInt from server to client and stores it through
 * ClientKarma.set on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientKarma;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the player's current karma, applied to {@link ClientKarma}.
 */
public record SyncKarmaS2C(int karma) implements CustomPacketPayload {

    public static final Type<SyncKarmaS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_karma"));

    /**
     * VarInt keeps small values short: a karma of 50 takes one byte and 1000 takes two, while any
     * negative karma takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncKarmaS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SyncKarmaS2C::karma,
                    SyncKarmaS2C::new);

    @Override
    public Type<SyncKarmaS2C> type() { return TYPE; }

    public static void handle(SyncKarmaS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientKarma.set(msg.karma()));
    }
}
