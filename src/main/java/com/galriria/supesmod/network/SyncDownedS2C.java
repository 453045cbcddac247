/*
 * Carries whether an entity is down to the client, passing the id and flag to
 * ClientPacketHandlers.downed on the main thread. The codec writes the id as a VarInt and the flag
 * as one byte, reading them back in the same order. On a non-client distribution handle returns
 * before queueing anything.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPacketHandlers;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An entity's downed state for the client. */
public record SyncDownedS2C(int entityId, boolean down) implements CustomPacketPayload {

    public static final Type<SyncDownedS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_downed"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncDownedS2C> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> { buf.writeVarInt(m.entityId); buf.writeBoolean(m.down); },
            buf -> new SyncDownedS2C(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<SyncDownedS2C> type() { return TYPE; }

    public static void handle(SyncDownedS2C msg, IPayloadContext ctx) {
        if (!FMLEnvironment.dist.isClient()) return;
        // enqueueWork runs the call on the client main thread instead of the network thread that
        // delivered the packet.
        ctx.enqueueWork(() -> ClientPacketHandlers.downed(msg.entityId(), msg.down()));
    }
}
