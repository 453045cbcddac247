/*
 * Sets the Lantern mask shift for the sending player and then rebroadcasts that player's form. The
 * shift travels as a variable-length int. Both calls run together in one task queued on the main
 * game thread, only for a ServerPlayer.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Lantern;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client->server: set the Lantern's mask shift, then rebroadcast the player's form. */
public record SetMaskShiftC2S(int shift) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetMaskShiftC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_mask_shift"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMaskShiftC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, SetMaskShiftC2S::shift, SetMaskShiftC2S::new);

    @Override
    public Type<SetMaskShiftC2S> type() {
        return TYPE;
    }

    public static void handle(SetMaskShiftC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // Order matters here: setMaskShift runs first, so broadcastForm is called only
                // after the new shift is in place. Both calls run within the same queued task, so
                // no other main-thread work comes between them.
                Lantern.setMaskShift(player, msg.shift());
                PowerManager.broadcastForm(player);
            }
        });
    }
}
