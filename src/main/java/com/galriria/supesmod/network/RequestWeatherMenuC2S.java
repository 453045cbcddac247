/*
 * Handles an empty client-to-server request, sent when the Weather Manipulation key is pressed,
 * that lets a WEATHER player make a weather choice on the server. The unit codec carries no data
 * and always decodes to INSTANCE. handle uses enqueueWork, so the power lookup and
 * WeatherControl.choose run on the main server thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.WeatherControl;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: the Weather Manipulation key was pressed; a Weather player chooses server-side. */
public record RequestWeatherMenuC2S() implements CustomPacketPayload {

    public static final RequestWeatherMenuC2S INSTANCE = new RequestWeatherMenuC2S();

    public static final Type<RequestWeatherMenuC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "request_weather_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestWeatherMenuC2S> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<RequestWeatherMenuC2S> type() {
        return TYPE;
    }

    public static void handle(RequestWeatherMenuC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A sender whose power is absent or not WEATHER gets no menu; the orElse(null)
            // comparison covers the absent case.
            if (context.player() instanceof ServerPlayer sp
                    && PowerManager.get(sp).orElse(null) == Power.WEATHER) {
                WeatherControl.choose(sp);
            }
        });
    }
}
