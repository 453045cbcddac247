/*
 * Forwards the lantern key's pressed or released state from the client to the server. There
 * LanternGrip.use receives it for the sending player on the server thread. The state travels as
 * one boolean byte.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.LanternGrip;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Forwards the lantern key state (pressed or not) to the server. */
public record LanternUseC2S(boolean down) implements CustomPacketPayload {

    public static final Type<LanternUseC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "lantern_use"));

    /**
     * composite binds the one field to the record's accessor and constructor, so encoding and
     * decoding stay matched.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LanternUseC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, LanternUseC2S::down, LanternUseC2S::new);

    @Override
    public Type<LanternUseC2S> type() {
        return TYPE;
    }

    public static void handle(LanternUseC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer sp) {
                // Both true and false are passed on, so LanternGrip.use sees presses and releases
                // alike.
                LanternGrip.use(sp, msg.down());
            }
        });
    }
}
