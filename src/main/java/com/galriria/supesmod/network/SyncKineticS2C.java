/*
 * Sends one entity's Kinetic charge from server to client. The composite codec writes the entity
 * id as a VarInt followed by the charge as a four-byte float, and handle stores the pair through
 * ClientKinetic.set on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientKinetic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: an entity's current Kinetic charge, applied to
 * {@link ClientKinetic}.
 */
public record SyncKineticS2C(int entityId, float charge) implements CustomPacketPayload {

    public static final Type<SyncKineticS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_kinetic"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncKineticS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SyncKineticS2C::entityId,
                    ByteBufCodecs.FLOAT, SyncKineticS2C::charge,
                    SyncKineticS2C::new);

    /**
     * type() declares the wildcard return type Type<? extends CustomPacketPayload>, yet it always
     * returns TYPE.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SyncKineticS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientKinetic.set(msg.entityId(), msg.charge()));
    }
}
