/*
 * Sets one suit dial for the sender: the payload names the dial by ordinal and gives its new
 * index, and both go to PowerManager.setSuitDial. Unlike the composite codecs used for the other
 * payloads, this codec is written by hand with StreamCodec.of, which pairs an encoder lambda with
 * a decoder lambda.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client->server: set a suit dial (dial ordinal and new index). */
public record SetSuitDialC2S(int dialOrdinal, int index) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetSuitDialC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_suit_dial"));

    /**
     * The encoder writes dialOrdinal first, then index. Java evaluates constructor arguments left
     * to right, so the first readVarInt becomes dialOrdinal and the two sides stay matched. For
     * example, (2, 5) is written as two varints and decodes back to (2, 5); swapping either side
     * would swap the fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSuitDialC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.dialOrdinal);
                        buf.writeVarInt(msg.index);
                    },
                    buf -> new SetSuitDialC2S(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<SetSuitDialC2S> type() {
        return TYPE;
    }

    public static void handle(SetSuitDialC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PowerManager.setSuitDial(player, msg.dialOrdinal(), msg.index());
            }
        });
    }
}
