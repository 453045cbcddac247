/*
 * Sends the Symbiote Bulwark key state from client to server as a single boolean. On the main
 * thread the handler passes it, with the sending ServerPlayer, to SymbioteMoves.use; other senders
 * are ignored.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.SymbioteMoves;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The Symbiote's Bulwark key going down or up; forwarded to {@link SymbioteMoves}.
 */
public record BulwarkC2S(boolean down) implements CustomPacketPayload {

    public static final Type<BulwarkC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "bulwark_use"));

    /**
     * The payload is one BOOL, so the packet carries only down (true) or up (false); pairing
     * presses with releases happens in SymbioteMoves.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BulwarkC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, BulwarkC2S::down,
            BulwarkC2S::new);

    @Override
    public Type<BulwarkC2S> type() { return TYPE; }

    public static void handle(BulwarkC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                SymbioteMoves.use(player, msg.down());
            }
        });
    }
}
