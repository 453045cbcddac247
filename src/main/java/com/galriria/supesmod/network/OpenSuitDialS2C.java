/*
 * Server-to-client payload of four ints that makes the client open the Suit dial screen for one
 * slot; the handler forwards the four values unchanged to SuitDialScreen.open on the client's main
 * thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.SuitDialScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Open the Suit dial screen for one slot. {@link #dialOrdinal} selects which
 * dial to show.
 */
public record OpenSuitDialS2C(int dialOrdinal, int current, int slot, int options)
        implements CustomPacketPayload {

    public static final Type<OpenSuitDialS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_suit_dial"));

    /**
     * The four ints go out as varints in field order, and the decoder reads them back in that same
     * order, which Java's left-to-right argument evaluation guarantees.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSuitDialS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.dialOrdinal);
                        buf.writeVarInt(msg.current);
                        buf.writeVarInt(msg.slot);
                        buf.writeVarInt(msg.options);
                    },
                    buf -> new OpenSuitDialS2C(buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<OpenSuitDialS2C> type() {
        return TYPE;
    }

    public static void handle(OpenSuitDialS2C msg, IPayloadContext context) {
        // Returns before queueing anything when not on a client, so a dedicated server never
        // schedules the client screen call.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() ->
                SuitDialScreen.open(msg.dialOrdinal, msg.current, msg.slot, msg.options));
    }
}
