package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientRingOffer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → Client: a Spectrum Ring offer for this client's player — {@code corps} names the offered body
 *  and {@code open} is passed on to the client offer state. */
public record RingOfferS2C(String corps, boolean open) implements CustomPacketPayload {

    public static final Type<RingOfferS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "ring_offer"));

    /**
     * The body is corps first, then open. The decoder reads them in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RingOfferS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeUtf(msg.corps);
                buf.writeBoolean(msg.open);
            },
            buf -> new RingOfferS2C(buf.readUtf(), buf.readBoolean()));

    @Override
    public Type<RingOfferS2C> type() {
        return TYPE;
    }

    public static void handle(RingOfferS2C msg, IPayloadContext context) {
        // ClientRingOffer is in the client package. This physical-side check keeps a dedicated
        // server from reaching it.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // The offer state is updated on the client main thread rather than the network thread.
        context.enqueueWork(() -> ClientRingOffer.set(msg.corps(), msg.open()));
    }
}
