/*
 * Tells a client to open the planet-chart screen listing the given planet names, sent as a
 * length-prefixed list of UTF-8 strings.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.PlanetChartScreen;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: open the planet-chart selection screen, listing the given planets. */
public record OpenPlanetChartS2C(List<String> planets) implements CustomPacketPayload {

    public static final Type<OpenPlanetChartS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_planet_chart"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenPlanetChartS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenPlanetChartS2C::planets,
                    OpenPlanetChartS2C::new
            );

    @Override public Type<OpenPlanetChartS2C> type() { return TYPE; }

    public static void handle(OpenPlanetChartS2C msg, IPayloadContext context) {
        // The dist test runs inside the queued task rather than before it, so the task is queued
        // on every dist and yields null on a non-client one. Because the lambda returns a value,
        // it uses the Supplier form of enqueueWork, and the result of PlanetChartScreen.open
        // becomes the task's result.
        context.enqueueWork(() -> FMLEnvironment.dist.isClient()
                ? PlanetChartScreen.open(msg.planets) : null);
    }
}
