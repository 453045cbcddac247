/*
 * Server-to-client payload carrying a list of power names; on the client's main thread the list is
 * handed to ClientPacketHandlers.openTransferMenu.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPacketHandlers;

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
 * Open the Transfer menu listing the given powers.
 */
public record OpenTransferMenuS2C(List<String> powers) implements CustomPacketPayload {

    public static final Type<OpenTransferMenuS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_transfer_menu"));

    /**
     * The list codec writes a varint count followed by each name as a length-prefixed UTF-8
     * string; the composite codec rebuilds the record through its constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTransferMenuS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenTransferMenuS2C::powers,
                    OpenTransferMenuS2C::new);

    @Override
    public Type<OpenTransferMenuS2C> type() {
        return TYPE;
    }

    public static void handle(OpenTransferMenuS2C msg, IPayloadContext context) {
        // Dropped outright off the client, so the client handler class is reached only there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientPacketHandlers.openTransferMenu(msg.powers()));
    }
}
