/*
 * Client-to-server drive input for remote control: forward, strafe and vertical movement as floats
 * plus a fire flag, forwarded unchanged to Legion.drive for the sending player on the server's
 * main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Legion;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Remote-control drive input (movement, vertical and fire) sent by the player.
 */
public record RemoteC2S(float forward, float strafe, float up, boolean fire)
        implements CustomPacketPayload {

    /**
     * The path "remote" must stay unique among the registered payload types.
     */
    public static final Type<RemoteC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "remote"));

    /**
     * Fixed 13-byte layout: three four-byte floats, then one boolean byte, read back in the same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeFloat(m.forward);
                        buf.writeFloat(m.strafe);
                        buf.writeFloat(m.up);
                        buf.writeBoolean(m.fire);
                    },
                    buf -> new RemoteC2S(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readBoolean()));

    @Override
    public Type<RemoteC2S> type() {
        return TYPE;
    }

    public static void handle(RemoteC2S msg, IPayloadContext context) {
        // Queued so Legion.drive runs on the server thread; senders that are not server players
        // are dropped.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                Legion.drive(player, msg.forward, msg.strafe, msg.up, msg.fire);
            }
        });
    }
}
