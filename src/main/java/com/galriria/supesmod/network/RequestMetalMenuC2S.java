/*
 * Handles an empty client-to-server request that opens the metal shape choice for a player whose
 * power is MAGNETO. The unit codec writes no bytes and decodes every packet to the shared
 * INSTANCE. handle defers its work with enqueueWork, so the power lookup and the Magnetism call
 * run on the main server thread rather than the network thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Magnetism;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: a Magneto player asks for the metal shape-picker. */
public record RequestMetalMenuC2S() implements CustomPacketPayload {

    public static final RequestMetalMenuC2S INSTANCE = new RequestMetalMenuC2S();

    public static final Type<RequestMetalMenuC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "request_metal_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMetalMenuC2S> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<RequestMetalMenuC2S> type() {
        return TYPE;
    }

    public static void handle(RequestMetalMenuC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // An empty power Optional becomes null, which never equals MAGNETO, so a player
            // without a power is ignored.
            if (context.player() instanceof ServerPlayer sp
                    && PowerManager.get(sp).orElse(null) == Power.MAGNETO) {
                Magnetism.chooseShape(sp);
            }
        });
    }
}
