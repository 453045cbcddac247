/*
 * Sends the power identifier the client chose to the server, which passes it to
 * AllForOne.chooseTransfer for the sending player on the main thread. The string travels as
 * length-prefixed UTF-8 through ByteBufCodecs.STRING_UTF8, and composite rebuilds the record from
 * that single field.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.AllForOne;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Choix du pouvoir à assimiler (serveur → AllForOne). */
public record TransferSelectC2S(String powerId) implements CustomPacketPayload {

    public static final Type<TransferSelectC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "transfer_select"));

    /**
     * STRING_UTF8 caps the string's length. An oversized string makes decoding fail before handle
     * is ever reached.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TransferSelectC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, TransferSelectC2S::powerId,
                    TransferSelectC2S::new);

    @Override
    public Type<TransferSelectC2S> type() {
        return TYPE;
    }

    public static void handle(TransferSelectC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // powerId is forwarded exactly as received, with no check made here before the
                // call.
                AllForOne.chooseTransfer(player, msg.powerId());
            }
        });
    }
}
