/*
 * Passes an integer input state from the client to the server, where FlightLaunch.handle receives
 * it for the sending player on the server thread. The state is passed through unchanged, and
 * FlightLaunch.handle decides what each value means.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.FlightLaunch;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Forwards the sender's flight-launch input state to the server. */
public record FlightLaunchC2S(int state) implements CustomPacketPayload {

    public static final Type<FlightLaunchC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "flight_launch"));

    /**
     * VarInt encoding keeps small non-negative state values at one byte, while any negative value
     * takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightLaunchC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, FlightLaunchC2S::state, FlightLaunchC2S::new);

    @Override
    public Type<FlightLaunchC2S> type() {
        return TYPE;
    }

    public static void handle(FlightLaunchC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The pattern match tests the sender and names it as a ServerPlayer in one step; other
            // senders are ignored.
            if (context.player() instanceof ServerPlayer sp) {
                FlightLaunch.handle(sp, msg.state());
            }
        });
    }
}
