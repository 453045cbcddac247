/*
 * Tells a client to open the Mephisto deal screen for one entity, identified by its network id
 * sent as a VarInt. On the client dist, ClientPacketHandlers.openMephistoDeal receives the id on
 * the main game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPacketHandlers;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells the player to open the Mephisto deal screen for the given entity. */
public record OpenMephistoDealS2C(int entityId) implements CustomPacketPayload {

    public static final Type<OpenMephistoDealS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_mephisto_deal"));

    /**
     * The id is written as a plain VarInt with no offset, unlike the shifted id in MindScanS2C.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenMephistoDealS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenMephistoDealS2C::entityId,
                    OpenMephistoDealS2C::new
            );

    @Override public Type<OpenMephistoDealS2C> type() { return TYPE; }

    public static void handle(OpenMephistoDealS2C msg, IPayloadContext context) {
        // Off the client dist the payload is dropped before any client class is touched.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientPacketHandlers.openMephistoDeal(msg.entityId));
    }
}
