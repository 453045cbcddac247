/*
 * Carries an entity id and a list of item stacks to the client, where ClientArsenal.set stores
 * them keyed by that id. The hand-written codec writes the id, the list size and then each stack
 * in list order, and the decoder reads them back in exactly that order, so the two lambdas must
 * change together. Handling happens only on a client distribution and is deferred to the main
 * thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientArsenal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An entity's sword stacks, sent to the client. */
public record SyncArsenalS2C(int entityId, List<ItemStack> swords) implements CustomPacketPayload {

    public static final Type<SyncArsenalS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_arsenal"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncArsenalS2C> STREAM_CODEC = StreamCodec.of(
            (RegistryFriendlyByteBuf buf, SyncArsenalS2C msg) -> {
                buf.writeVarInt(msg.entityId);
                buf.writeVarInt(msg.swords.size());
                // OPTIONAL_STREAM_CODEC accepts empty stacks, so empty entries in the list survive
                // the round trip and keep their positions.
                for (ItemStack s : msg.swords) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
            },
            buf -> {
                int id = buf.readVarInt();
                int n = buf.readVarInt();
                List<ItemStack> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                return new SyncArsenalS2C(id, out);
            });

    @Override
    public Type<SyncArsenalS2C> type() { return TYPE; }

    public static void handle(SyncArsenalS2C msg, IPayloadContext ctx) {
        if (!FMLEnvironment.dist.isClient()) return;
        ctx.enqueueWork(() -> ClientArsenal.set(msg.entityId(), msg.swords()));
    }
}
