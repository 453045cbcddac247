/*
 * An empty request that makes the server call IronMan.toggleFaceplate for the sending player on
 * the main thread. Nothing is encoded, and the unit codec yields one fixed instance on every
 * decode.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.IronMan;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Le joueur bascule la visière de son casque Iron Man (répercutée côté serveur). */
public record ToggleFaceplateC2S() implements CustomPacketPayload {

    public static final Type<ToggleFaceplateC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "toggle_faceplate"));

    /**
     * No named constant is kept here; the single unit value is created once, when the class
     * initialises, and reused for each decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleFaceplateC2S> STREAM_CODEC =
            StreamCodec.unit(new ToggleFaceplateC2S());

    @Override
    public Type<ToggleFaceplateC2S> type() {
        return TYPE;
    }

    public static void handle(ToggleFaceplateC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The packet carries no target state, only the fact that a toggle was asked for,
                // so the server-side method decides the resulting state.
                IronMan.toggleFaceplate(player);
            }
        });
    }
}
