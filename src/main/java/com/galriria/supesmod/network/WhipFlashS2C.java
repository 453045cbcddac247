/*
 * Tells clients to draw a whip flash between a holder entity and a target entity, given by entity
 * ids, plus a position and a duration in ticks. handle passes all six values to ClientWhips.flash
 * on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientWhips;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Flash de fouet entre un porteur et une cible, à animer côté client. Serveur → clients. */
public record WhipFlashS2C(int holderId, int targetId, double x, double y, double z, int ticks)
        implements CustomPacketPayload {

    public static final Type<WhipFlashS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "whip_flash"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WhipFlashS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // holderId is sent as it is, while only targetId is shifted. The reader
                        // must therefore undo the shift on the second VarInt alone.
                        buf.writeVarInt(msg.holderId);
                        // For example, a targetId of -1 is written as 0, a one-byte VarInt, and
                        // the reader subtracts 1 to get -1 back. An id of 5 travels as 6.
                        buf.writeVarInt(msg.targetId + 1); // décalage pour encoder -1 en VarInt
                        buf.writeDouble(msg.x);
                        buf.writeDouble(msg.y);
                        buf.writeDouble(msg.z);
                        buf.writeVarInt(msg.ticks);
                    },
                    buf -> new WhipFlashS2C(buf.readVarInt(), buf.readVarInt() - 1,
                            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt()));

    @Override
    public Type<WhipFlashS2C> type() {
        return TYPE;
    }

    public static void handle(WhipFlashS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() ->
                ClientWhips.flash(msg.holderId(), msg.targetId(), msg.x(), msg.y(), msg.z(), msg.ticks()));
    }
}
