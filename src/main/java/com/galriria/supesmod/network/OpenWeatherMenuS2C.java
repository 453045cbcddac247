/*
 * Server-to-client payload carrying a list of sky names; the client opens WeatherMenuScreen with
 * them on its main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.WeatherMenuScreen;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Open the Weather menu with the given skies.
 */
public record OpenWeatherMenuS2C(List<String> skies) implements CustomPacketPayload {

    public static final Type<OpenWeatherMenuS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_weather_menu"));

    /**
     * Encoded as a varint count plus each name as a length-prefixed UTF-8 string; an empty list is
     * just a zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenWeatherMenuS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenWeatherMenuS2C::skies,
                    OpenWeatherMenuS2C::new);

    @Override
    public Type<OpenWeatherMenuS2C> type() {
        return TYPE;
    }

    public static void handle(OpenWeatherMenuS2C msg, IPayloadContext context) {
        // Returns at once when not on a client, so the screen class is used only there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> WeatherMenuScreen.open(msg.skies()));
    }
}
