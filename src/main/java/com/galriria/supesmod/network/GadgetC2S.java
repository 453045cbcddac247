/*
 * Sends a gadget number and an extra argument from the client to the server, where Legion.act
 * receives both for the sending player on the server thread. The two values use different
 * encodings on the wire, so the writer and the reader must stay in step.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Legion;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A Legion gadget action with an extra argument. */
public record GadgetC2S(int gadget, int arg) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GadgetC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "gadget"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GadgetC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        // gadget is a VarInt, while arg uses writeInt's fixed four bytes, so a
                        // negative arg costs four bytes instead of the five a VarInt would need.
                        // The reader must call readVarInt and then readInt, in that order.
                        buf.writeVarInt(m.gadget);
                        buf.writeInt(m.arg);
                    },
                    buf -> new GadgetC2S(buf.readVarInt(), buf.readInt()));

    @Override
    public CustomPacketPayload.Type<GadgetC2S> type() {
        return TYPE;
    }

    public static void handle(GadgetC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a ServerPlayer sender reaches Legion.act, and both values are passed on as
            // sent.
            if (player instanceof ServerPlayer sp) {
                Legion.act(sp, msg.gadget(), msg.arg());
            }
        });
    }
}
