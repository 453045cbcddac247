/*
 * Carries a planet identifier chosen on the client to the server, where handle calls
 * SpaceTravel.travel for the sending player on the main thread. The identifier is the record's
 * only component and is encoded as a length-prefixed UTF-8 string.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.SpaceTravel;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Voyage vers une planète choisie (serveur → SpaceTravel). */
public record TravelToPlanetC2S(String planetId) implements CustomPacketPayload {

    public static final Type<TravelToPlanetC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "travel_to_planet"));

    /**
     * composite uses the planetId accessor when writing and the canonical constructor when
     * reading, so the record and its codec stay tied to that one field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TravelToPlanetC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, TravelToPlanetC2S::planetId,
                    TravelToPlanetC2S::new);

    @Override
    public Type<TravelToPlanetC2S> type() {
        return TYPE;
    }

    public static void handle(TravelToPlanetC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The sender must be a ServerPlayer. The planetId string is passed on unchanged,
                // so an empty or unknown id reaches travel as it is.
                SpaceTravel.travel(player, msg.planetId());
            }
        });
    }
}
