/*
 * Empty client-to-server trigger: the server, on its main thread, calls PointLaunch.fire for the
 * sending player.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PointLaunch;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client asks the server to fire a {@code PointLaunch}. */
public record PointLaunchC2S() implements CustomPacketPayload {

    public static final Type<PointLaunchC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "point_launch"));

    /**
     * No payload bytes; the unit codec decodes to the same shared instance every time.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PointLaunchC2S> STREAM_CODEC =
            StreamCodec.unit(new PointLaunchC2S());

    @Override
    public Type<PointLaunchC2S> type() {
        return TYPE;
    }

    public static void handle(PointLaunchC2S msg, IPayloadContext context) {
        // Queued onto the server thread because the network handler may run off it and fire acts
        // on the player in the world.
        context.enqueueWork(() -> {
            // Senders that are not server players are ignored.
            if (context.player() instanceof ServerPlayer player) {
                PointLaunch.fire(player);
            }
        });
    }
}
