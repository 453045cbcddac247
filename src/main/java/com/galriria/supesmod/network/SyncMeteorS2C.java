/*
 * Sends how full one entity's meteor is from server to client. The codec writes the entity id as a
 * VarInt and the fill as a four-byte float, reading them back in the same order, and handle passes
 * both to ClientMeteor.set on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientMeteor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: how full an entity's meteor is, applied to {@link ClientMeteor}.
 */
public record SyncMeteorS2C(int entityId, float fill) implements CustomPacketPayload {

    public static final Type<SyncMeteorS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_meteor"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncMeteorS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.entityId);
                        buf.writeFloat(msg.fill);
                    },
                    buf -> new SyncMeteorS2C(buf.readVarInt(), buf.readFloat()));

    @Override
    public Type<SyncMeteorS2C> type() {
        return TYPE;
    }

    public static void handle(SyncMeteorS2C msg, IPayloadContext context) {
        // Outside the client dist the handler returns before the lambda that references
        // ClientMeteor is built.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientMeteor.set(msg.entityId(), msg.fill()));
    }
}
