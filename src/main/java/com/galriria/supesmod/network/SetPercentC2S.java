/*
 * Updates a per-slot percentage in the sender's PowerData and then syncs the player. Slot and
 * percent are both variable-length ints, written in that order. The handler changes the POWER
 * attachment object it fetched and then calls PowerManager.sync, all on the main game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetPercentC2S(int slot, int percent) implements CustomPacketPayload {

    public static final Type<SetPercentC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_percent"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetPercentC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, SetPercentC2S::slot, ByteBufCodecs.VAR_INT, SetPercentC2S::percent, SetPercentC2S::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetPercentC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PowerData data = player.getData(GalririaAttachments.POWER.get());
                // The attachment object is changed in place, with no setData call, and sync is
                // called only after setPercent has applied the new value. Both values reach
                // setPercent exactly as decoded.
                data.setPercent(msg.slot(), msg.percent());
                PowerManager.sync(player);
            }
        });
    }
}
