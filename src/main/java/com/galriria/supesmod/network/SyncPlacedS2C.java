/*
 * Carries one player's placed constructs from server to client as four parallel lists, with one
 * placement per index. The server builds the message with of, which walks PlacedConstructs.of in
 * its returned order. The codec writes a count, then each placement's id, position, hand flag and
 * turn together, and the reader rebuilds the four lists in that same order. On a physical client
 * the handler queues ClientPlaced.set on the game thread, keyed by the player's entity id.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPlaced;
import com.galriria.supesmod.power.PlacedConstructs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client : a player's placed constructs ({@link PlacedConstructs}),
 * id, anchor, hand and turn per placement, into {@link com.galriria.supesmod.client.ClientPlaced}.
 * Ordered as {@link PlacedConstructs#of(ServerPlayer)} returns them.
 */
public record SyncPlacedS2C(int entityId, List<String> ids, List<BlockPos> at,
		List<Boolean> hands, List<Integer> turns) implements CustomPacketPayload {

	public static final Type<SyncPlacedS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "placed_constructs"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SyncPlacedS2C> STREAM_CODEC =
			StreamCodec.of((buf, msg) -> {
				buf.writeVarInt(msg.entityId);
				buf.writeVarInt(msg.ids.size());
				// The loop is bounded by ids.size(), so at, hands and turns must be at least as
				// long as ids. Entries are interleaved per placement on the wire, not written list
				// by list.
				for (int i = 0; i < msg.ids.size(); i++) {
					buf.writeUtf(msg.ids.get(i));
					buf.writeBlockPos(msg.at.get(i));
					buf.writeBoolean(msg.hands.get(i));
					buf.writeVarInt(msg.turns.get(i));
				}
			}, buf -> {
				int id = buf.readVarInt();
				// The count read here presizes all four lists and bounds the loop that follows.
				int count = buf.readVarInt();
				List<String> ids = new ArrayList<>(count);
				List<BlockPos> at = new ArrayList<>(count);
				List<Boolean> hands = new ArrayList<>(count);
				List<Integer> turns = new ArrayList<>(count);
				for (int i = 0; i < count; i++) {
					ids.add(buf.readUtf());
					at.add(buf.readBlockPos());
					hands.add(buf.readBoolean());
					turns.add(buf.readVarInt());
				}
				return new SyncPlacedS2C(id, ids, at, hands, turns);
			});

	/**
	 * Copies each Standing's four fields into the matching lists, so index i of every list
	 * describes the same placement.
	 */
	public static SyncPlacedS2C of(ServerPlayer player) {
		List<String> ids = new ArrayList<>();
		List<BlockPos> at = new ArrayList<>();
		List<Boolean> hands = new ArrayList<>();
		List<Integer> turns = new ArrayList<>();
		for (PlacedConstructs.Standing one : PlacedConstructs.of(player)) {
			ids.add(one.id());
			at.add(one.at());
			hands.add(one.mainHand());
			turns.add(one.turn());
		}
		return new SyncPlacedS2C(player.getId(), ids, at, hands, turns);
	}

	@Override
	public Type<SyncPlacedS2C> type() {
		return TYPE;
	}

	public static void handle(SyncPlacedS2C msg, IPayloadContext context) {
		// Returns early when not on the physical client, so ClientPlaced is never touched on a
		// dedicated server.
		if (FMLEnvironment.dist != Dist.CLIENT) {
			return;
		}
		// enqueueWork runs the store on the game thread rather than inside the packet handler
		// itself.
		context.enqueueWork(() -> ClientPlaced.set(msg.entityId(), msg.ids(), msg.at(),
				msg.hands(), msg.turns()));
	}
}
