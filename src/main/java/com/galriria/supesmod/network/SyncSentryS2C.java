/*
 * Sends the latest sentry darkness and state from server to client as a float followed by a
 * varint. No entity id is included, so ClientSentry.set overwrites a single client-wide value on
 * the game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSentry;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: latest sentry darkness and state. */
public record SyncSentryS2C(float darkness, int state) implements CustomPacketPayload {

	public static final Type<SyncSentryS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_sentry"));

	/**
	 * The composite writes darkness before state, and it decodes them into the constructor in that
	 * same order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SyncSentryS2C> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.FLOAT, SyncSentryS2C::darkness,
					ByteBufCodecs.VAR_INT, SyncSentryS2C::state,
					SyncSentryS2C::new);

	@Override
	public Type<SyncSentryS2C> type() {
		return TYPE;
	}

	public static void handle(SyncSentryS2C msg, IPayloadContext context) {
		// Unlike the payloads that check FMLEnvironment.dist, this handler queues its work without
		// a distribution check.
		context.enqueueWork(() -> ClientSentry.set(msg.darkness(), msg.state()));
	}
}
