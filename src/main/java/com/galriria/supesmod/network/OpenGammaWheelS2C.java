/*
 * Tells a client to open a Gamma wheel, chosen by an integer. The number travels as a VarInt and
 * reaches ClientPacketHandlers.openGammaWheel unchanged on the main game thread. On any non-client
 * dist the handler returns before queuing anything.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPacketHandlers;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: open the Gamma wheel; {@code wheel} selects which one. */
public record OpenGammaWheelS2C(int wheel) implements CustomPacketPayload {

    public static final Type<OpenGammaWheelS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_gamma_wheel"));

    /**
     * As a VarInt, wheel numbers 0 to 127 take one byte, while a negative value would take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenGammaWheelS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenGammaWheelS2C::wheel,
                    OpenGammaWheelS2C::new
            );

    @Override
    public Type<OpenGammaWheelS2C> type() { return TYPE; }

    public static void handle(OpenGammaWheelS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientPacketHandlers.openGammaWheel(msg.wheel()));
    }
}
