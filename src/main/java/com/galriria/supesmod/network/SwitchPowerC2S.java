/*
 * Client request to cycle the sender's active power one step forward or back. Only the sign of the
 * direction matters. The codec collapses it to a single var-int flag and decodes to one of two
 * shared instances, so PowerManager.switchPower always receives exactly 1 or -1 on the server's
 * main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SwitchPowerC2S(int direction) implements CustomPacketPayload {

    public static final Type<SwitchPowerC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "switch_power"));

    public static final SwitchPowerC2S FORWARD = new SwitchPowerC2S(1);
    public static final SwitchPowerC2S BACK = new SwitchPowerC2S(-1);

    /**
     * Any negative direction is written as 0 and anything else as 1. Reading maps 0 to BACK and
     * every other value to FORWARD. For example, a direction of -3 arrives as -1, while 0 or 7
     * arrives as 1.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SwitchPowerC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> buf.writeVarInt(msg.direction < 0 ? 0 : 1),
            buf -> buf.readVarInt() == 0 ? BACK : FORWARD
    );

    @Override
    public Type<SwitchPowerC2S> type() {
        return TYPE;
    }

    public static void handle(SwitchPowerC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                PowerManager.switchPower(serverPlayer, msg.direction());
            }
        });
    }
}
