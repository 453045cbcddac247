/*
 * Syncs a player's spectrum attachment from server to client: one fill float per LanternColor
 * ordinal, a bonded flag and a list of tied ids. of reads the SPECTRUM attachment from the player.
 * The codec writes exactly one float per LanternColor constant, then the flag and a
 * length-prefixed string list. The handler stores the result with ClientSpectrum.set on the game
 * thread, and only on a physical client.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSpectrum;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.Spectrum;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client : the player's spectrum fills, indexed by ordinal
 * ({@link LanternColor} order), plus the bond and its tied pair.
 */
public record SyncSpectrumS2C(float[] fill, boolean bonded,
		List<String> tied) implements CustomPacketPayload {

	public static final Type<SyncSpectrumS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_spectrum"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SyncSpectrumS2C> STREAM_CODEC =
			StreamCodec.of((buf, msg) -> {
				// The float count comes from LanternColor.values() on both ends. Short arrays are
				// padded with 0 and extra entries are dropped. Both sides must see the same
				// constants in the same order, or every later field is misread.
				for (int i = 0; i < LanternColor.values().length; i++) {
					buf.writeFloat(i < msg.fill.length ? msg.fill[i] : 0f);
				}
				buf.writeBoolean(msg.bonded);
				buf.writeVarInt(msg.tied.size());
				for (String id : msg.tied) {
					buf.writeUtf(id);
				}
			}, buf -> {
				// The array is sized from the enum, not from anything on the wire, which is why
				// the writer pads to that length.
				float[] fill = new float[LanternColor.values().length];
				for (int i = 0; i < fill.length; i++) {
					fill[i] = buf.readFloat();
				}
				boolean bonded = buf.readBoolean();
				int count = buf.readVarInt();
				// The tied list is presized from the varint count written just before the strings.
				List<String> tied = new ArrayList<>(count);
				for (int i = 0; i < count; i++) {
					tied.add(buf.readUtf());
				}
				return new SyncSpectrumS2C(fill, bonded, tied);
			});

	/**
	 * Builds the message from the player's current SPECTRUM attachment, using its fill array, bond
	 * flag and tied pair.
	 */
	public static SyncSpectrumS2C of(ServerPlayer player) {
		Spectrum spectrum = player.getData(GalririaAttachments.SPECTRUM.get());
		return new SyncSpectrumS2C(spectrum.all(), spectrum.bonded(), spectrum.tiedPair());
	}

	@Override
	public Type<SyncSpectrumS2C> type() {
		return TYPE;
	}

	public static void handle(SyncSpectrumS2C msg, IPayloadContext context) {
		// Returns early off the physical client, so ClientSpectrum is never touched on a dedicated
		// server.
		if (FMLEnvironment.dist != Dist.CLIENT) {
			return;
		}
		context.enqueueWork(() -> ClientSpectrum.set(msg.fill(), msg.bonded(), msg.tied()));
	}
}
