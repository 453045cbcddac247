/*
 * Sends stolen-ability state from server to client as three lists: ability ids, names and
 * remaining amounts, meant to line up by index. ByteBufCodecs.list encodes each list as a length
 * prefix followed by its elements. The lists are written independently, so the codec itself does
 * not require equal lengths. The handler calls ClientRogue.set with the three lists on the game
 * thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientRogue;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the stolen ability ids, their names (index-aligned) and
 * what is left of each.
 */
public record SyncStolenS2C(List<Integer> abilities, List<String> names,
		List<Integer> left) implements CustomPacketPayload {

	public static final Type<SyncStolenS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_stolen"));

	/**
	 * The composite order, abilities then names then left, defines both the wire order and the
	 * constructor argument order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SyncStolenS2C> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SyncStolenS2C::abilities,
					ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SyncStolenS2C::names,
					ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SyncStolenS2C::left,
					SyncStolenS2C::new);

	@Override
	public Type<SyncStolenS2C> type() {
		return TYPE;
	}

	public static void handle(SyncStolenS2C msg, IPayloadContext context) {
		// The lists go to ClientRogue as decoded, so any mismatch in their lengths reaches the
		// client unchanged.
		context.enqueueWork(() -> ClientRogue.set(msg.abilities(), msg.names(), msg.left()));
	}
}
