/*
 * Carries no data. Its arrival asks the server to call HammerThrow.recall for the sender, but only
 * when the sender's main hand is empty at the time the work runs.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.HammerThrow;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Recalls the sender's thrown hammer; only acts when the main hand is empty. */
public record HammerRecallC2S() implements CustomPacketPayload {

    /**
     * This one shared instance is what the unit codec decodes every packet into. A record with no
     * fields needs no other instances.
     */
    public static final HammerRecallC2S INSTANCE = new HammerRecallC2S();

    public static final Type<HammerRecallC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "hammer_recall"));

    /**
     * The unit codec encodes the payload as zero bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HammerRecallC2S> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<HammerRecallC2S> type() {
        return TYPE;
    }

    public static void handle(HammerRecallC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // The empty-hand check runs on the server thread when the work executes. If the hand
            // holds an item by then, nothing happens.
            if (player instanceof ServerPlayer sp && sp.getMainHandItem().isEmpty()) {
                HammerThrow.recall(sp);
            }
        });
    }
}
