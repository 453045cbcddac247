/*
 * Carries a press or release of a Thor ability from client to server. It sends the PowerAbility
 * ordinal and a down flag. handle validates both the sender and the ordinal on the main thread,
 * then calls PowerManager.useThorHeld with the resolved ability and the flag.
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

/** Client→server: the player is holding (or released) a Thor ability. */
public record ThorHeldC2S(int abilityOrdinal, boolean down) implements CustomPacketPayload {

    public static final Type<ThorHeldC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "thor_held"));

    /**
     * The writer and the reader share the order ordinal then down. Ordinal 2 with down=true
     * encodes as 0x02, 0x01.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ThorHeldC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeVarInt(msg.abilityOrdinal); buf.writeBoolean(msg.down); },
            buf -> new ThorHeldC2S(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<ThorHeldC2S> type() {
        return TYPE;
    }

    public static void handle(ThorHeldC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            PowerAbility[] all = PowerAbility.values();
            // Applies the same guard as ThorAbilityC2S: only a ServerPlayer sender, and only an
            // ordinal from 0 to length-1, reaches PowerManager. Other packets are dropped silently
            // without throwing.
            if (context.player() instanceof ServerPlayer player
                    && msg.abilityOrdinal() >= 0 && msg.abilityOrdinal() < all.length) {
                // The down flag is forwarded unchanged, so PowerManager receives press and release
                // events in the order the packets are handled.
                PowerManager.useThorHeld(player, all[msg.abilityOrdinal()], msg.down());
            }
        });
    }
}
