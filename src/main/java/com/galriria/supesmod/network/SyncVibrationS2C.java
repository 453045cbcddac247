/*
 * Sends an entity's vibration state from server to client as an id plus two flags, on and
 * negative. The codec writes and reads them in component order, and handle applies them through
 * ClientVibration.set on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientVibration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sync an entity's vibration power (on/off and negative mode) to the client.
 */
public record SyncVibrationS2C(int entityId, boolean on, boolean negative) implements CustomPacketPayload {

    /**
     * Registered as galriria:sync_vibration. The id must match on both sides.
     */
    public static final Type<SyncVibrationS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_vibration"));

    /**
     * The layout is VarInt id, boolean on, boolean negative. Entity 300 needs a two-byte VarInt,
     * so entity 300 with on=true and negative=false takes four bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncVibrationS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeVarInt(msg.entityId); buf.writeBoolean(msg.on); buf.writeBoolean(msg.negative); },
            buf -> new SyncVibrationS2C(buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));

    @Override
    public Type<SyncVibrationS2C> type() {
        return TYPE;
    }

    public static void handle(SyncVibrationS2C msg, IPayloadContext context) {
        // Ignored outside the physical client.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // Both flags travel together, so the client never sees one updated without the other.
        context.enqueueWork(() -> ClientVibration.set(msg.entityId(), msg.on(), msg.negative()));
    }
}
