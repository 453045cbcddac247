/*
 * Sends a player's speed level and colour, keyed by entity id, from server to client. The encoding
 * is two varints followed by a fixed four-byte int. The reader relies on left-to-right argument
 * evaluation to take them back in the same order. On a physical client, ClientSpeed.set receives
 * them on the game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSpeed;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client : a player's speed level and colour, into {@link com.galriria.supesmod.client.ClientSpeed}. */
public record SyncSpeedS2C(int entityId, int level,
		int colour) implements CustomPacketPayload {

	public static final Type<SyncSpeedS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_speed"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SyncSpeedS2C> STREAM_CODEC =
			StreamCodec.of((buf, msg) -> {
				buf.writeVarInt(msg.entityId);
				buf.writeVarInt(msg.level);
				// Colour is written with writeInt, not as a varint, and is read back with readInt
				// to match.
				buf.writeInt(msg.colour);
			}, buf -> new SyncSpeedS2C(buf.readVarInt(), buf.readVarInt(), buf.readInt()));

	@Override
	public Type<SyncSpeedS2C> type() {
		return TYPE;
	}

	public static void handle(SyncSpeedS2C msg, IPayloadContext context) {
		// Returns early off the physical client, so ClientSpeed is only updated client-side.
		if (FMLEnvironment.dist != Dist.CLIENT) {
			return;
		}
		context.enqueueWork(() -> ClientSpeed.set(msg.entityId(), msg.level(), msg.colour()));
	}
}
