package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * ROGUE: while Absorb is held, grab a living target and hold it in place while its power
 * (if any) streams into Rogue's palm. A full charge takes the power permanently; releasing
 * early copies it for a time that scales with how long Rogue held on. Catches with no
 * power to take are drained for health instead.
 */
public final class Rogue {

	public static final int SLOT_ABSORB = 4;
	/**
	 * Channel type owned by this class. 0 means no channel: cancel resets to 0, and tryStart only
	 * starts from 0.
	 */
	public static final int CHANNEL = 3;

	/** Ticks of holding that take the real catch (then it grants permanently). */
	private static final int FULL_TICKS = 100;
	/** Borrow duration at a FULL hold — shorter holds fade proportionally sooner. */
	private static final int MAX_BORROW_TICKS = 12000;
	/**
	 * Squared distance, compared against distanceToSqr, so the grab breaks beyond 6 blocks.
	 */
	private static final double REACH_SQ = 36.0;
	private static final float DRAIN = 2f;
	/**
	 * Paced by the player's own tickCount, not channel progress. A full 100-tick hold drains about
	 * 10 times, so 20 damage dealt and 20 healed.
	 */
	private static final int DRAIN_EVERY = 10;

	private Rogue() {}

	private static final org.joml.Vector3f GREEN = new org.joml.Vector3f(0.35f, 0.85f, 0.45f);

	private static boolean holding(PowerData data) {
		return data.getPower().orElse(null) == Power.ROGUE && data.getToggle(SLOT_ABSORB);
	}

	/** Grab: start the absorb channel on a target while Absorb is held. */
	public static void tryStart(ServerPlayer rogue, LivingEntity target) {
		PowerData data = rogue.getData(GalririaAttachments.POWER);
		// Only one channel at a time: a grab is ignored while any channel type is active, and
		// never targets Rogue or a dead body.
		if (!holding(data) || data.getChannelType() != 0 || target == rogue || !target.isAlive()) return;
		// Players offer their grant, mobs their MobPowers grant. An untouchable or already
		// owned power leaves the catch without one, so it is only drained for health.
		String absorbId = "";
		// A player's power counts only when it is not untouchable and Rogue does not already own
		// it. Otherwise absorbId stays empty and the catch is only drained.
		if (target instanceof ServerPlayer st) {
			String theirs = st.getData(GalririaAttachments.POWER).getPowerId().orElse("");
			if (!theirs.isEmpty()
					&& !RingSlots.untouchable(st, theirs) && !data.hasPowerId(theirs)) absorbId = theirs;
		} else {
			String theirs = MobPowers.of(target).map(Power::id).orElse("");
			if (!theirs.isEmpty() && !data.hasPowerId(theirs)) absorbId = theirs;
		}
		data.setChannelType(CHANNEL);
		data.setChannelTarget(target.getId());
		data.setChannelProgress(0f);
		// An empty power id here marks a health-drain catch for the rest of the channel.
		data.setChannelPowerId(absorbId);
		broadcast(rogue, data);
	}

	public static void tick(ServerPlayer player, PowerData data) {
		if (data.getChannelType() != CHANNEL) {
			if (holding(data)) handParticles(player); // grabber posture: the hand carrying nothing
			return;
		}
		Entity t = player.level().getEntity(data.getChannelTarget());
		if (!(t instanceof LivingEntity target) || !target.isAlive()
				|| player.distanceToSqr(t) > REACH_SQ) { cancel(player, data); return; }
		// Letting go of Absorb before a full charge goes to release, which may grant a timed copy.
		if (!holding(data)) { release(player, data, target); return; }

		hold(player);
		hold(target);
		player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
		stream(player, target);
		// Each held tick adds 0.01, so progress reaches 1 after FULL_TICKS = 100 ticks.
		data.setChannelProgress(data.getChannelProgress() + 1f / FULL_TICKS);

		if (data.getChannelPowerId().isEmpty() && player.tickCount % DRAIN_EVERY == 0) {
			target.hurt(player.damageSources().playerAttack(player), DRAIN);
			player.heal(DRAIN);
		}
		broadcast(player, data);

		// Runs after broadcast. steal ends in cancel, which broadcasts the reset itself.
		if (data.getChannelProgress() >= 1f) steal(player, data, target);
	}

	/** Permanent assimilation — the catch is consumed: a player LOSES the power, a mob's
	 *  grant is claimed for Rogue. */
	private static void steal(ServerPlayer player, PowerData data, LivingEntity target) {
		String id = data.getChannelPowerId();
		if (!id.isEmpty() && target instanceof ServerPlayer victim && Power.byId(id).isPresent()) {
			PowerData.Owned from = victim.getData(GalririaAttachments.POWER).ownedById(id).orElse(null);
			String variant = from == null ? null : from.variant().orElse(null);
			boolean skin = from != null && from.arachnidSkin();
			boolean host = from != null && from.arachnidHost();
			// The victim loses the power before Rogue gains it, carrying over its variant and
			// arachnid flags.
			PowerManager.removeOwnedPower(victim, id);
			PowerManager.addOwnedPower(player, id, variant, skin, host);
			forget(player); // a completed assimilation replaces any borrow
			player.displayClientMessage(Component.translatable("power.galriria.rogue.stolen",
					Component.translatable(Power.byId(id).get().nameKey())), true);
		} else if (!id.isEmpty() && !(target instanceof ServerPlayer) && MobPowers.take(target).isPresent()) {
			PowerManager.addOwnedPower(player, id, null, false, false);
			forget(player);
			player.displayClientMessage(Component.translatable("power.galriria.rogue.stolen",
					Component.translatable(Power.byId(id).get().nameKey())), true);
		} else if (id.isEmpty()) {
			// No power to take — a full catch assimilates the target's life instead.
			RogueMoves.assimilateLife(player, target);
		}
		// Always ends the channel, even when no branch granted anything.
		cancel(player, data);
	}

	/** Early release = temporary copy. Duration scales with how long Rogue held on. */
	private static void release(ServerPlayer player, PowerData data, LivingEntity target) {
		String id = data.getChannelPowerId();
		// Clamped to 0..1 so an overshoot cannot stretch the borrow past MAX_BORROW_TICKS.
		float held = Math.max(0f, Math.min(1f, data.getChannelProgress()));
		// Holds of about 5 ticks or less (0.05 of a full charge) grant nothing.
		if (!id.isEmpty() && Power.byId(id).isPresent() && held > 0.05f) {
			// Copy from whoever it was taken off (player or mob) — mobs carry no upgrade data.
			PowerData.Owned from = target instanceof ServerPlayer victim
					? victim.getData(GalririaAttachments.POWER).ownedById(id).orElse(null) : null;
			String variant = from == null ? null : from.variant().orElse(null);
			boolean skin = from != null && from.arachnidSkin();
			boolean host = from != null && from.arachnidHost();
			// The previous borrow is dropped before the new one is added and re-keyed.
			forget(player); // re-key any previous borrow
			PowerManager.addOwnedPower(player, id, variant, skin, host);
			// held 0.5 gives 6000 ticks. The message shows 6000 / 1200 = 5 minutes, and never less
			// than 1.
			long until = player.level().getGameTime() + Math.round(held * MAX_BORROW_TICKS);
			player.setData(GalririaAttachments.ROGUE_BORROWED, id);
			player.setData(GalririaAttachments.ROGUE_BORROWED_UNTIL, until);
			player.displayClientMessage(Component.translatable("power.galriria.rogue.copied",
					Component.translatable(Power.byId(id).get().nameKey()),
					Math.max(1, Math.round((held * MAX_BORROW_TICKS) / 1200f))), true);
		}
		cancel(player, data);
	}

	/** Temporarily claim a victim's power for the given number of ticks. */
	static void borrow(ServerPlayer player, ServerPlayer victim, String id, int ticks) {
		// Can't steal what you already have of your own.
		if (player.getData(GalririaAttachments.POWER).hasPowerId(id)
				&& !id.equals(player.getData(GalririaAttachments.ROGUE_BORROWED))) return;
		// Copies the victim's variant and flags when the victim owns the power; otherwise defaults
		// are used.
		PowerData.Owned from = victim.getData(GalririaAttachments.POWER).ownedById(id).orElse(null);
		forget(player); // re-key any borrow already held
		PowerManager.addOwnedPower(player, id, from == null ? null : from.variant().orElse(null),
				from != null && from.arachnidSkin(), from != null && from.arachnidHost());
		player.setData(GalririaAttachments.ROGUE_BORROWED, id);
		// The expiry is an absolute game time, checked each tick by tickBorrowed.
		player.setData(GalririaAttachments.ROGUE_BORROWED_UNTIL, player.level().getGameTime() + ticks);
		player.displayClientMessage(Component.translatable("power.galriria.rogue.theft",
				Component.translatable(Power.byId(id).get().nameKey())), true);
	}

	/** Fade temporary copies when their duration runs out. */
	public static void tickBorrowed(ServerPlayer player) {
		String id = player.getData(GalririaAttachments.ROGUE_BORROWED);
		if (id.isEmpty()) return;
		// Expires on the first tick the game time reaches the stored value.
		if (player.level().getGameTime() < player.getData(GalririaAttachments.ROGUE_BORROWED_UNTIL)) return;
		player.setData(GalririaAttachments.ROGUE_BORROWED, "");
		player.setData(GalririaAttachments.ROGUE_BORROWED_UNTIL, 0L);
		// The borrow record is cleared even if the power is already gone.
		if (player.getData(GalririaAttachments.POWER).hasPowerId(id)) {
			PowerManager.removeOwnedPower(player, id);
			Power.byId(id).ifPresent(p -> player.displayClientMessage(Component.translatable(
					"power.galriria.rogue.faded", Component.translatable(p.nameKey())), true));
		}
	}

	/** Drop any tracked borrow from Rogue's owned set. */
	private static void forget(ServerPlayer player) {
		String id = player.getData(GalririaAttachments.ROGUE_BORROWED);
		if (id.isEmpty()) return;
		player.setData(GalririaAttachments.ROGUE_BORROWED, "");
		player.setData(GalririaAttachments.ROGUE_BORROWED_UNTIL, 0L);
		// Only remove it if it is still owned.
		if (player.getData(GalririaAttachments.POWER).hasPowerId(id)) PowerManager.removeOwnedPower(player, id);
	}

	/** Cancel an absorb channel in progress. */
	public static void clear(ServerPlayer player) {
		PowerData data = player.getData(GalririaAttachments.POWER);
		if (data.getChannelType() == CHANNEL) cancel(player, data);
	}

	private static void cancel(ServerPlayer player, PowerData data) {
		// No-op with no channel, so clear and repeated cancels send nothing.
		if (data.getChannelType() == 0) return;
		data.setChannelType(0);
		data.setChannelTarget(-1);
		data.setChannelProgress(0f);
		data.setChannelPowerId("");
		broadcast(player, data);
	}

	/** Freeze a body: zero its horizontal and upward motion and pin it with heavy slowness
	 *  and jump boost. */
	private static void hold(LivingEntity e) {
		// Downward speed is kept so a held target still falls. hurtMarked makes the server push
		// the new motion to the client.
		e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
		e.hurtMarked = true;
		// These 10-tick effects are reapplied every held tick, so they lapse half a second after
		// the hold ends. They stay hidden: no particles or icon.
		e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 250, false, false, false));
		e.addEffect(new MobEffectInstance(MobEffects.JUMP, 10, 128, false, false, false));
	}

	/** Rogue's reaching hand — the absorb stream meets the aim point there. */
	private static Vec3 handPos(ServerPlayer player) {
		Vec3 look = player.getViewVector(1f);
		// Looking straight up or down makes the cross product near zero, so the sideways offset
		// drops out.
		Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
		return player.getEyePosition().add(look.scale(0.5)).add(right.scale(0.4)).add(0, -0.35, 0);
	}

	/** A faint green pulse in the reaching hand while Absorb is held. */
	private static void handParticles(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel level)) return;
		Vec3 h = handPos(player);
		level.sendParticles(new DustParticleOptions(GREEN, 1f), h.x, h.y, h.z, 3, 0.06, 0.06, 0.06, 0);
	}

	/** The absorb stream: particles run from the target's eyes into Rogue's palm. */
	private static void stream(ServerPlayer player, LivingEntity target) {
		if (!(player.level() instanceof ServerLevel level)) return;
		Vec3 from = target.getEyePosition();
		Vec3 to = handPos(player);
		// Starting at 1 skips the target's eyes. The eighth point lands on the hand.
		for (int i = 1; i <= 8; i++) {
			Vec3 pt = from.lerp(to, i / 8.0);
			level.sendParticles(new DustParticleOptions(GREEN, 1f), pt.x, pt.y, pt.z, 1, 0.02, 0.02, 0.02, 0);
		}
	}

	private static void broadcast(ServerPlayer player, PowerData data) {
		// Type times 100 plus progress in steps of 1/50, e.g. type 3 at 0.5 gives 325. A sync goes
		// out only on a type change or about every 2 held ticks.
		int bucket = data.getChannelType() * 100 + Math.round(data.getChannelProgress() * 50f);
		if (bucket == data.getChannelBucket()) return;
		data.setChannelBucket(bucket);
		GalririaNetwork.syncChannel(player, data.getChannelType(), data.getChannelProgress(), data.getChannelPowerId());
	}
}
