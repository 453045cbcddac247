/*
 * Passes a string from client to server and stores it for the sending player through
 * TheGauntlet.set. The string is encoded as UTF-8. The handler queues its work on the main game
 * thread, so the player's state is changed there rather than on the network thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.TheGauntlet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: set the player's gauntlet working. */
public record SetGauntletWorkingC2S(String working) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SetGauntletWorkingC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_gauntlet_working"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetGauntletWorkingC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SetGauntletWorkingC2S::working, SetGauntletWorkingC2S::new);

    @Override
    public CustomPacketPayload.Type<SetGauntletWorkingC2S> type() {
        return TYPE;
    }

    public static void handle(SetGauntletWorkingC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer reaches TheGauntlet.set, and the string is forwarded exactly as
            // it was decoded.
            if (context.player() instanceof ServerPlayer player) {
                TheGauntlet.set(player, msg.working());
            }
        });
    }
}
