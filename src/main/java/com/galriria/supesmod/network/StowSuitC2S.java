/*
 * Empty client request to stow the Mark V suit the sender is wearing. The unit codec writes no
 * bytes, so the message consists only of its type id. On the server's main thread the handler
 * checks only that the sender is a server player. Every other condition, such as whether a suit is
 * actually worn, is left to MarkFiveCaseItem.stowWorn.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.item.MarkFiveCaseItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The wearer asks to stow the worn Mark V suit. */
public record StowSuitC2S() implements CustomPacketPayload {

    public static final Type<StowSuitC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "stow_suit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StowSuitC2S> STREAM_CODEC =
            StreamCodec.unit(new StowSuitC2S());

    @Override
    public Type<StowSuitC2S> type() {
        return TYPE;
    }

    public static void handle(StowSuitC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MarkFiveCaseItem.stowWorn(player);
            }
        });
    }
}
