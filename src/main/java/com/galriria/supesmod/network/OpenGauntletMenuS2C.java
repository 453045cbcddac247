/*
 * Tells a client to open the Gauntlet menu with a list of working names. The composite codec sends
 * the strings as a count followed by each UTF-8 string and rebuilds a list on the client. The
 * handler gives that list to GauntletMenuScreen.open on the main game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.GauntletMenuScreen;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: open the Gauntlet menu, listing the given workings. */
public record OpenGauntletMenuS2C(List<String> workings) implements CustomPacketPayload {

    public static final Type<OpenGauntletMenuS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_gauntlet_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenGauntletMenuS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenGauntletMenuS2C::workings,
                    OpenGauntletMenuS2C::new
            );

    @Override
    public Type<OpenGauntletMenuS2C> type() { return TYPE; }

    public static void handle(OpenGauntletMenuS2C msg, IPayloadContext context) {
        // Nothing is queued on a non-client dist, so this path reaches the client screen class
        // only on the client.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> GauntletMenuScreen.open(msg.workings));
    }
}
