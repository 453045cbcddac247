/*
 * Client-to-server steering input for a possessed body: two movement floats, jump and attack
 * flags, and look yaw and pitch. On the server's main thread all six values go unchanged to
 * Telepath.steer for the sending player.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Telepath;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The possessing player's steering input for the possessed body.
 */
public record PossessInputC2S(float forward, float strafe, boolean jump, boolean attack,
                              float yaw, float pitch) implements CustomPacketPayload {

    public static final Type<PossessInputC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "possess_input"));

    /**
     * Fixed 18-byte layout: four-byte floats for forward and strafe, one byte each for jump and
     * attack, then floats for yaw and pitch (4+4+1+1+4+4); the decoder reads them in the same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PossessInputC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeFloat(m.forward);
                        buf.writeFloat(m.strafe);
                        buf.writeBoolean(m.jump);
                        buf.writeBoolean(m.attack);
                        buf.writeFloat(m.yaw);
                        buf.writeFloat(m.pitch);
                    },
                    buf -> new PossessInputC2S(buf.readFloat(), buf.readFloat(), buf.readBoolean(),
                            buf.readBoolean(), buf.readFloat(), buf.readFloat()));

    @Override
    public Type<PossessInputC2S> type() {
        return TYPE;
    }

    public static void handle(PossessInputC2S m, IPayloadContext context) {
        // Runs on the server thread; any sender that is not a server player is ignored.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                Telepath.steer(player, m.forward, m.strafe, m.jump, m.attack, m.yaw, m.pitch);
            }
        });
    }
}
