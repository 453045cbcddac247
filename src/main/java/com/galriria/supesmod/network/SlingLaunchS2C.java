/*
 * Tells the client that an entity, identified by its network id, was launched with a given charge,
 * and forwards both to ClientSling.launched. The hand-written codec sends the id as a
 * variable-length int followed by the charge as a four-byte float. The decoder reads them back in
 * the same order.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSling;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server->client: an entity was launched by the sling with the given charge. */
public record SlingLaunchS2C(int entityId, float charge) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SlingLaunchS2C> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sling_launch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SlingLaunchS2C> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> {
                        buf.writeVarInt(msg.entityId);
                        buf.writeFloat(msg.charge);
                    },
                    buf -> new SlingLaunchS2C(buf.readVarInt(), buf.readFloat()));

    @Override
    public Type<SlingLaunchS2C> type() {
        return TYPE;
    }

    public static void handle(SlingLaunchS2C msg, IPayloadContext context) {
        // Returning early on any non-client dist means the task that refers to ClientSling is
        // never queued there, so client-only code does not run outside the client.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientSling.launched(msg.entityId(), msg.charge()));
    }
}
