/*
 * Carries an entity id and a kind number from the server to the client, where the handler passes
 * both to ClientDoubleJump.start on the client's main thread. The codec writes and reads both
 * numbers as VarInts in the same order: entity id first, then kind.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientDoubleJump;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Starts the client-side double-jump visual of the given kind for an entity. */
public record DoubleJumpS2C(
        int entityId,
        int kind
) implements CustomPacketPayload {

    /**
     * Identifies the payload on the wire as galriria:double_jump, so the sending and receiving
     * sides must use the same namespace and path.
     */
    public static final Type<DoubleJumpS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "double_jump"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DoubleJumpS2C> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> {
                buf.writeVarInt(msg.entityId);
                buf.writeVarInt(msg.kind);
            }, buf -> new DoubleJumpS2C(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<DoubleJumpS2C> type() {
        return TYPE;
    }

    public static void handle(DoubleJumpS2C msg, IPayloadContext context) {
        // Returning when this is not the physical client keeps a dedicated server from reaching
        // the client-side start call at all.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientDoubleJump.start(msg.entityId(), msg.kind()));
    }
}
