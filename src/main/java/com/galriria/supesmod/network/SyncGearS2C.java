/*
 * Sends the gear state from server to client as one record. A composite codec writes boosted,
 * gear, strain, toggles and crashed in that order and rebuilds the record through its constructor.
 * handle passes the whole message to ClientGear.set on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientGear;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the gear state (boost, gear, strain, toggles, crash), applied to
 * {@link ClientGear}.
 */
public record SyncGearS2C(boolean boosted, int gear, float strain, int toggles, boolean crashed)
        implements CustomPacketPayload {

    public static final Type<SyncGearS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_gear"));

    /**
     * The codec pairs must follow the constructor's parameter order, because SyncGearS2C::new
     * receives the decoded values by position. strain travels as a fixed four-byte float.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncGearS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, SyncGearS2C::boosted,
                    ByteBufCodecs.VAR_INT, SyncGearS2C::gear,
                    ByteBufCodecs.FLOAT, SyncGearS2C::strain,
                    ByteBufCodecs.VAR_INT, SyncGearS2C::toggles,
                    ByteBufCodecs.BOOL, SyncGearS2C::crashed,
                    SyncGearS2C::new);

    @Override
    public Type<SyncGearS2C> type() { return TYPE; }

    public static void handle(SyncGearS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientGear.set(msg));
    }
}
