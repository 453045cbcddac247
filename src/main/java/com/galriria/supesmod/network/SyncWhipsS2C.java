/*
 * Sends the list of entity ids a whip holder has grabbed, together with a whip kind, from server
 * to client. The codec length-prefixes the list, and handle passes holder, list and kind to
 * ClientWhips.set on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientWhips;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sync a whip holder's grabbed targets and whip kind to the client.
 */
public record SyncWhipsS2C(int holderId, List<Integer> targetIds, int kind) implements CustomPacketPayload {

    /** 0 = Black Whip, 1 = Space Whip. */
    public static final int KIND_BLACKWHIP = 0;
    public static final int KIND_SPACE = 1;

    public static final Type<SyncWhipsS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_whips"));

    /**
     * The wire order is holderId, kind, count, then each id, which differs from the record's
     * component order. Example: holder 5, kind KIND_SPACE, targets [7, 9] encodes as VarInts 5, 1,
     * 2, 7, 9.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncWhipsS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.holderId);
                buf.writeVarInt(msg.kind);
                // The count goes before the ids so the reader knows how many to read. An empty
                // list writes only 0.
                buf.writeVarInt(msg.targetIds.size());
                for (int id : msg.targetIds) buf.writeVarInt(id);
            },
            buf -> {
                int holder = buf.readVarInt();
                int kind = buf.readVarInt();
                // The count read here also sizes the ArrayList, so a count of 0 yields an empty
                // list and the loop below does not run.
                int n = buf.readVarInt();
                List<Integer> ids = new ArrayList<>(n);
                for (int i = 0; i < n; i++) ids.add(buf.readVarInt());
                // Fields are read as holder, kind, ids but passed in constructor order: holder,
                // ids, kind.
                return new SyncWhipsS2C(holder, ids, kind);
            });

    @Override
    public Type<SyncWhipsS2C> type() {
        return TYPE;
    }

    public static void handle(SyncWhipsS2C msg, IPayloadContext context) {
        // The decoded list is handed to ClientWhips.set on the main thread.
        context.enqueueWork(() -> ClientWhips.set(msg.holderId(), msg.targetIds(), msg.kind()));
    }
}
