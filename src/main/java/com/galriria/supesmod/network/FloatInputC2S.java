/*
 * Sends the rise and sink key states from the client to the server, where FloatQuirk.setInput
 * applies both to the sending player together. Because both flags travel in one packet, the server
 * never receives one of them updated without the other.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.FloatQuirk;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends the floating player's rise and sink input to the server. */
public record FloatInputC2S(boolean rise, boolean sink) implements CustomPacketPayload {

    public static final Type<FloatInputC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "float_input"));

    /**
     * Field order matters here: rise is written and read first, then sink, at one byte each, which
     * gives a two-byte payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FloatInputC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, FloatInputC2S::rise,
                    ByteBufCodecs.BOOL, FloatInputC2S::sink,
                    FloatInputC2S::new);

    @Override
    public Type<FloatInputC2S> type() {
        return TYPE;
    }

    public static void handle(FloatInputC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer sp) {
                // Both flags are passed as received, including the case where rise and sink are
                // both true or both false.
                FloatQuirk.setInput(sp, msg.rise(), msg.sink());
            }
        });
    }
}
