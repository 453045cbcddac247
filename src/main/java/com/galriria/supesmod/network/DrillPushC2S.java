/*
 * Relays a single pushing flag from a client to the server, which applies it to the sending player
 * through LanternDrill.setPushing. The flag travels as one boolean byte, and the handler acts only
 * once the work has been moved from the network thread to the server thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.LanternDrill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sets whether the sender's lantern drill is pushing. */
public record DrillPushC2S(boolean pushing) implements CustomPacketPayload {

    public static final Type<DrillPushC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "drill_push"));

    /**
     * composite binds the one BOOL field to the record's accessor and canonical constructor, so
     * the wire form is exactly one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DrillPushC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, DrillPushC2S::pushing,
                    DrillPushC2S::new);

    @Override
    public Type<DrillPushC2S> type() {
        return TYPE;
    }

    public static void handle(DrillPushC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // A sender that is not a ServerPlayer is ignored, and the packet then has no effect.
            if (player instanceof ServerPlayer sp) {
                LanternDrill.setPushing(sp, msg.pushing());
            }
        });
    }
}
