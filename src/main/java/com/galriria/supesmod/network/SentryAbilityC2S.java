/*
 * Sends an ability, named by its PowerAbility ordinal, from client to server, where
 * PowerManager.useSentryAbility runs it for the sender. The ordinal travels as a variable-length
 * int. It is turned back into the enum constant only inside the queued main-thread task, after the
 * range check.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerAbility;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SentryAbilityC2S(int abilityOrdinal) implements CustomPacketPayload {

    public static final Type<SentryAbilityC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sentry_ability"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SentryAbilityC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, SentryAbilityC2S::abilityOrdinal, SentryAbilityC2S::new);

    @Override
    public Type<SentryAbilityC2S> type() {
        return TYPE;
    }

    public static void handle(SentryAbilityC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            PowerAbility[] all = PowerAbility.values();
            // VAR_INT decodes any int, including negatives, so the range check drops bad ordinals
            // before the array is indexed. With five constants, for example, -1 or 5 simply does
            // nothing instead of throwing ArrayIndexOutOfBoundsException.
            if (context.player() instanceof ServerPlayer player
                    && msg.abilityOrdinal() >= 0 && msg.abilityOrdinal() < all.length) {
                PowerManager.useSentryAbility(player, all[msg.abilityOrdinal()]);
            }
        });
    }
}
