/*
 * Carries a suit dial request from client to server as two varints, an ability ordinal and a slot,
 * and on the server thread hands them to PowerManager.openSuitDial. Before indexing, the ordinal
 * is checked against the length of PowerAbility.values(), so an out-of-range value is dropped
 * instead of throwing. The slot is passed through as received.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerAbility;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: asks the server to open the suit dial. The artifact is identified by the ability
 *  it provides (ordinal into PowerAbility.values()) plus a slot so the server can locate the stack. */
public record RequestSuitDialC2S(int abilityOrdinal, int slot) implements CustomPacketPayload {

    public static final Type<RequestSuitDialC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "request_suit_dial"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSuitDialC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // The encoder and decoder must keep this order, ordinal then slot, because the
                // decoder reads the two varints by position.
                buf.writeVarInt(msg.abilityOrdinal);
                buf.writeVarInt(msg.slot);
            },
            buf -> new RequestSuitDialC2S(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<RequestSuitDialC2S> type() {
        return TYPE;
    }

    public static void handle(RequestSuitDialC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            PowerAbility[] all = PowerAbility.values();
            if (context.player() instanceof ServerPlayer sp
                    && msg.abilityOrdinal() >= 0 && msg.abilityOrdinal() < all.length) {
                PowerManager.openSuitDial(sp, all[msg.abilityOrdinal()], msg.slot());
            }
        });
    }
}
