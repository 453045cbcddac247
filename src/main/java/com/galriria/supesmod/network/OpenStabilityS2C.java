/*
 * Server-to-client payload describing a subject's stability: its name, each power paired with a
 * cost, a stability number and a collector flag. The codec interleaves power and cost per entry,
 * then appends the two scalars. The handler passes the whole message to StabilityScreenOpener on
 * the client's main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.StabilityScreenOpener;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Opens the stability screen with the subject, its powers and their costs,
 * the subject's stability, and whether the collector flag is set.
 */
public record OpenStabilityS2C(String subject, List<String> powers, List<Integer> costs,
                               int stability, boolean collector)
        implements CustomPacketPayload {

    public static final Type<OpenStabilityS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_stability"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenStabilityS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeUtf(msg.subject);
                        buf.writeVarInt(msg.powers.size());
                        // The count is taken from powers, so costs must be at least as long; each
                        // power is followed immediately by its cost, and costs beyond that count
                        // are not sent.
                        for (int i = 0; i < msg.powers.size(); i++) {
                            buf.writeUtf(msg.powers.get(i));
                            buf.writeVarInt(msg.costs.get(i));
                        }
                        // Stability goes out as a varint, which is compact for small non-negative
                        // values; a negative int always takes five bytes.
                        buf.writeVarInt(msg.stability);
                        buf.writeBoolean(msg.collector);
                    },
                    buf -> {
                        String subject = buf.readUtf();
                        int n = buf.readVarInt();
                        List<String> powers = new ArrayList<>(n);
                        List<Integer> costs = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            powers.add(buf.readUtf());
                            costs.add(buf.readVarInt());
                        }
                        // Java evaluates arguments left to right, so stability is read before the
                        // collector flag, matching the write order.
                        return new OpenStabilityS2C(subject, powers, costs,
                                buf.readVarInt(), buf.readBoolean());
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenStabilityS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> StabilityScreenOpener.open(msg));
    }
}
