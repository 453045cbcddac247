/*
 * Tells a client to open the forge screen; the payload has no fields, so it carries no data beyond
 * its type.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPacketHandlers;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: open the forge screen. */
public record OpenForgeS2C() implements CustomPacketPayload {

    public static final Type<OpenForgeS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_forge"));

    /**
     * A unit codec writes no bytes and decodes to this one instance. Because a field-less record
     * equals any other instance of itself, any new OpenForgeS2C passes its encode check.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenForgeS2C> STREAM_CODEC =
            StreamCodec.unit(new OpenForgeS2C());

    @Override
    public Type<OpenForgeS2C> type() { return TYPE; }

    public static void handle(OpenForgeS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // Skipped off the client dist; ClientPacketHandlers.openForge is queued as a method
        // reference on the main game thread.
        context.enqueueWork(ClientPacketHandlers::openForge);
    }
}
