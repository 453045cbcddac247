/*
 * Carries a world-space point from the server to the client, where the handler hands it to the
 * space renderer as that renderer's origin. The codec writes the three coordinates as doubles in
 * x, y, z order, and the decoder reads them back in that same order. The renderer update is queued
 * on the client's main thread instead of running on the network thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.fx.SpaceRenderer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The origin point used by the client's space renderer. */
public record SpaceOriginS2C(double x, double y, double z) implements CustomPacketPayload {

    public static final Type<SpaceOriginS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "space_origin"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceOriginS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeDouble(msg.x);
                buf.writeDouble(msg.y);
                buf.writeDouble(msg.z);
            },
            buf -> new SpaceOriginS2C(buf.readDouble(), buf.readDouble(), buf.readDouble())
    );

    @Override
    public Type<SpaceOriginS2C> type() {
        return TYPE;
    }

    public static void handle(SpaceOriginS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> SpaceRenderer.setOrigin(msg.x(), msg.y(), msg.z()));
    }
}
