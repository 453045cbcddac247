/*
 * Sends a recall choice number from client to server, where ThorRecall.setChoice records it for
 * the sending player. The number is a variable-length int. The call is queued on the main game
 * thread and is reached only when the context's player is a ServerPlayer.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.ThorRecall;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: set the player's recall choice. */
public record SetRecallChoiceC2S(int which) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SetRecallChoiceC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_recall_choice"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetRecallChoiceC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, SetRecallChoiceC2S::which, SetRecallChoiceC2S::new);

    @Override
    public CustomPacketPayload.Type<SetRecallChoiceC2S> type() {
        return TYPE;
    }

    public static void handle(SetRecallChoiceC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // The decoded int reaches setChoice unchanged, and this handler applies no range
                // check of its own.
                ThorRecall.setChoice(player, msg.which());
            }
        });
    }
}
