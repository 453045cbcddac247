/*
 * Server-to-client payload naming one entity by its numeric id, which the client passes to
 * ClientSpiderAir.pointLaunch to play the point-launch effects.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSpiderAir;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the client to play the point-launch effects for the entity with
 * {@code entityId}.
 */
public record PointLaunchS2C(int entityId) implements CustomPacketPayload {

    /**
     * The path "point_launch_fx" is distinct from the request's "point_launch", because each
     * payload type needs its own id.
     */
    public static final Type<PointLaunchS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "point_launch_fx"));

    /**
     * The id is the only field and travels as a single varint.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PointLaunchS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeVarInt(msg.entityId),
                    buf -> new PointLaunchS2C(buf.readVarInt()));

    @Override
    public Type<PointLaunchS2C> type() {
        return TYPE;
    }

    public static void handle(PointLaunchS2C msg, IPayloadContext context) {
        // Ignored on non-client sides; the client call itself is deferred to the main thread.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientSpiderAir.pointLaunch(msg.entityId));
    }
}
