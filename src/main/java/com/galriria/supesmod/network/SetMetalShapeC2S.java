/*
 * Asks the server to shape metal into an item named by the sent string, through Magnetism.shape.
 * The item id is sent as UTF-8 text. It is acted on only for a player whose current power is
 * MAGNETO, and that check happens on the main game thread when the queued task runs.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Magnetism;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client->server: shape metal into the chosen item; Magneto only. */
public record SetMetalShapeC2S(String itemId) implements CustomPacketPayload {
    public static final Type<SetMetalShapeC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "set_metal_shape"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMetalShapeC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SetMetalShapeC2S::itemId, SetMetalShapeC2S::new);

    @Override public Type<SetMetalShapeC2S> type() { return TYPE; }

    public static void handle(SetMetalShapeC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // PowerManager.get yields an Optional, and orElse(null) turns a player with no power
            // into null. Null never equals Power.MAGNETO, so such players are ignored without an
            // exception, as are players with any other power.
            if (context.player() instanceof ServerPlayer player
                    && PowerManager.get(player).orElse(null) == Power.MAGNETO) {
                Magnetism.shape(player, msg.itemId());
            }
        });
    }
}
