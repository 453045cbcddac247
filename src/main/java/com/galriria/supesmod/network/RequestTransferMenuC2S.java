/*
 * Handles an empty client-to-server request for the transfer menu and forwards it to
 * AllForOne.requestTransferMenu on the main server thread. Unlike the other menu requests here,
 * this handler checks only that the sender is a server player before making the call.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.AllForOne;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestTransferMenuC2S() implements CustomPacketPayload {

    public static final RequestTransferMenuC2S INSTANCE = new RequestTransferMenuC2S();

    public static final Type<RequestTransferMenuC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "request_transfer_menu"));

    /**
     * The unit codec puts no bytes on the wire, and every decode yields INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestTransferMenuC2S> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<RequestTransferMenuC2S> type() {
        return TYPE;
    }

    public static void handle(RequestTransferMenuC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer sp) {
                AllForOne.requestTransferMenu(sp);
            }
        });
    }
}
