/*
 * Server-side handling of a one-int airborne movement request from a client, which is either a
 * glide stop or a double jump. The handler runs on the main thread through enqueueWork and drops
 * any sender that is not a ServerPlayer. It treats every value other than STOP_GLIDE as a jump. A
 * jump is broadcast through GalririaNetwork with the DoubleJump ordinal only when
 * DoubleJump.forData returns a non-null result for the player's power attachment and the player is
 * off the ground.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.DoubleJump;
import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-driven airborne movement: double-jumping and stopping a glide. A jump is
 * only relayed when the player's power grants a double jump and they are
 * actually airborne.
 */
public record AirMoveC2S(int what) implements CustomPacketPayload {

    /** A double-jump press. */
    public static final int JUMP = 0;
    /** Ending the elytra glide. */
    public static final int STOP_GLIDE = 1;

    public static final Type<AirMoveC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "air_move"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AirMoveC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AirMoveC2S::what,
            AirMoveC2S::new);

    @Override
    public Type<AirMoveC2S> type() { return TYPE; }

    public static void handle(AirMoveC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Any unknown what value, not just JUMP, falls through to the jump path below.
            if (msg.what() == STOP_GLIDE) {
                player.stopFallFlying();
                return;
            }
            PowerData data = player.getData(GalririaAttachments.POWER.get());
            DoubleJump jump = DoubleJump.forData(data);
            // The server runs its own ground check, so the decision does not rest on the client's
            // claim of being airborne.
            if (jump == null || player.onGround()) return;
            GalririaNetwork.broadcastDoubleJump(player, jump.ordinal());
        });
    }
}
