/*
 * Replaces the sender's construct loadout with one decoded from the packet. ConstructLoadout.CODEC
 * is wrapped by fromCodecWithRegistries, so decoding can use the buffer's registry access. The
 * decoded loadout is then written to the CONSTRUCTS attachment inside a task queued on the main
 * game thread, and only when the context's player is a ServerPlayer.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.ConstructLoadout;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: replace the player's construct loadout. */
public record SetLoadoutC2S(ConstructLoadout loadout) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SetLoadoutC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_loadout"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetLoadoutC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.fromCodecWithRegistries(ConstructLoadout.CODEC),
                    SetLoadoutC2S::loadout,
                    SetLoadoutC2S::new);

    @Override
    public CustomPacketPayload.Type<SetLoadoutC2S> type() {
        return TYPE;
    }

    public static void handle(SetLoadoutC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // setData puts the decoded object in whole, so any earlier loadout on the player
                // is overwritten rather than merged.
                player.setData(GalririaAttachments.CONSTRUCTS.get(), msg.loadout());
            }
        });
    }
}
