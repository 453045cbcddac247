package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSuitFrost;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sync an entity's suit frost buildup and iced state to the client.
 */
public record SyncSuitFrostS2C(int entityId, float frost, boolean iced) implements CustomPacketPayload {

    /**
     * The id galriria:sync_suit_frost must be the same on client and server and differ from every
     * other payload's id.
     */
    public static final Type<SyncSuitFrostS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_suit_frost"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSuitFrostS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // The reader takes the fields in this same order (id, frost, iced). Changing the
                // order on one side only corrupts every field after the change.
                buf.writeVarInt(msg.entityId);
                buf.writeFloat(msg.frost);
                buf.writeBoolean(msg.iced);
            },
            buf -> new SyncSuitFrostS2C(buf.readVarInt(), buf.readFloat(), buf.readBoolean()));

    @Override
    public Type<SyncSuitFrostS2C> type() {
        return TYPE;
    }

    /** Ignored outside the physical client. */
    public static void handle(SyncSuitFrostS2C msg, IPayloadContext context) {
        // Returns before the client-only ClientSuitFrost class is touched on a dedicated server.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // The update runs on the main thread, not on the network thread that decoded the packet.
        context.enqueueWork(() -> ClientSuitFrost.set(msg.entityId(), msg.frost(), msg.iced()));
    }
}
