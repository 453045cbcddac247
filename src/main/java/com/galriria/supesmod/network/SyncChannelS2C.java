/*
 * Carries a channel kind, a progress value and a power id string to the client, where
 * ClientChannel.set stores them on the main thread. StreamCodec.composite pairs each field codec
 * with its accessor, encodes kind, progress and powerId in that order, and decodes them in the
 * same order into the record constructor.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientChannel;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Channel state (kind, progress, power id) for the client. */
public record SyncChannelS2C(int kind, float progress, String powerId) implements CustomPacketPayload {

    public static final Type<SyncChannelS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_channel"));

    /**
     * VAR_INT keeps small kind values to a single byte, while progress always takes four bytes as
     * a float.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncChannelS2C> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SyncChannelS2C::kind,
            ByteBufCodecs.FLOAT, SyncChannelS2C::progress,
            ByteBufCodecs.STRING_UTF8, SyncChannelS2C::powerId,
            SyncChannelS2C::new);

    @Override
    public Type<SyncChannelS2C> type() { return TYPE; }

    public static void handle(SyncChannelS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientChannel.set(msg.kind(), msg.progress(), msg.powerId()));
    }
}
