/*
 * Carries one player's whole power state from server to client in a single fixed-order payload.
 * The fields are: the ids, a toggle bit mask, per-slot cooldowns and percents, a run of float
 * energy pools, injury and solar counters, the owned variant list and a suppressed flag. The
 * writer and reader walk the fields in exactly the same order, so adding, removing or moving a
 * field means changing both lambdas and the record constructor together. The handler passes every
 * decoded field to ClientPowerState.set on the game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPowerState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the player's power state — variant, toggles, ability
 * cooldowns per slot, owned variants, and the per-power energy pools.
 */
public record SyncPowerS2C(String powerId, String variant, int togglesMask, int[] cooldowns,
		int ownedCount, float lanternEnergy, float lanternEnergyLeft,
		float solarCharge, float kineticCharge, float stockpile, float faJin, float blink,
		float absorbed, float sweat, float heat, float balance, float tolerance,
		int[] percents, int brokenArm, int brokenLeg, int solarState, boolean tainted,
		java.util.List<String> ownedIds, boolean suppressed) implements CustomPacketPayload {

	public static final Type<SyncPowerS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_power"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SyncPowerS2C> STREAM_CODEC =
			StreamCodec.of((buf, msg) -> {
				buf.writeUtf(msg.powerId);
				buf.writeUtf(msg.variant);
				buf.writeVarInt(msg.togglesMask);
				// Sends exactly 5 varints whatever the array length, which matches the reader's
				// fixed 5-slot array. For example, a 3-entry array is sent as its 3 values plus
				// two zeros, and a 7-entry array loses its last two.
				for (int i = 0; i < 5; i++) { // pad to all 5 slots
					buf.writeVarInt(i < msg.cooldowns.length ? msg.cooldowns[i] : 0);
				}
				// ownedCount is sent as its own number, separate from the ownedIds list length
				// that is written further down.
				buf.writeVarInt(msg.ownedCount);
				buf.writeFloat(msg.lanternEnergy);
				buf.writeFloat(msg.lanternEnergyLeft);
				buf.writeFloat(msg.solarCharge);
				buf.writeFloat(msg.kineticCharge);
				buf.writeFloat(msg.stockpile);
				buf.writeFloat(msg.faJin);
				buf.writeFloat(msg.blink);
				buf.writeFloat(msg.absorbed);
				buf.writeFloat(msg.sweat);
				buf.writeFloat(msg.heat);
				buf.writeFloat(msg.balance);
				buf.writeFloat(msg.tolerance);
				// Uses the same pad-or-cut to 5 slots as the cooldowns, so the client always
				// receives 5 percents.
				for (int i = 0; i < 5; i++) {
					buf.writeVarInt(i < msg.percents.length ? msg.percents[i] : 0);
				}
				buf.writeVarInt(msg.brokenArm);
				buf.writeVarInt(msg.brokenLeg);
				buf.writeVarInt(msg.solarState);
				buf.writeBoolean(msg.tainted);
				// The length prefix lets the reader presize the list and know how many strings
				// follow.
				buf.writeVarInt(msg.ownedIds.size());
				for (String owned : msg.ownedIds) {
					buf.writeUtf(owned);
				}
				buf.writeBoolean(msg.suppressed);
			}, buf -> {
				String id = buf.readUtf();
				String variant = buf.readUtf();
				int mask = buf.readVarInt();
				// This is always a 5-entry array, whatever length the sender's cooldowns array
				// had.
				int[] cd = new int[5];
				for (int i = 0; i < cd.length; i++) {
					cd[i] = buf.readVarInt();
				}
				int ownedCount = buf.readVarInt();
				float energy = buf.readFloat();
				float energyLeft = buf.readFloat();
				float solar = buf.readFloat();
				float kinetic = buf.readFloat();
				float stockpile = buf.readFloat();
				float faJin = buf.readFloat();
				float blink = buf.readFloat();
				float absorbed = buf.readFloat();
				float sweat = buf.readFloat();
				float heat = buf.readFloat();
				float balance = buf.readFloat();
				float tolerance = buf.readFloat();
				int[] percents = new int[5];
				for (int i = 0; i < percents.length; i++) {
					percents[i] = buf.readVarInt();
				}
				int brokenArm = buf.readVarInt();
				int brokenLeg = buf.readVarInt();
				int solarState = buf.readVarInt();
				boolean tainted = buf.readBoolean();
				int ownedN = buf.readVarInt();
				// The list is sized by the count written just before the strings, not by
				// ownedCount.
				java.util.List<String> ownedIds = new java.util.ArrayList<>(ownedN);
				for (int i = 0; i < ownedN; i++) {
					ownedIds.add(buf.readUtf());
				}
				boolean suppressed = buf.readBoolean();
				return new SyncPowerS2C(id, variant, mask, cd, ownedCount, energy, energyLeft, solar,
						kinetic, stockpile, faJin, blink, absorbed, sweat, heat, balance, tolerance, percents,
						brokenArm, brokenLeg, solarState, tainted, ownedIds, suppressed);
			});

	@Override
	public Type<SyncPowerS2C> type() {
		return TYPE;
	}

	public static void handle(SyncPowerS2C msg, IPayloadContext context) {
		// The decoded arrays and list are handed to ClientPowerState.set as they are.
		context.enqueueWork(() -> ClientPowerState.set(msg.powerId, msg.variant, msg.togglesMask,
				msg.cooldowns, msg.ownedCount, msg.lanternEnergy, msg.lanternEnergyLeft,
				msg.solarCharge, msg.kineticCharge, msg.stockpile, msg.faJin, msg.blink,
				msg.absorbed, msg.sweat, msg.heat, msg.balance, msg.tolerance,
				msg.percents, msg.brokenArm, msg.brokenLeg, msg.solarState, msg.tainted,
				msg.ownedIds, msg.suppressed));
	}
}
