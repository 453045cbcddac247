/*
 * Tells a client to open the Legion strip with a list of integer marks. The hand-written codec
 * writes the count, then each mark as a VarInt. The reader loops that many times into a fresh
 * ArrayList, so a list [3, 7] goes out as 2, 3, 7.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.GadgetStrip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: open the Legion strip with the given marks. */
public record OpenLegionS2C(List<Integer> marks) implements CustomPacketPayload {

    public static final Type<OpenLegionS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_legion"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenLegionS2C> STREAM_CODEC = StreamCodec.of(
            (b, m) -> { b.writeVarInt(m.marks.size()); for (int v : m.marks) b.writeVarInt(v); },
            b -> { int n = b.readVarInt(); List<Integer> l = new ArrayList<>();
                   for (int i = 0; i < n; i++) l.add(b.readVarInt()); return new OpenLegionS2C(l); }
    );

    @Override public Type<OpenLegionS2C> type() { return TYPE; }

    public static void handle(OpenLegionS2C msg, IPayloadContext context) {
        // Queues GadgetStrip.openLegion on the main game thread with the decoded marks.
        context.enqueueWork(() -> GadgetStrip.openLegion(msg.marks));
    }
}
