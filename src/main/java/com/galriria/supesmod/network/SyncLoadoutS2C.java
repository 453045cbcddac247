/*
 * Sends a player's whole construct loadout from server to client. of reads the loadout from the
 * player's CONSTRUCTS attachment on the server, and the codec serialises it through
 * ConstructLoadout.CODEC. handle then stores the decoded value in ClientLoadout on the main
 * thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientLoadout;
import com.galriria.supesmod.power.ConstructLoadout;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the player's full {@link ConstructLoadout}, applied to
 * {@link ClientLoadout}.
 */
public record SyncLoadoutS2C(ConstructLoadout loadout) implements CustomPacketPayload {

    public static final Type<SyncLoadoutS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_loadout"));

    /**
     * fromCodecWithRegistries encodes the loadout through its Codec using the buffer's registry
     * access. That is why this codec needs a RegistryFriendlyByteBuf rather than a plain buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncLoadoutS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.fromCodecWithRegistries(ConstructLoadout.CODEC),
                    SyncLoadoutS2C::loadout,
                    SyncLoadoutS2C::new);

    /** Snapshot the player's current loadout for the wire. */
    public static SyncLoadoutS2C of(ServerPlayer player) {
        // This method needs a ServerPlayer and reads that player's attachment, so it is called on
        // the server side when building the message.
        return new SyncLoadoutS2C(player.getData(GalririaAttachments.CONSTRUCTS.get()));
    }

    @Override
    public Type<SyncLoadoutS2C> type() {
        return TYPE;
    }

    /** Does nothing outside the client dist. */
    public static void handle(SyncLoadoutS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientLoadout.set(msg.loadout()));
    }
}
