/*
 * Carries one entity's three Firestorm flags from server to client and applies them there. The
 * stream codec writes the entity id and then the three booleans in a fixed order, and reads them
 * back in that same order. handle then passes them to ClientFirestorm.set on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientFirestorm;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: an entity's Firestorm flame state (fused, ready, hidden),
 * applied to {@link ClientFirestorm}.
 */
public record SyncFirestormS2C(
        int entityId, boolean fused, boolean ready, boolean hidden) implements CustomPacketPayload {

    public static final Type<SyncFirestormS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_firestorm"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncFirestormS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The wire order is id, fused, ready, hidden. Java evaluates the decoder's
                        // constructor arguments left to right, so the reads consume the fields in
                        // this same order.
                        buf.writeVarInt(msg.entityId);
                        buf.writeBoolean(msg.fused);
                        buf.writeBoolean(msg.ready);
                        buf.writeBoolean(msg.hidden);
                    },
                    buf -> new SyncFirestormS2C(
                            buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));

    @Override
    public Type<SyncFirestormS2C> type() {
        return TYPE;
    }

    public static void handle(SyncFirestormS2C msg, IPayloadContext context) {
        // Outside the client dist the handler returns early, so nothing is queued.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientFirestorm.set(msg.entityId(), msg.fused(), msg.ready(), msg.hidden()));
    }
}
