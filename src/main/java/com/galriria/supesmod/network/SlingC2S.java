/*
 * Starts or ends a sling draw for the sending player. A single boolean, sent with the BOOL codec,
 * picks between Slingshot.begin and Slingshot.release. Either call runs inside a task queued on
 * the main game thread, only for a ServerPlayer.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Slingshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client->server: begin drawing (drawing=true) or release (drawing=false) the sling. */
public record SlingC2S(boolean drawing) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SlingC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sling"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SlingC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, SlingC2S::drawing, SlingC2S::new);

    @Override
    public Type<SlingC2S> type() {
        return TYPE;
    }

    public static void handle(SlingC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // true always calls begin and false always calls release. Nothing here tracks
                // whether a draw is already under way, so repeated or unpaired packets reach
                // Slingshot just as they arrive.
                if (msg.drawing()) Slingshot.begin(player);
                else Slingshot.release(player);
            }
        });
    }
}
