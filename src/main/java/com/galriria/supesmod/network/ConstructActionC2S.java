/*
 * Maps a client's held-construct action code to the matching HeldConstruct call on the server.
 * Each message holds an action int and a construct id string. On the main thread, and for
 * ServerPlayer senders only, the handler switches on the int. Only SUMMON reads the string, yet
 * the codec always writes it, so senders must supply a non-null string even for other actions.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.HeldConstruct;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Held-construct control from the client: summon / dismiss / use start+stop /
 * swing / reach out+in. All forwarded to {@link HeldConstruct}. Carries the
 * construct id for SUMMON.
 */
public record ConstructActionC2S(int action, String construct) implements CustomPacketPayload {

    /**
     * These are the action codes as sent on the wire; their numbers must match on client and
     * server.
     */
    public static final int SUMMON = 0;
    public static final int DISMISS = 1;
    public static final int USE_DOWN = 2;
    public static final int USE_UP = 3;
    public static final int SWING = 4;
    public static final int REACH_OUT = 5;
    public static final int REACH_IN = 6;

    public static final Type<ConstructActionC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "construct_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ConstructActionC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.action);
                buf.writeUtf(msg.construct);
            },
            buf -> new ConstructActionC2S(buf.readVarInt(), buf.readUtf()));

    @Override
    public Type<ConstructActionC2S> type() { return TYPE; }

    public static void handle(ConstructActionC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            switch (msg.action()) {
                case SUMMON -> HeldConstruct.summon(player, msg.construct());
                case DISMISS -> HeldConstruct.dismiss(player);
                case USE_DOWN -> HeldConstruct.using(player, true);
                case USE_UP -> HeldConstruct.using(player, false);
                case SWING -> HeldConstruct.turn(player);
                // REACH_OUT and REACH_IN differ only in the sign of the step passed to
                // HeldConstruct.reach: +1.0 and -1.0.
                case REACH_OUT -> HeldConstruct.reach(player, 1.0);
                case REACH_IN -> HeldConstruct.reach(player, -1.0);
                // Unknown action codes are ignored without error.
                default -> { }
            }
        });
    }
}
