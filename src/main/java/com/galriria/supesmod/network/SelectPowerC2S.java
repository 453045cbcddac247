/*
 * Carries a power identifier string from client to server and hands it to PowerManager.selectPower
 * for the player who sent it. The codec writes the string as UTF-8 and rebuilds the record from
 * it. The handler does not make the call itself; it queues it through the payload context to run
 * on the main game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectPowerC2S(String powerId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SelectPowerC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "select_power"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SelectPowerC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    SelectPowerC2S::powerId,
                    SelectPowerC2S::new
            );

    @Override
    public CustomPacketPayload.Type<SelectPowerC2S> type() {
        return TYPE;
    }

    public static void handle(SelectPowerC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The pattern check skips the call whenever the context holds no server-side player,
            // so nothing runs for a payload received on the client.
            if (context.player() instanceof ServerPlayer player) {
                PowerManager.selectPower(player, msg.powerId());
            }
        });
    }
}
