/*
 * Sends three recall values (bound, away and choice) from server to client, where handle stores
 * them through ClientThorRecall.set on the main thread. Unlike the entity-keyed payloads beside
 * it, it carries no entity id, so only the three values travel.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientThorRecall;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sync a player's Thor recall state to the client. */
public record SyncThorRecallS2C(int bound, boolean away, int choice) implements CustomPacketPayload {

    /**
     * Registered as galriria:sync_thor_recall. The id must match on both sides.
     */
    public static final Type<SyncThorRecallS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_thor_recall"));

    /**
     * The wire order is VarInt bound, boolean away, VarInt choice. The reader passes them to the
     * constructor in that same order, so reordering only one side would shift the bytes into the
     * wrong fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncThorRecallS2C> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> { buf.writeVarInt(m.bound); buf.writeBoolean(m.away); buf.writeVarInt(m.choice); },
            buf -> new SyncThorRecallS2C(buf.readVarInt(), buf.readBoolean(), buf.readVarInt()));

    @Override
    public Type<SyncThorRecallS2C> type() {
        return TYPE;
    }

    public static void handle(SyncThorRecallS2C msg, IPayloadContext context) {
        // Nothing is applied outside the physical client, so ClientThorRecall is only reached
        // there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // The values are applied on the main thread, not the network thread.
        context.enqueueWork(() -> ClientThorRecall.set(msg.bound(), msg.away(), msg.choice()));
    }
}
