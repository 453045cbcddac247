/*
 * Carries one entity's tendril out/retracted flag from server to client. STREAM_CODEC turns the
 * pair into bytes and back, and handle passes it to ClientTendrils.setOut on the client's main
 * thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientTendrils;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sync the tendrils out/retracted state to the client. */
public record SyncTendrilsS2C(int entityId, boolean out) implements CustomPacketPayload {

    /**
     * Registered as galriria:sync_tendrils. The id must match on both sides.
     */
    public static final Type<SyncTendrilsS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_tendrils"));

    /**
     * The writer and the reader must use the same field order: VarInt id, then one boolean byte.
     * An id below 128 fits in one VarInt byte, so entity 5 with out=true encodes as two bytes,
     * 0x05 then 0x01.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTendrilsS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeVarInt(msg.entityId); buf.writeBoolean(msg.out); },
            buf -> new SyncTendrilsS2C(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<SyncTendrilsS2C> type() {
        return TYPE;
    }

    public static void handle(SyncTendrilsS2C msg, IPayloadContext context) {
        // Returns on a dedicated server, so the client-only ClientTendrils call is reached only on
        // the physical client.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // enqueueWork defers the update to the main thread rather than running it on the network
        // thread that decoded the packet.
        context.enqueueWork(() -> ClientTendrils.setOut(msg.entityId(), msg.out()));
    }
}
