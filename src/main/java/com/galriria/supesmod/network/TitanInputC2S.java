/*
 * Reports a press or release of button 0 or 1 from the client. The server-side handler forwards it
 * to Titans.input on the main thread. The codec sends the button as a VarInt followed by the down
 * flag.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Titans;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Bouton 0 ou 1 enfoncé/relâché (serveur → Titans). */
public record TitanInputC2S(int button, boolean down) implements CustomPacketPayload {

    public static final Type<TitanInputC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "titan_input"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TitanInputC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.button);
                        buf.writeBoolean(msg.down);
                    },
                    buf -> new TitanInputC2S(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<TitanInputC2S> type() {
        return TYPE;
    }

    public static void handle(TitanInputC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The packet is acted on only when the sender is a ServerPlayer; otherwise it is
            // dropped without effect.
            if (ctx.player() instanceof ServerPlayer player) {
                // Button indexes other than 0 and 1 are discarded here, so Titans.input only ever
                // sees those two values. For example, a packet with button 2 or -1 does nothing.
                if (msg.button() == 0 || msg.button() == 1) Titans.input(player, msg.button(), msg.down());
            }
        });
    }
}
