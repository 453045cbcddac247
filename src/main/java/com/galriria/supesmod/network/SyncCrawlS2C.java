/*
 * Carries an entity's wall-crawl state to the client, where ClientWallCrawl.set stores the state,
 * wall direction, roll in degrees and moving flag for that id. The encoder shifts the wall
 * direction up by one and narrows the roll to a short, and the decoder reverses the shift. The
 * queued work skips updates whose id is the local player's.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientWallCrawl;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Wall-crawl state (state, wall direction, roll, moving) for the client. */
public record SyncCrawlS2C(int entityId, int state, int wallDir, int rollDeg, boolean moving)
        implements CustomPacketPayload {

    public static final Type<SyncCrawlS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_crawl"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncCrawlS2C> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> {
                buf.writeVarInt(m.entityId);
                buf.writeVarInt(m.state);
                // Negative VarInts take five bytes; with the offset a wallDir of -1 is sent as 0
                // in one byte and decodes back to -1.
                buf.writeVarInt(m.wallDir + 1);          // offset by one, undone on decode
                // writeShort keeps the low 16 bits and readShort sign-extends, so rolls from
                // -32768 to 32767 arrive unchanged.
                buf.writeShort(m.rollDeg);
                buf.writeBoolean(m.moving);
            },
            buf -> new SyncCrawlS2C(buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt() - 1, buf.readShort(), buf.readBoolean()));

    @Override
    public Type<SyncCrawlS2C> type() { return TYPE; }

    public static void handle(SyncCrawlS2C msg, IPayloadContext ctx) {
        if (!FMLEnvironment.dist.isClient()) return;
        ctx.enqueueWork(() -> {
            // Skip the local player.
            if (Minecraft.getInstance().player != null
                    && Minecraft.getInstance().player.getId() == msg.entityId()) return;
            ClientWallCrawl.set(msg.entityId(), msg.state(), msg.wallDir(), msg.rollDeg(), msg.moving());
        });
    }
}
