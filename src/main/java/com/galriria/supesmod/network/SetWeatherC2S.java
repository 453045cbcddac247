/*
 * Sets the sky from a string sent by the client, through WeatherControl.set. The string is UTF-8
 * encoded. The handler acts only when the sender is a ServerPlayer whose current power is WEATHER,
 * checked on the main game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.WeatherControl;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client->server: set the sky; weather-power players only. */
public record SetWeatherC2S(String sky) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetWeatherC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_weather"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetWeatherC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SetWeatherC2S::sky, SetWeatherC2S::new);

    @Override public Type<SetWeatherC2S> type() { return TYPE; }

    public static void handle(SetWeatherC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A missing power maps to null through orElse(null), which fails the equality test.
            // Players with no power, or with a different one, therefore send packets that have no
            // effect.
            if (context.player() instanceof ServerPlayer player
                    && PowerManager.get(player).orElse(null) == Power.WEATHER) {
                WeatherControl.set(player, msg.sky());
            }
        });
    }
}
