/*
 * Sends a leap charge from client to server and applies it to the sending player. The codec
 * carries the one float field as four bytes. The handler schedules the work on the main game
 * thread, checks that the sender is a server player, and hands the charge to
 * PowerManager.chargedLeap as received.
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

public record LeapChargeC2S(float charge) implements CustomPacketPayload {

    public static final Type<LeapChargeC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "leap_charge"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LeapChargeC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, LeapChargeC2S::charge,
                    LeapChargeC2S::new
            );

    @Override
    public Type<LeapChargeC2S> type() { return TYPE; }

    public static void handle(LeapChargeC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Payloads with no server player attached are dropped without effect.
            if (context.player() instanceof ServerPlayer sp) {
                PowerManager.chargedLeap(sp, msg.charge());
            }
        });
    }
}
