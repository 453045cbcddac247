/*
 * Sends an entity's two Time Stone flags, active and stopped, to the client. The composite codec
 * encodes the id and flags, and handle forwards the decoded record to ClientTimeStone.set on the
 * main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientTimeStone;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sync an entity's Time Stone state (active, stopped) to the client. */
public record SyncTimeS2C(int entityId, boolean active, boolean stopped) implements CustomPacketPayload {

    /**
     * Registered as galriria:sync_time. The id must match on both sides.
     */
    public static final Type<SyncTimeS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_time"));

    /**
     * composite pairs each codec with its getter, then hands the decoded values to the constructor
     * in the listed order. The list must therefore follow the record's component order. Example:
     * id 12, active true, stopped false encodes as 0x0C, 0x01, 0x00.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTimeS2C> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SyncTimeS2C::entityId,
            ByteBufCodecs.BOOL, SyncTimeS2C::active,
            ByteBufCodecs.BOOL, SyncTimeS2C::stopped,
            SyncTimeS2C::new);

    @Override
    public Type<SyncTimeS2C> type() {
        return TYPE;
    }

    public static void handle(SyncTimeS2C msg, IPayloadContext context) {
        // Returns on a dedicated server, so the client-only ClientTimeStone call runs only on the
        // physical client.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // The update is deferred to the main thread rather than applied on the network thread.
        context.enqueueWork(() -> ClientTimeStone.set(msg.entityId(), msg.active(), msg.stopped()));
    }
}
