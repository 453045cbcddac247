/*
 * Asks the server to use the ability in a numbered slot. The sender and slot are forwarded to
 * PowerManager.useAbility on the main thread. The slot is the only payload and is encoded as a
 * VarInt.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Déclenche l'usage actif d'une capacité (voir PowerManager). */
public record UseAbilityC2S(int slot) implements CustomPacketPayload {

    public static final Type<UseAbilityC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "use_ability"));

    /**
     * With a VarInt, small slot numbers cost a single byte. A negative slot is still encoded, but
     * takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UseAbilityC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, UseAbilityC2S::slot, UseAbilityC2S::new);

    @Override
    public Type<UseAbilityC2S> type() {
        return TYPE;
    }

    public static void handle(UseAbilityC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // Unlike TitanInputC2S, this handler makes no range check on slot, so any decoded
                // int is passed straight through.
                PowerManager.useAbility(player, msg.slot());
            }
        });
    }
}
