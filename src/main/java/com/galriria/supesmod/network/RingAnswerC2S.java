/*
 * Carries a player's answer to a Spectrum Ring offer from client to server as an answer code and a
 * name string, and on the server thread routes it to the matching SpectrumManager call. Only
 * PICK_ONE uses the string. Any code other than ACCEPT, PICK_ONE or PICK_BOTH falls to decline,
 * whether it is DECLINE or an unknown number.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.SpectrumManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: the answer to a ring offer, plus — for {@code PICK_ONE} — which one was kept
 *  (ignored otherwise). */
public record RingAnswerC2S(int answer, String which) implements CustomPacketPayload {

    /**
     * These are the answer codes sent in the varint answer field, and the switch in handle matches
     * on these exact values.
     */
    public static final int DECLINE = 0, ACCEPT = 1, PICK_ONE = 2, PICK_BOTH = 3;

    public static final Type<RingAnswerC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "ring_answer"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RingAnswerC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.answer);
                // The string is always written, even when the answer ignores it, so the decoder
                // can read both fields in a fixed order.
                buf.writeUtf(msg.which);
            },
            buf -> new RingAnswerC2S(buf.readVarInt(), buf.readUtf()));

    @Override
    public Type<RingAnswerC2S> type() {
        return TYPE;
    }

    public static void handle(RingAnswerC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer sp) {
                switch (msg.answer()) {
                    case ACCEPT -> SpectrumManager.accept(sp);
                    case PICK_ONE -> SpectrumManager.takeOne(sp, msg.which());
                    case PICK_BOTH -> SpectrumManager.takeBoth(sp);
                    // The default branch catches DECLINE and any unrecognised code alike, so a
                    // malformed answer is treated as a refusal.
                    default -> SpectrumManager.decline(sp);
                }
            }
        });
    }
}
