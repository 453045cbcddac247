/*
 * Sends a signed notch count from the client to the server. There it is clamped and passed to
 * HammerThrow.nudge for the sending player on the server thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.HammerThrow;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: nudge the hammer throw by a number of notches, clamped to [-4, 4]. */
public record HammerReachC2S(int notches) implements CustomPacketPayload {

    public static final Type<HammerReachC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "hammer_reach"));

    /**
     * A VarInt takes one byte for small positive counts but five bytes for any negative count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HammerReachC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeVarInt(msg.notches),
                    buf -> new HammerReachC2S(buf.readVarInt()));

    @Override
    public Type<HammerReachC2S> type() {
        return TYPE;
    }

    public static void handle(HammerReachC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer sp) {
                // Worked example: 7 gives min(4, 7) = 4, then max(-4, 4) = 4. -9 gives min(4, -9)
                // = -9, then max(-4, -9) = -4. 2 passes through unchanged as 2.
                HammerThrow.nudge(sp, Math.max(-4, Math.min(4, msg.notches())));
            }
        });
    }
}
