package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: the local player's wall-crawl state for this tick — the state,
 *  the wall direction ({@code -1} when there is none), the body roll in degrees,
 *  and whether the player is trying to move. Passed on to {@link PowerManager}. */
public record CrawlStateC2S(int state, int wallDir, int rollDeg, boolean moving) implements CustomPacketPayload {

    public static final Type<CrawlStateC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "crawl_state"));

    /**
     * wallDir is sent shifted by +1 and the reader subtracts 1 again. For example, -1 goes out as
     * 0 and 3 goes out as 4, which keeps the no-wall case a one-byte VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrawlStateC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.state);
                buf.writeVarInt(msg.wallDir + 1); // shifted so -1 is sent as 0
                // writeShort keeps only 16 bits, so rollDeg must stay within -32768..32767.
                // readShort sign-extends, so a value such as -90 comes back unchanged.
                buf.writeShort(msg.rollDeg);
                buf.writeBoolean(msg.moving);
            },
            buf -> new CrawlStateC2S(buf.readVarInt(), buf.readVarInt() - 1, buf.readShort(), buf.readBoolean()));

    @Override
    public Type<CrawlStateC2S> type() { return TYPE; }

    public static void handle(CrawlStateC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // All four values are forwarded for this tick without checks.
                PowerManager.setCrawlState(player, msg.state(), msg.wallDir(), msg.rollDeg(), msg.moving());
            }
        });
    }
}
