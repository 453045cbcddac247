/*
 * Sends a single active flag from server to client and hands it to ClientGhostRider.set on the
 * main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientGhostRider;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: whether the Ghost Rider state is active, applied to
 * {@link ClientGhostRider}.
 */
public record SyncGhostRiderS2C(boolean active) implements CustomPacketPayload {

    public static final Type<SyncGhostRiderS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_ghost_rider"));

    /**
     * The payload has no entity id, so the one boolean byte is all that travels and the flag is
     * not tied to any entity in the message.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncGhostRiderS2C> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, SyncGhostRiderS2C::active, SyncGhostRiderS2C::new);

    @Override
    public Type<SyncGhostRiderS2C> type() { return TYPE; }

    public static void handle(SyncGhostRiderS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientGhostRider.set(msg.active()));
    }
}
