/*
 * Sends one entity's rage value from server to client. It is encoded as a varint entity id
 * followed by a float, and on receipt it is stored with ClientRage.set on the game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientRage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: an entity's rage. */
public record SyncRageS2C(int entityId, float rage) implements CustomPacketPayload {

	public static final Type<SyncRageS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_rage"));

	/**
	 * The pair order in the composite fixes the wire order, entity id then rage, and the
	 * constructor receives the values in that same order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SyncRageS2C> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT, SyncRageS2C::entityId,
					ByteBufCodecs.FLOAT, SyncRageS2C::rage,
					SyncRageS2C::new);

	@Override
	public Type<SyncRageS2C> type() {
		return TYPE;
	}

	public static void handle(SyncRageS2C msg, IPayloadContext context) {
		// The entity id lets the client store rage for entities other than its own player.
		context.enqueueWork(() -> ClientRage.set(msg.entityId(), msg.rage()));
	}
}
