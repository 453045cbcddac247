/*
 * Tells the server to shelve or unshelve a named power of the sending player, through
 * AllForOne.setPowerShelved on the main thread. The codec writes the id with writeUtf and then the
 * boolean, and reads them back in that same order.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.AllForOne;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Un pouvoir sort du/rentre dans le coffre (serveur → AllForOne). */
public record VaultToggleC2S(String powerId, boolean hidden) implements CustomPacketPayload {

    public static final Type<VaultToggleC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "vault_toggle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VaultToggleC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // writeUtf and readUtf apply their default maximum length, so a longer id
                        // fails on encode or on decode.
                        buf.writeUtf(msg.powerId);
                        buf.writeBoolean(msg.hidden);
                    },
                    buf -> new VaultToggleC2S(buf.readUtf(), buf.readBoolean()));

    @Override
    public Type<VaultToggleC2S> type() {
        return TYPE;
    }

    public static void handle(VaultToggleC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // hidden is passed straight through as the desired state, not as a toggle.
                // Resending the same packet therefore asks for the same result again.
                AllForOne.setPowerShelved(player, msg.powerId(), msg.hidden());
            }
        });
    }
}
