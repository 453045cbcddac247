/*
 * Server-to-client description of a crash effect running from a start point (sx, sy, sz) to an end
 * point (ex, ey, ez) over a number of ticks, with a kind code and a structure string. The handler
 * does nothing outside the client dist. Otherwise it queues ClientCrash.add with the whole message
 * on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientCrash;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client "play this crash VFX" from a start to an end point, handed to
 *  {@link ClientCrash}. */
public record CrashEventS2C(int kind, double sx, double sy, double sz,
                            double ex, double ey, double ez, int ticks, String structure) implements CustomPacketPayload {

    public static final Type<CrashEventS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "crash_event"));

    /**
     * The wire order is kind, then the three start doubles, then the three end doubles, then
     * ticks, then structure. The reader must keep exactly this sequence, and structure must be
     * non-null for writeUtf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrashEventS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.kind);
                buf.writeDouble(msg.sx);
                buf.writeDouble(msg.sy);
                buf.writeDouble(msg.sz);
                buf.writeDouble(msg.ex);
                buf.writeDouble(msg.ey);
                buf.writeDouble(msg.ez);
                buf.writeVarInt(msg.ticks);
                buf.writeUtf(msg.structure);
            },
            buf -> new CrashEventS2C(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt(), buf.readUtf()));

    @Override
    public Type<CrashEventS2C> type() { return TYPE; }

    public static void handle(CrashEventS2C msg, IPayloadContext context) {
        // Returning here keeps a dedicated server from reaching the client-side ClientCrash.
        if (!FMLEnvironment.dist.isClient()) return;
        context.enqueueWork(() -> ClientCrash.add(msg));
    }
}
