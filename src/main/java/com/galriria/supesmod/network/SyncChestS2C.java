/*
 * Carries an entity's charge and firing values to the client, where ClientChestCharge.set records
 * them keyed by entity id. The encoder writes the id as a VarInt and the two floats in field
 * order, and the decoder reads them back in that same order. handle acts only on a client
 * distribution and defers the update to the main thread through enqueueWork.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientChestCharge;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An entity's chest charge and firing state for the client. */
public record SyncChestS2C(int entityId, float charge, float firing) implements CustomPacketPayload {

    public static final Type<SyncChestS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "sync_chest"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncChestS2C> STREAM_CODEC = StreamCodec.of(
            (b, m) -> { b.writeVarInt(m.entityId); b.writeFloat(m.charge); b.writeFloat(m.firing); },
            b -> new SyncChestS2C(b.readVarInt(), b.readFloat(), b.readFloat()));

    @Override
    public Type<SyncChestS2C> type() { return TYPE; }

    public static void handle(SyncChestS2C msg, IPayloadContext ctx) {
        if (!FMLEnvironment.dist.isClient()) return;
        ctx.enqueueWork(() -> ClientChestCharge.set(msg.entityId(), msg.charge(), msg.firing()));
    }
}
