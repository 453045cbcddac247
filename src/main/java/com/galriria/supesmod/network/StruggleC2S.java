/*
 * Empty client signal that the sending player is struggling, forwarded on the server's main thread
 * to IronMan.struggle. The unit codec writes no bytes, so each press that is sent becomes one more
 * call. The handler adds no limit or state check of its own beyond confirming that the sender is a
 * server player.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.IronMan;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StruggleC2S() implements CustomPacketPayload {

    public static final Type<StruggleC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "struggle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StruggleC2S> STREAM_CODEC =
            StreamCodec.unit(new StruggleC2S());

    @Override
    public Type<StruggleC2S> type() {
        return TYPE;
    }

    public static void handle(StruggleC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                IronMan.struggle(player);
            }
        });
    }
}
