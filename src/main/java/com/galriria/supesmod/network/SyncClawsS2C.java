/*
 * Carries an entity's two claw flags, out and single, to the client, where ClientClaws.set applies
 * them keyed by entity id. The codec writes the id as a VarInt followed by one byte per flag, and
 * decoding reads id, out, single in that order, so swapping the two boolean writes on one side
 * only would silently swap the flags.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientClaws;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An entity's claw state (out, single) for the client. */
public record SyncClawsS2C(int entityId, boolean out, boolean single) implements CustomPacketPayload {

    public static final Type<SyncClawsS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_claws"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncClawsS2C> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> { buf.writeVarInt(m.entityId); buf.writeBoolean(m.out); buf.writeBoolean(m.single); },
            buf -> new SyncClawsS2C(buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));

    @Override
    public Type<SyncClawsS2C> type() { return TYPE; }

    public static void handle(SyncClawsS2C msg, IPayloadContext ctx) {
        // Off a client distribution the packet is ignored.
        if (!FMLEnvironment.dist.isClient()) return;
        ctx.enqueueWork(() -> ClientClaws.set(msg.entityId(), msg.out(), msg.single()));
    }
}
