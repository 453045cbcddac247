/*
 * Carries an entity's drill state to the client, where ClientLanternDrill.set receives the out
 * flag, an RGB colour and a cutting flag for that entity id. The encoder writes id, out, colour,
 * cutting and the decoder reads the same sequence; the two flags sit on either side of the colour,
 * so reordering one side alone misreads the colour bytes.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientLanternDrill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An entity's drill state (out, colour, cutting) for the client. */
public record SyncDrillS2C(int entityId, boolean out, int rgb, boolean cutting) implements CustomPacketPayload {

    public static final Type<SyncDrillS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_drill"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncDrillS2C> STREAM_CODEC = StreamCodec.of(
            (b, m) -> { b.writeVarInt(m.entityId); b.writeBoolean(m.out); b.writeInt(m.rgb); b.writeBoolean(m.cutting); },
            b -> new SyncDrillS2C(b.readVarInt(), b.readBoolean(), b.readInt(), b.readBoolean()));

    @Override
    public Type<SyncDrillS2C> type() { return TYPE; }

    public static void handle(SyncDrillS2C msg, IPayloadContext ctx) {
        // The packet is ignored unless running on a client distribution.
        if (!FMLEnvironment.dist.isClient()) return;
        ctx.enqueueWork(() ->
                ClientLanternDrill.set(msg.entityId(), msg.out(), msg.rgb(), msg.cutting()));
    }
}
