/*
 * Empty client-to-server request that, once run on the server's main thread, opens the
 * socket-management menu for the gauntlet the sending player wears, passing along the stones read
 * from that glove.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.item.InfinityGauntletItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client asks to open its worn Infinity Gauntlet's socket-management screen.
 */
public record OpenSocketsC2S() implements CustomPacketPayload {

    public static final Type<OpenSocketsC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_sockets"));

    /**
     * Carries no data: the unit codec writes no bytes and decodes to one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSocketsC2S> STREAM_CODEC =
            StreamCodec.unit(new OpenSocketsC2S());

    @Override
    public Type<OpenSocketsC2S> type() {
        return TYPE;
    }

    public static void handle(OpenSocketsC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server player can get the menu; any other sender is ignored.
            if (!(context.player() instanceof ServerPlayer player)) return;
            ItemStack glove = InfinityGauntletItem.worn(player);
            // An empty stack here means no glove is worn, so no menu is opened.
            if (glove.isEmpty()) return;
            GalririaNetwork.openSocketMenu(player, InfinityGauntletItem.stones(glove));
        });
    }
}
