/*
 * Sends the two options of a paired Spectrum Ring choice from server to client as two strings, and
 * on the client thread gives them to ClientRingOffer.pair. handle returns at once unless it is
 * running on a physical client, so a dedicated server never reaches the client-only
 * ClientRingOffer class.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientRingOffer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → Client: a paired Spectrum Ring choice — the two options handed to the client's pair picker. */
public record RingPairS2C(String first, String second) implements CustomPacketPayload {

    public static final Type<RingPairS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "ring_pair"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RingPairS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // first is written before second and read back in the same order, so each option
                // keeps its position.
                buf.writeUtf(msg.first);
                buf.writeUtf(msg.second);
            },
            buf -> new RingPairS2C(buf.readUtf(), buf.readUtf()));

    @Override
    public Type<RingPairS2C> type() {
        return TYPE;
    }

    public static void handle(RingPairS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientRingOffer.pair(msg.first(), msg.second()));
    }
}
