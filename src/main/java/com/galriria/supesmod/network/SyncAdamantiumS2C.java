/*
 * Carries one boolean to the client and, on a client distribution, hands it to
 * ClientWolverine.setAdamantium on the main thread. The composite codec writes the single field as
 * one byte and rebuilds the record through its constructor, and handle defers the update through
 * enqueueWork so it runs off the network thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientWolverine;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncAdamantiumS2C(boolean metal) implements CustomPacketPayload {
    public static final Type<SyncAdamantiumS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_adamantium"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncAdamantiumS2C> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SyncAdamantiumS2C::metal, SyncAdamantiumS2C::new);

    @Override
    public Type<SyncAdamantiumS2C> type() { return TYPE; }

    public static void handle(SyncAdamantiumS2C msg, IPayloadContext ctx) {
        // On a non-client distribution the handler returns and the value is discarded.
        if (!FMLEnvironment.dist.isClient()) return;
        ctx.enqueueWork(() -> ClientWolverine.setAdamantium(msg.metal()));
    }
}
