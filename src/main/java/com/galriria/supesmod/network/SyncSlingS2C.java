/*
 * Syncs a player's sling from server to client: whether it is drawn and, when drawn, the two
 * string anchor points, colour, slime flag and charge. The writer emits the body only after a true
 * drawn flag. The reader mirrors that, and on false it builds a record with Vec3.ZERO anchors,
 * colour 0, not slimy and zero charge, so those fields carry no data while undrawn. On a physical
 * client the handler passes everything to ClientSling.set on the game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSling;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client : where a player's two strings are anchored, with colour,
 * sliminess and charge; only the drawn flag is sent while not drawn.
 */
public record SyncSlingS2C(int entityId, boolean drawn, Vec3 left, Vec3 right,
		int colour, boolean slimy, float charge) implements CustomPacketPayload {

	public static final Type<SyncSlingS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_sling"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SyncSlingS2C> STREAM_CODEC =
			StreamCodec.of((buf, msg) -> {
				buf.writeVarInt(msg.entityId);
				buf.writeBoolean(msg.drawn);
				// The anchors are read only inside this branch, so an undrawn message never
				// dereferences left or right.
				if (msg.drawn) {
					buf.writeDouble(msg.left.x);
					buf.writeDouble(msg.left.y);
					buf.writeDouble(msg.left.z);
					buf.writeDouble(msg.right.x);
					buf.writeDouble(msg.right.y);
					buf.writeDouble(msg.right.z);
					// Colour is written as a fixed four-byte int, and the reader's readInt must
					// stay in step with it.
					buf.writeInt(msg.colour);
					buf.writeBoolean(msg.slimy);
					buf.writeFloat(msg.charge);
				}
			}, buf -> {
				int id = buf.readVarInt();
				if (!buf.readBoolean()) {
					return new SyncSlingS2C(id, false, Vec3.ZERO, Vec3.ZERO, 0, false, 0f);
				}
				// Java evaluates constructor arguments left to right, so the three reads fill x, y
				// and z in the order they were written.
				Vec3 l = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
				Vec3 r = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
				// Argument order here must match the writer: colour, then slimy, then charge.
				return new SyncSlingS2C(id, true, l, r, buf.readInt(), buf.readBoolean(),
						buf.readFloat());
			});

	@Override
	public Type<SyncSlingS2C> type() {
		return TYPE;
	}

	public static void handle(SyncSlingS2C msg, IPayloadContext context) {
		// Returns early off the physical client, so ClientSling is only touched client-side.
		if (FMLEnvironment.dist != Dist.CLIENT) {
			return;
		}
		context.enqueueWork(() -> ClientSling.set(msg.entityId(), msg.drawn(), msg.left(),
				msg.right(), msg.colour(), msg.slimy(), msg.charge()));
	}
}
