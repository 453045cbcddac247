/*
 * Carries a thunder clap's position, radius and duration in ticks from the server to the client,
 * where handle passes them to ClientThunderClap.start on the main thread. The codec writes three
 * doubles, a float and a VarInt, and the reader must consume them in that same order.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientThunderClap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Coup de tonnerre à animer côté client. */
public record ThunderClapS2C(double x, double y, double z, float radius, int ticks) implements CustomPacketPayload {

    public static final Type<ThunderClapS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "thunder_clap"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ThunderClapS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The order of these writes is the wire format, and the reader lambda
                        // below must match it. Reordering only one side shifts every decoded
                        // field.
                        buf.writeDouble(msg.x);
                        buf.writeDouble(msg.y);
                        buf.writeDouble(msg.z);
                        buf.writeFloat(msg.radius);
                        // With a VarInt, a small tick count takes one byte, while a negative count
                        // still round-trips but takes five bytes.
                        buf.writeVarInt(msg.ticks);
                    },
                    buf -> new ThunderClapS2C(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readVarInt()));

    @Override
    public Type<ThunderClapS2C> type() {
        return TYPE;
    }

    public static void handle(ThunderClapS2C msg, IPayloadContext ctx) {
        // On a dedicated server the method returns at once, so ClientThunderClap.start is only
        // ever called on the client distribution.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // enqueueWork defers the call to the main thread rather than running it on the network
        // thread that decoded the packet.
        ctx.enqueueWork(() -> ClientThunderClap.start(msg.x(), msg.y(), msg.z(), msg.radius(), msg.ticks()));
    }
}
