/*
 * Client-to-server request naming one gauntlet socket; on the server's main thread the sending
 * player and that socket name are passed to InfinityGauntletItem.unsocket.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.item.InfinityGauntletItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player chose a gauntlet socket to empty.
 */
public record RemoveStoneC2S(String socket) implements CustomPacketPayload {

    public static final Type<RemoveStoneC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "remove_stone"));

    /**
     * The socket name is the only field, sent as a length-prefixed UTF-8 string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveStoneC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, RemoveStoneC2S::socket,
                    RemoveStoneC2S::new);

    @Override
    public Type<RemoveStoneC2S> type() {
        return TYPE;
    }

    public static void handle(RemoveStoneC2S msg, IPayloadContext context) {
        // Deferred to the server thread; only server players are acted on, and the socket name is
        // passed through exactly as received.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                InfinityGauntletItem.unsocket(player, msg.socket);
            }
        });
    }
}
