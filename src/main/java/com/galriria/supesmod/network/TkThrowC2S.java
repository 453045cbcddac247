/*
 * A field-less request that makes the server call Telekinesis.hurl for the sending player. Its
 * codec writes no bytes and always decodes to the shared INSTANCE, so the packet's arrival is its
 * whole meaning.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Telekinesis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Le joueur lance l'entité télékinésée (serveur → Telekinesis). */
public record TkThrowC2S() implements CustomPacketPayload {

    /**
     * A record with no components has only one distinct value, so every encode and decode can
     * share this one instance.
     */
    public static final TkThrowC2S INSTANCE = new TkThrowC2S();

    public static final Type<TkThrowC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "tk_throw"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TkThrowC2S> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<TkThrowC2S> type() {
        return TYPE;
    }

    public static void handle(TkThrowC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // This runs on the main thread through enqueueWork, and only when the sender is a
                // ServerPlayer.
                Telekinesis.hurl(player);
            }
        });
    }
}
