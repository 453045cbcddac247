/*
 * Asks the server to run Nidavellir.forge for the sending player, using an entry index chosen on
 * the client. The handler needs both the player and its level as server-side types, and it passes
 * the index on exactly as sent.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Nidavellir;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Asks the server to forge the entry at {@code index} for the sender. */
public record ForgeCastC2S(int index) implements CustomPacketPayload {

    public static final Type<ForgeCastC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "forge_cast"));

    /**
     * The index travels as a VarInt through a composite codec bound to the record's accessor and
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ForgeCastC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, ForgeCastC2S::index, ForgeCastC2S::new);

    @Override
    public Type<ForgeCastC2S> type() {
        return TYPE;
    }

    public static void handle(ForgeCastC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // The second pattern match gives forge a ServerLevel; a sender whose level is not one
            // is ignored.
            if (player instanceof ServerPlayer sp && sp.level() instanceof ServerLevel level) {
                Nidavellir.forge(level, sp, msg.index());
            }
        });
    }
}
