/*
 * Asks a client to shake its camera, sending a float strength and a varint tick count, and on the
 * client thread starts the shake through ClientShake.start. Outside a physical client, handle
 * returns immediately, so a dedicated server never reaches the client-only ClientShake class.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientShake;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → Client: shake the player's camera with the given {@code strength} for {@code ticks}. */
public record ScreenShakeS2C(float strength, int ticks) implements CustomPacketPayload {

    public static final Type<ScreenShakeS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "screen_shake"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenShakeS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeFloat(msg.strength);
                // A varint keeps small tick counts short on the wire; the decoder reads strength
                // first and then ticks, matching this order.
                buf.writeVarInt(msg.ticks);
            },
            buf -> new ScreenShakeS2C(buf.readFloat(), buf.readVarInt()));

    @Override
    public Type<ScreenShakeS2C> type() {
        return TYPE;
    }

    public static void handle(ScreenShakeS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientShake.start(msg.strength(), msg.ticks()));
    }
}
