/*
 * Sends a scanned entity's text lines and a chip number from server to client, where
 * ClientMindScan.set stores them. The codec is hand-written, so the writer and reader must keep
 * the same field order: id, line count, each line, then chip.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientMindScan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: the mind-scan lines and chip value for an entity. */
public record MindScanS2C(int entityId, List<String> lines, int chip) implements CustomPacketPayload {

    public static final Type<MindScanS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "mind_scan"));

    // List<String> is serialised manually with writeVarInt + writeUtf loop; the entity id is sent shifted by one.
    public static final StreamCodec<RegistryFriendlyByteBuf, MindScanS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // Adding one lets an id of -1 go out as VarInt 0, which is one byte, where a
                // negative VarInt takes five; the reader subtracts the one back.
                buf.writeVarInt(msg.entityId + 1);
                buf.writeVarInt(msg.lines.size());
                for (String l : msg.lines) buf.writeUtf(l);
                // The chip uses writeInt, a fixed four bytes, unlike the VarInts before it, so the
                // reader must use readInt to match.
                buf.writeInt(msg.chip);
            },
            buf -> {
                int id = buf.readVarInt() - 1;
                int n = buf.readVarInt();
                List<String> lines = new ArrayList<>(n);
                for (int i = 0; i < n; i++) lines.add(buf.readUtf());
                return new MindScanS2C(id, lines, buf.readInt());
            }
    );

    @Override public Type<MindScanS2C> type() { return TYPE; }

    public static void handle(MindScanS2C msg, IPayloadContext ctx) {
        // On any non-client dist the payload is dropped before anything is queued.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        ctx.enqueueWork(() -> {
            ClientMindScan.set(msg.entityId, msg.lines, msg.chip);
        });
    }
}
