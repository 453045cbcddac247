/*
 * Handles an empty client-to-server request, sent when the Optic key is pressed, that lets a
 * CYCLOPS player choose the optic output on the server. The record has no components, so the unit
 * codec sends nothing and yields the shared INSTANCE. handle queues the power check and
 * Cyclops.chooseOutput onto the main server thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Cyclops;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: the Optic key was pressed; a Cyclops player picks the optic output server-side. */
public record RequestOpticMenuC2S() implements CustomPacketPayload {

    public static final RequestOpticMenuC2S INSTANCE = new RequestOpticMenuC2S();

    public static final Type<RequestOpticMenuC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "request_optic_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOpticMenuC2S> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<RequestOpticMenuC2S> type() {
        return TYPE;
    }

    public static void handle(RequestOpticMenuC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The client only signals the key press, so the server rechecks the current power
            // here; an empty Optional maps to null, and a player without a power is skipped.
            if (context.player() instanceof ServerPlayer sp
                    && PowerManager.get(sp).orElse(null) == Power.CYCLOPS) {
                Cyclops.chooseOutput(sp);
            }
        });
    }
}
