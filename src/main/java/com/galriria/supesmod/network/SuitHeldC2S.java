/*
 * Client report that a suit ability's key went down or came back up, sent as the ability's enum
 * ordinal and a boolean. On the server's main thread the ordinal is range-checked against
 * PowerAbility.values() and mapped back to its constant. PowerManager.setSuitHeld is then called
 * with the new pressed state for that player. The ordinal ties the wire format to the enum's
 * declaration order on both sides.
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

/** A suit ability (by ordinal) is being held down or was released. */
public record SuitHeldC2S(int abilityOrdinal, boolean down) implements CustomPacketPayload {

    public static final Type<SuitHeldC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "suit_held"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SuitHeldC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.abilityOrdinal);
                buf.writeBoolean(msg.down);
            },
            buf -> new SuitHeldC2S(buf.readVarInt(), buf.readBoolean())
    );

    @Override
    public Type<SuitHeldC2S> type() {
        return TYPE;
    }

    public static void handle(SuitHeldC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            PowerAbility[] all = PowerAbility.values();
            // This is the same bounds check as the ability-use message. A negative or too-large
            // ordinal is ignored, and that includes a release sent for it.
            if (context.player() instanceof ServerPlayer player
                    && msg.abilityOrdinal() >= 0 && msg.abilityOrdinal() < all.length) {
                PowerManager.setSuitHeld(player, all[msg.abilityOrdinal()], msg.down());
            }
        });
    }
}
