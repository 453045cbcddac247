/*
 * Links a holder entity to a held entity for the client, passing a colour and an up flag to
 * ClientLanternBubble.set. Both ids go out as VarInts, the colour as a fixed four-byte int so
 * every 32-bit value round-trips unchanged, and the flag last, and decoding reads the same order.
 * On a client distribution handle queues the update for the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientLanternBubble;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Bubble state between a holder and a held entity, with colour and direction, for the client. */
public record SyncBubbleS2C(int holderId, int heldId, int rgb, boolean up) implements CustomPacketPayload {

    public static final Type<SyncBubbleS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_bubble"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncBubbleS2C> STREAM_CODEC = StreamCodec.of(
            (b, m) -> { b.writeVarInt(m.holderId); b.writeVarInt(m.heldId); b.writeInt(m.rgb); b.writeBoolean(m.up); },
            b -> new SyncBubbleS2C(b.readVarInt(), b.readVarInt(), b.readInt(), b.readBoolean()));

    @Override
    public Type<SyncBubbleS2C> type() { return TYPE; }

    public static void handle(SyncBubbleS2C msg, IPayloadContext ctx) {
        // Elsewhere the handler returns and the packet has no effect.
        if (!FMLEnvironment.dist.isClient()) return;
        ctx.enqueueWork(() -> ClientLanternBubble.set(msg.holderId(), msg.heldId(), msg.rgb(), msg.up()));
    }
}
