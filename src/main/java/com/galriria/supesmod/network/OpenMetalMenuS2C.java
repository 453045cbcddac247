/*
 * Tells a client to open the metal-shape menu with a list of item id strings. The composite codec
 * writes the list as a count, then each UTF-8 string, and rebuilds it on decode. On the client
 * dist only, the handler passes the list to MetalShapeScreen.open on the main game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.MetalShapeScreen;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: open the metal-shape menu, listing the given item ids. */
public record OpenMetalMenuS2C(List<String> itemIds) implements CustomPacketPayload {

    public static final Type<OpenMetalMenuS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_metal_menu"));

    /**
     * An empty list is valid and encodes as a single zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenMetalMenuS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenMetalMenuS2C::itemIds,
                    OpenMetalMenuS2C::new
            );

    @Override
    public Type<OpenMetalMenuS2C> type() { return TYPE; }

    public static void handle(OpenMetalMenuS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> MetalShapeScreen.open(msg.itemIds));
    }
}
