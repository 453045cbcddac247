/*
 * Client request that the server open a space portal for the sending player toward a named
 * dimension and block position. The fields go on the wire as a UTF string followed by three
 * var-ints, and the decoder must read them in exactly that order. The handler runs on the server's
 * main thread, ignores any sender that is not a server player, and passes the raw values to
 * SpaceStone.openPortal unchanged.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.SpaceStone;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Asks the server to open a space portal to the given dimension and position. */
public record SpacePortalC2S(String dimension, int x, int y, int z) implements CustomPacketPayload {

    public static final Type<SpacePortalC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "space_portal"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpacePortalC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeUtf(msg.dimension);
                // A negative x, y or z still encodes and decodes correctly as a var-int, but it
                // always takes five bytes.
                buf.writeVarInt(msg.x);
                buf.writeVarInt(msg.y);
                buf.writeVarInt(msg.z);
            },
            buf -> new SpacePortalC2S(buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public Type<SpacePortalC2S> type() {
        return TYPE;
    }

    public static void handle(SpacePortalC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                SpaceStone.openPortal(player, msg.dimension(), msg.x(), msg.y(), msg.z());
            }
        });
    }
}
