/*
 * Lets a client trigger the Fantastic use key on the server. Once the work is scheduled on the
 * server thread, the handler calls Fantastic.useKey for the sending player. The payload carries
 * one integer, encoded as a VarInt through a composite codec.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Fantastic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Triggers the Fantastic use key for the sender; the action value is not read by the handler. */
public record FantasticUseC2S(int action) implements CustomPacketPayload {

    public static final Type<FantasticUseC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "fantastic_use"));

    /**
     * The codec reads and writes the action field through the record's accessor and canonical
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FantasticUseC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FantasticUseC2S::action,
                    FantasticUseC2S::new);

    @Override
    public Type<FantasticUseC2S> type() {
        return TYPE;
    }

    public static void handle(FantasticUseC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // A sender that is not a ServerPlayer is ignored.
            if (player instanceof ServerPlayer sp) {
                Fantastic.useKey(sp);
            }
        });
    }
}
