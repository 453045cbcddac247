/*
 * Reports a wheel number and a chosen option from the client to the server, where Gamma.wheel
 * receives both for the sending player on the server thread. Both numbers are VarInts, written and
 * read wheel first, then option.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Gamma;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sent when the player chooses an option in a Gamma wheel. */
public record GammaWheelC2S(int wheel, int option) implements CustomPacketPayload {

    public static final Type<GammaWheelC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "gamma_wheel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GammaWheelC2S> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> {
                // If these writes were swapped without also swapping the reads, the server would
                // receive the option as the wheel number.
                buf.writeVarInt(msg.wheel);
                buf.writeVarInt(msg.option);
            }, buf -> new GammaWheelC2S(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<GammaWheelC2S> type() {
        return TYPE;
    }

    public static void handle(GammaWheelC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Both values go to Gamma.wheel as sent; only the sender type is checked here.
            if (player instanceof ServerPlayer sp) {
                Gamma.wheel(sp, msg.wheel(), msg.option());
            }
        });
    }
}
