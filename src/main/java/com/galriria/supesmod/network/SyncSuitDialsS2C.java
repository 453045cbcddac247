/*
 * Sends a player's suit dial settings from server to client as one varint per SuitDial constant,
 * indexed by ordinal. The writer pads short arrays with zero and drops extra entries, so the
 * client always gets exactly SuitDial.values().length values. For example, if SuitDial had 4
 * constants, a 2-entry array [a, b] would arrive as [a, b, 0, 0]. The handler stores it with
 * ClientSuitDials.set on the game thread, and only on a physical client.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSuitDials;
import com.galriria.supesmod.power.SuitDial;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client : the player's {@link SuitDial} settings (ordinal-indexed).
 */
public record SyncSuitDialsS2C(int[] dials) implements CustomPacketPayload {

	public static final Type<SyncSuitDialsS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_suit_dials"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SyncSuitDialsS2C> STREAM_CODEC =
			StreamCodec.of((buf, msg) -> {
				// Both ends size the loop from SuitDial.values(), so the enum must have the same
				// constants in the same order on server and client.
				for (int i = 0; i < SuitDial.values().length; i++) {
					buf.writeVarInt(i < msg.dials.length ? msg.dials[i] : 0);
				}
			}, buf -> {
				// The array length comes from the enum, because no count is written on the wire.
				int[] dials = new int[SuitDial.values().length];
				for (int i = 0; i < dials.length; i++) {
					dials[i] = buf.readVarInt();
				}
				return new SyncSuitDialsS2C(dials);
			});

	@Override
	public Type<SyncSuitDialsS2C> type() {
		return TYPE;
	}

	public static void handle(SyncSuitDialsS2C msg, IPayloadContext context) {
		// Returns early off the physical client, so ClientSuitDials is never touched on a
		// dedicated server.
		if (FMLEnvironment.dist != Dist.CLIENT) {
			return;
		}
		context.enqueueWork(() -> ClientSuitDials.set(msg.dials()));
	}
}
