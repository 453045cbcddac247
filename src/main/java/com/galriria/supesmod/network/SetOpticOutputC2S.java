/*
 * Sends a Cyclops optic output level from client to server and applies it through
 * Cyclops.setOutput. The level is a variable-length int passed on unchanged. The handler applies
 * it only when the sender's current power is CYCLOPS.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Cyclops;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client->server: set the Cyclops optic output level. */
public record SetOpticOutputC2S(int level) implements CustomPacketPayload {
    public static final Type<SetOpticOutputC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_optic_output"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetOpticOutputC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, SetOpticOutputC2S::level, SetOpticOutputC2S::new);

    @Override public Type<SetOpticOutputC2S> type() { return TYPE; }

    public static void handle(SetOpticOutputC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The power check runs inside the queued task, so it sees the player's power at the
            // moment the work runs on the main game thread. A player with no power, or with
            // another one, is left untouched.
            if (context.player() instanceof ServerPlayer player
                    && PowerManager.get(player).orElse(null) == Power.CYCLOPS) {
                Cyclops.setOutput(player, msg.level());
            }
        });
    }
}
