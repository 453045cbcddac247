/*
 * Tells the client to play a tendril push for one entity, with a step flag. The codec writes the
 * VarInt id and the flag, and handle forwards both to ClientTendrils.push on the main thread. It
 * shares ClientTendrils with SyncTendrilsS2C and TendrilStrikeS2C, which call setOut and strike on
 * it.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientTendrils;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client tendril push visual. */
public record TendrilPushS2C(int entityId, boolean step) implements CustomPacketPayload {

    /**
     * Registered as galriria:tendril_push. The id must match on both sides.
     */
    public static final Type<TendrilPushS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "tendril_push"));

    /**
     * The writer and the reader share the order id then step. Entity 5 with step=true encodes as
     * 0x05, 0x01.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TendrilPushS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeVarInt(msg.entityId); buf.writeBoolean(msg.step); },
            buf -> new TendrilPushS2C(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<TendrilPushS2C> type() {
        return TYPE;
    }

    public static void handle(TendrilPushS2C msg, IPayloadContext context) {
        // A dedicated server returns here without touching ClientTendrils.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // The push runs once per packet received, on the main thread.
        context.enqueueWork(() -> ClientTendrils.push(msg.entityId(), msg.step()));
    }
}
