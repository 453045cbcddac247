/*
 * Sends an entity's web-zip state from server to client: an out flag, a target point, an
 * ARGB-style colour int and a slimy flag. The codec always carries all seven fields. handle turns
 * the x, y and z values into a Vec3 only when out is set, and passes the result to
 * ClientWebZip.set on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientWebZip;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sync a web-zip to the client. When {@code out} is false the client receives a null target.
 */
public record SyncZipS2C(
        int entityId,
        boolean out,
        double x, double y, double z,
        int colour,
        boolean slimy) implements CustomPacketPayload {

    /**
     * Registered as galriria:sync_zip. The id must match on both sides.
     */
    public static final Type<SyncZipS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_zip"));

    /**
     * The writer and the reader follow the component order exactly: VarInt, boolean, three
     * doubles, VarInt, boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncZipS2C> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> { buf.writeVarInt(m.entityId); buf.writeBoolean(m.out);
                          // The three doubles are written even when out is false, so every packet
                          // has the same layout and the reader stays aligned. Together they take
                          // 24 bytes.
                          buf.writeDouble(m.x); buf.writeDouble(m.y); buf.writeDouble(m.z);
                          // A VarInt takes one to five bytes. A colour with its high bit set is
                          // negative as an int, so it takes the full five.
                          buf.writeVarInt(m.colour); buf.writeBoolean(m.slimy); },
            buf -> new SyncZipS2C(buf.readVarInt(), buf.readBoolean(),
                          buf.readDouble(), buf.readDouble(), buf.readDouble(),
                          buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<SyncZipS2C> type() {
        return TYPE;
    }

    public static void handle(SyncZipS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // Returns on a dedicated server, so ClientWebZip is reached only on the physical client.
        // The Vec3 is built inside the deferred task, on the main thread.
        context.enqueueWork(() -> ClientWebZip.set(msg.entityId(),
                msg.out() ? new Vec3(msg.x(), msg.y(), msg.z()) : null,
                msg.colour(), msg.slimy()));
    }
}
