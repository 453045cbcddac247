/*
 * Reports a slot and a pressed or released state from client to server, and PowerManager.setHeld
 * applies both to the sender. The composite codec writes the slot as a variable-length int
 * followed by a boolean. It reads them back in that same order to rebuild the record.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetHeldC2S(int slot, boolean down) implements CustomPacketPayload {

    public static final Type<SetHeldC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_held"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetHeldC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, SetHeldC2S::slot, ByteBufCodecs.BOOL, SetHeldC2S::down, SetHeldC2S::new);

    @Override
    public Type<SetHeldC2S> type() {
        return TYPE;
    }

    /**
     * The work is queued rather than run inline because payload handlers do not run on the main
     * game thread, which is where player state is changed.
     */
    public static void handle(SetHeldC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PowerManager.setHeld(player, msg.slot(), msg.down());
            }
        });
    }
}
