/*
 * Sends the complete list of Matrix carrier entity ids from server to client as a count-prefixed
 * list of VarInts. On the client dist, the decoded list is passed to ClientMatrix.set on the main
 * thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientMatrix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the full list of Matrix carrier entity ids, applied to
 * {@link ClientMatrix}.
 */
public record SyncMatrixS2C(List<Integer> carriers) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SyncMatrixS2C> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_matrix"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncMatrixS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The count goes first so the reader knows how many ids follow. An empty
                        // list sends only the single byte 0, and ids [5, 12] send the three bytes
                        // 2, 5, 12.
                        buf.writeVarInt(msg.carriers.size());
                        for (int id : msg.carriers) buf.writeVarInt(id);
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        // The list is presized to the received count, and the ids are read back in
                        // the order they were written.
                        List<Integer> out = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) out.add(buf.readVarInt());
                        return new SyncMatrixS2C(out);
                    });

    @Override
    public CustomPacketPayload.Type<SyncMatrixS2C> type() {
        return TYPE;
    }

    /**
     * Applies the carriers on the client; does nothing on a dedicated server.
     */
    public static void handle(SyncMatrixS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientMatrix.set(msg.carriers()));
    }
}
