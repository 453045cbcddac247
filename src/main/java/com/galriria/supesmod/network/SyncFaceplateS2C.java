package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientFaceplate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: whether an entity's faceplate is open, applied to
 * {@link ClientFaceplate}.
 */
public record SyncFaceplateS2C(int entityId, boolean open) implements CustomPacketPayload {

    /**
     * Both ends resolve this payload by the id galriria:sync_faceplate, so renaming it breaks
     * compatibility with peers that still use the old id.
     */
    public static final Type<SyncFaceplateS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_faceplate"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncFaceplateS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The decoder reads the same two fields in this order: a VarInt id, then a
                        // one-byte boolean.
                        buf.writeVarInt(msg.entityId);
                        buf.writeBoolean(msg.open);
                    },
                    buf -> new SyncFaceplateS2C(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<SyncFaceplateS2C> type() {
        return TYPE;
    }

    public static void handle(SyncFaceplateS2C msg, IPayloadContext context) {
        // On a dedicated server this returns before anything is queued, so ClientFaceplate is only
        // reached under the client dist.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientFaceplate.set(msg.entityId(), msg.open()));
    }
}
