/*
 * Sends the full held-construct state of one entity from server to client. Twelve fields are
 * written in declaration order and read back in the same order, then handed to
 * ClientHeldConstruct.set on the main thread when running on the client dist. The decoder builds
 * the record in one constructor call and relies on Java evaluating arguments left to right, so
 * each read lines up with its write.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientHeldConstruct;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: an entity's held construct (charge, wick, distance, placement,
 * position, action, hand and turn), applied to {@link ClientHeldConstruct}.
 */
public record SyncHeldConstructS2C(
        int entityId,
        String construct,
        int charge,
        int wick,
        float distance,
        boolean placed,
        double x,
        double y,
        double z,
        int action,
        boolean mainHand,
        int turn) implements CustomPacketPayload {

    /**
     * The id is galriria:held_construct, without the sync_ prefix the other payloads use. Both sides
     * must register this exact string.
     */
    public static final Type<SyncHeldConstructS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "held_construct"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncHeldConstructS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The fixed-size fields add up to 4 + 1 + 24 + 1 = 30 bytes. The five
                        // VarInts and the construct string add their own variable length on top.
                        buf.writeVarInt(msg.entityId);
                        buf.writeUtf(msg.construct);
                        buf.writeVarInt(msg.charge);
                        buf.writeVarInt(msg.wick);
                        // distance is a four-byte float, while x, y and z below are eight-byte
                        // doubles, so the position keeps full double precision across the wire.
                        buf.writeFloat(msg.distance);
                        buf.writeBoolean(msg.placed);
                        buf.writeDouble(msg.x);
                        buf.writeDouble(msg.y);
                        buf.writeDouble(msg.z);
                        buf.writeVarInt(msg.action);
                        buf.writeBoolean(msg.mainHand);
                        buf.writeVarInt(msg.turn);
                    },
                    buf -> new SyncHeldConstructS2C(
                            buf.readVarInt(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(),
                            buf.readFloat(), buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt()));

    @Override
    public Type<SyncHeldConstructS2C> type() {
        return TYPE;
    }

    public static void handle(SyncHeldConstructS2C msg, IPayloadContext context) {
        // On any other dist the handler returns before the lambda that references
        // ClientHeldConstruct is created.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientHeldConstruct.set(
                msg.entityId(), msg.construct(), msg.charge(), msg.wick(), msg.distance(),
                msg.placed(), msg.x(), msg.y(), msg.z(), msg.action(), msg.mainHand(),
                msg.turn()));
    }
}
