/*
 * Sends one entity's flying flag from server to client. The codec writes the entity id as a VarInt
 * and then the flag, and handle stores the pair in ClientFlightStates on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientFlightStates;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: whether an entity is currently flying, applied to
 * {@link ClientFlightStates}.
 */
public record SyncFlyingS2C(int entityId, boolean flying) implements CustomPacketPayload {

    public static final Type<SyncFlyingS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_flying"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncFlyingS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // A VarInt uses one byte for ids 0 to 127 and two bytes for 128 to 16383,
                        // so an id of 300 costs two bytes plus one byte for the flag.
                        buf.writeVarInt(msg.entityId);
                        buf.writeBoolean(msg.flying);
                    },
                    buf -> new SyncFlyingS2C(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<SyncFlyingS2C> type() {
        return TYPE;
    }

    public static void handle(SyncFlyingS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientFlightStates.set(msg.entityId, msg.flying));
    }
}
