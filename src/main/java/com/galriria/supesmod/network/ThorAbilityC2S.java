/*
 * Carries a client's request to use a Thor ability, identified by its PowerAbility ordinal, to the
 * server. handle checks the sender and the ordinal on the main thread and then calls
 * PowerManager.useThorAbility. Both sides must declare PowerAbility constants in the same order,
 * since only the ordinal is sent.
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

/** Client→server: use the Thor ability with the given ordinal. */
public record ThorAbilityC2S(int abilityOrdinal) implements CustomPacketPayload {

    public static final Type<ThorAbilityC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "thor_ability"));

    /**
     * One VarInt field, so an ordinal below 128 costs one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ThorAbilityC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ThorAbilityC2S::abilityOrdinal,
            ThorAbilityC2S::new);

    @Override
    public Type<ThorAbilityC2S> type() {
        return TYPE;
    }

    public static void handle(ThorAbilityC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            PowerAbility[] all = PowerAbility.values();
            // The instanceof test skips the call unless the sender is a ServerPlayer. The range
            // check drops any ordinal outside 0 to length-1. For example, with four constants, 4
            // and -1 are both ignored instead of indexing past the array.
            if (context.player() instanceof ServerPlayer player
                    && msg.abilityOrdinal() >= 0 && msg.abilityOrdinal() < all.length) {
                // The checked ordinal is mapped back to its enum constant here.
                PowerManager.useThorAbility(player, all[msg.abilityOrdinal()]);
            }
        });
    }
}
