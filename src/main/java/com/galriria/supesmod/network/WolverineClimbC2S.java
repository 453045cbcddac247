/*
 * Reports that the player started or stopped clinging to a wall, and the server turns this into an
 * ActionFx action for the sender. A true flag sends WOL_CLIMB with the value 10 and resets the
 * player's fall distance, while false stops that action.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.ActionFx;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Le joueur colle/décolle du mur (serveur → ActionFx, action 124). */
public record WolverineClimbC2S(boolean climbing) implements CustomPacketPayload {

    public static final Type<WolverineClimbC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "wolverine_climb"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WolverineClimbC2S> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, WolverineClimbC2S::climbing,
                    WolverineClimbC2S::new);

    @Override
    public Type<WolverineClimbC2S> type() {
        return TYPE;
    }

    public static void handle(WolverineClimbC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                if (msg.climbing()) {
                    ActionFx.send(player, ActionFx.WOL_CLIMB, 10);
                    // Resetting fallDistance here drops any fall already accumulated. A player who
                    // catches a wall mid-fall takes damage only for the distance fallen after this
                    // packet.
                    player.fallDistance = 0;
                } else {
                    // The false branch only stops the effect and leaves fallDistance untouched.
                    ActionFx.stop(player, ActionFx.WOL_CLIMB);
                }
            }
        });
    }
}
