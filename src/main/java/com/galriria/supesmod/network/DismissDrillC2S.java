/*
 * A data-free client request to dismiss the sending player's lantern drill. Its codec writes no
 * bytes and decodes to one fixed instance built when the class loads. On the main thread the
 * handler calls LanternDrill.dismiss only when the sender is a ServerPlayer.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.LanternDrill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: dismiss the player's lantern drill.
 */
public record DismissDrillC2S() implements CustomPacketPayload {

    public static final Type<DismissDrillC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "dismiss_drill"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DismissDrillC2S> STREAM_CODEC =
            StreamCodec.unit(new DismissDrillC2S());

    @Override
    public Type<DismissDrillC2S> type() { return TYPE; }

    public static void handle(DismissDrillC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Whether the player actually has a drill is not checked here; that case is handled
            // inside LanternDrill.dismiss.
            if (context.player() instanceof ServerPlayer player) {
                LanternDrill.dismiss(player);
            }
        });
    }
}
