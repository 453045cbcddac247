/*
 * Empty client request to launch the starship the sender is riding. The unit codec writes no bytes
 * and always decodes to the same instance. The handler runs on the server's main thread and acts
 * only when the sender is a server player whose vehicle is a starship and who is that ship's first
 * passenger.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.StarshipEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The starship's pilot asks it to launch. */
public record StarshipLaunchC2S() implements CustomPacketPayload {

    public static final Type<StarshipLaunchC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "starship_launch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StarshipLaunchC2S> STREAM_CODEC =
            StreamCodec.unit(new StarshipLaunchC2S());

    @Override
    public Type<StarshipLaunchC2S> type() {
        return TYPE;
    }

    public static void handle(StarshipLaunchC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // The first passenger is treated as the pilot. A rider in any other seat has the
                // request dropped silently, and requestLaunch is never called for them.
                if (player.getVehicle() instanceof StarshipEntity ship
                        && ship.getFirstPassenger() == player) {
                    ship.requestLaunch(player);
                }
            }
        });
    }
}
