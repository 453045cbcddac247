/*
 * Runs an electricity power set on the server: a volt meter stored on the player's rage attachment
 * pays for a repeating bolt or a chaining beam, a conductor-piercing dash, a siphon that drains
 * blocks or batteries or revives players, and a polarity shield or area pulse. Activations come in
 * through held() and execute(), and tick() must run every server tick to advance bolts, beam,
 * shield, water shorting and the static charge block. Per-player runtime state lives in static
 * UUID-keyed maps that persist across ticks, and forget() discards it. died() records deaths that
 * defib() can later reverse, and incoming() and struck() turn lightning into charge instead of
 * harm.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncRageS2C;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ElectroMoves {
	private ElectroMoves() {}

	/**
	 * Indices into the attachment's per-slot cooldown and toggle arrays, one per ability of this
	 * power.
	 */
	private static final int SLOT_VOLT = 0, SLOT_DASH = 1, SLOT_SIPHON = 2, SLOT_POLARITY = 3;
	/**
	 * Light-blue dust, size 1, drawn along bolt streaks and in the airborne spark trail.
	 */
	private static final net.minecraft.core.particles.DustParticleOptions BLUE =
			new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.35f, 0.75f, 1.0f), 1.0f);

	// === Runtime state ======================================================

	/** One traveling discharge — cast, then grown out over ticks so it's an event you can dodge. */
	private static final class Bolt { Vec3 at, dir; int age; Bolt(Vec3 from, Vec3 d) { at = from; dir = d; } }

	/**
	 * Transient per-player runtime data that is kept only in memory and is created lazily by of().
	 */
	private static final class State {
		/**
		 * True while the voltage key is down and the discharge has not been cut off by water, an
		 * empty meter or a lost target.
		 */
		boolean held;
		boolean beam;
		/**
		 * Entity id of the beam's first target, or -1 when no beam is aimed.
		 */
		int beamTarget = -1;
		/**
		 * Ticks left before the next thrown bolt; held() resets it to 0 so the first bolt fires on
		 * the very next tick.
		 */
		int fireDelay;
		final List<Bolt> bolts = new ArrayList<>();
		/**
		 * Game time at which the polarity shield ends; the shield is up while this is later than
		 * the current time.
		 */
		long shieldUntil;
		/**
		 * Maps an entity id to the game time of its last shield jolt.
		 */
		final Map<Integer, Long> shocked = new HashMap<>(); // short re-hit cooldown
		/**
		 * Position and dimension of the static charge block this player placed, or null when none
		 * is placed; conduct() and clear() only ever remove a block here if it is still the charge
		 * block.
		 */
		net.minecraft.core.BlockPos charge;
		net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> chargeDim;
	}

	/** A recent player death that a defibrillating jolt can still reverse. */
	private record Fallen(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
			Vec3 at, long when) {}

	/**
	 * Keyed by player UUID, so the state survives tick to tick until forget() removes it.
	 */
	private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
	/**
	 * Keyed by UUID, so each player's newer death overwrites the older one; entries are removed
	 * only by a successful revive, and stale ones are skipped by defib's age check.
	 */
	private static final Map<UUID, Fallen> FALLEN = new ConcurrentHashMap<>();
	/**
	 * Maps a UUID to the game time when the EMP grounding ends; expired entries stay until
	 * forget() and are ignored by grounded().
	 */
	private static final Map<UUID, Long> GROUNDED = new ConcurrentHashMap<>();

	private static State of(Player p) {
		return STATES.computeIfAbsent(p.getUUID(), k -> new State());
	}

	private static PowerData data(ServerPlayer p) {
		return p.getData(GalririaAttachments.POWER.get());
	}

	private static boolean cooling(ServerPlayer p, int slot) {
		return data(p).getCooldown(slot) > 0;
	}

	/**
	 * Writes the cooldown and then syncs the power data, so the client sees the new cooldown at
	 * once.
	 */
	private static void cool(ServerPlayer p, int slot, int ticks) {
		data(p).setCooldown(slot, ticks);
		PowerManager.sync(p);
	}

	/**
	 * The true flag puts the message on the action bar rather than in chat.
	 */
	private static void say(ServerPlayer p, String key) {
		p.displayClientMessage(Component.translatable(key), true);
	}

	// === The volt bar =======================================================
	//
	// Stored on the rage attachment as a fraction from 0 to 1, and synced
	// whenever it crosses one of 40 steps.

	public static float volts(ServerPlayer p) {
		return data(p).getRage();
	}

	/**
	 * Clamps to 0..1 and only broadcasts when the value moves into a new 1/40 step, which keeps
	 * packets down while the meter drains a little every tick. For example, 0.51 rounds to bucket
	 * 20 (no packet if already 20), while 0.5125 rounds to 21 and sends.
	 */
	private static void setVolts(ServerPlayer p, float v) {
		PowerData d = data(p);
		d.setRage(Math.max(0.0F, Math.min(1.0F, v)));
		int bucket = Math.round(d.getRage() * 40);
		if (bucket != d.getRageBucket()) {
			d.setRageBucket(bucket);
			GalririaNetwork.broadcastRage(p, new SyncRageS2C(p.getId(), d.getRage()));
		}
	}

	/**
	 * The 0.0001 slack lets a meter that is a rounding hair below the cost still pay, for example
	 * 0.0599999 for a 0.06 dash; setVolts then clamps the result to zero. On failure nothing is
	 * deducted and the player hears a burnout sound.
	 */
	private static boolean spend(ServerPlayer p, float cost) {
		if (volts(p) + 0.0001F < cost) {
			say(p, "power.galriria.electricity.drained");
			p.level().playSound(null, p.blockPosition(), SoundEvents.REDSTONE_TORCH_BURNOUT,
					SoundSource.PLAYERS, 0.6F, 1.4F);
			return false;
		}
		setVolts(p, volts(p) - cost);
		return true;
	}

	/** Damage multiplier: a full set of leather armor halves the output. */
	private static float output(ServerPlayer p) {
		// Any slot that is empty or not leather armor returns 1.0 immediately, so the halving
		// needs all four pieces.
		for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[] {
				net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
				net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET})
			if (!(p.getItemBySlot(slot).getItem() instanceof net.minecraft.world.item.ArmorItem a)
					|| a.getMaterial() != net.minecraft.world.item.ArmorMaterials.LEATHER)
				return 1.0F;
		return 0.5F;
	}

	// === Dispatch ===========================================================

	public static boolean ownsHeld(PowerAbility a) {
		// Only voltage projection is driven by press and release through held().
		return a == PowerAbility.VOLTAGE_PROJECTION;
	}

	/**
	 * Abilities that fire once per key press through execute().
	 */
	public static boolean owns(PowerAbility a) {
		return a == PowerAbility.STATIC_TRAVERSAL || a == PowerAbility.ENERGY_SIPHON
				|| a == PowerAbility.MAGNETIC_POLARITY;
	}

	/**
	 * Called on both key press and release; the toggle slot mirrors the key so the client can show
	 * the ability as active.
	 */
	public static void held(ServerPlayer p, PowerData data, int slot, boolean down) {
		State s = of(p);
		s.held = down;
		data.setToggle(slot, down);
		if (!down) {
			s.beam = false;
			s.beamTarget = -1;
			return;
		}
		// Sneaking turns the discharge from a thrown bolt into a held stream.
		s.beam = p.isShiftKeyDown();
		s.fireDelay = 0;
		if (s.beam) {
			// The beam locks onto one target within 20 blocks at the moment of the press; without
			// one, the press is undone entirely, including the toggle.
			LivingEntity t = Fantastic.target(p, 20);
			if (t == null) {
				say(p, "power.galriria.electricity.no_target");
				s.held = false;
				s.beam = false;
				data.setToggle(slot, false);
				return;
			}
			s.beamTarget = t.getId();
		}
	}

	/**
	 * Rough right-hand position: 0.6 ahead of the eyes, 0.35 to the side along a horizontal
	 * perpendicular of the look vector, and 0.45 down, used as the origin of bolts and arcs.
	 */
	private static Vec3 hand(ServerPlayer p) {
		Vec3 look = p.getLookAngle();
		Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
		return p.getEyePosition().add(look.scale(0.6)).add(right.scale(0.35)).add(0, -0.45, 0);
	}

	// === Voltage Projection =================================================

	private static void tickVolt(ServerPlayer p, State s) {
		if (!s.held) return;
		ServerLevel level = p.serverLevel();

		if (!s.beam) {
			// Post-decrement with a reload of 4 gives one bolt every fifth tick: the counter reads
			// 4, 3, 2, 1 on skipped ticks and 0 on the firing tick. At 0.010 each, that is 0.04 of
			// the meter per second, so a full bar lasts about 25 seconds.
			if (s.fireDelay-- > 0) return;
			s.fireDelay = 4;
			if (!spend(p, 0.010F)) { s.held = false; return; }
			// The bolt copies the current look direction, a unit vector, so later turning of the
			// head does not steer it.
			s.bolts.add(new Bolt(hand(p), p.getLookAngle()));
			ActionFx.send(p, ActionFx.EL_BOLT, 5);
			level.playSound(null, p.blockPosition(), SoundEvents.BEEHIVE_SHEAR, SoundSource.PLAYERS, 0.7F, 1.8F);
			return;
		}

		// Beam: the target plus up to four enemies close enough to arc to.
		Entity e = level.getEntity(s.beamTarget);
		// The beam ends, and the toggle is cleared, once the target dies, stops being a living
		// entity, or moves beyond 24 blocks, which is wider than the 20-block lock range so small
		// moves don't break it.
		if (!(e instanceof LivingEntity t) || !t.isAlive() || t.distanceTo(p) > 24) {
			s.beamTarget = -1;
			s.held = false;
			s.beam = false;
			data(p).setToggle(SLOT_VOLT, false);
			return;
		}
		// Charged every other tick at 0.006, so 0.06 per second and roughly 17 seconds from a full
		// meter.
		if (p.tickCount % 2 == 0 && !spend(p, 0.006F)) {
			s.held = false;
			s.beam = false;
			data(p).setToggle(SLOT_VOLT, false);
			return;
		}
		ActionFx.send(p, ActionFx.EL_BEAM, 6);
		List<LivingEntity> chain = new ArrayList<>();
		chain.add(t);
		LivingEntity last = t;
		// Each hop searches an 8-block box around the previous link and takes the nearest living
		// Enemy not yet in the chain, so the chain can wander up to 32 blocks past the first
		// target. The first target itself need not be an Enemy.
		for (int i = 0; i < 4; i++) {
			LivingEntity from = last;
			LivingEntity next = level
					.getEntitiesOfClass(LivingEntity.class, from.getBoundingBox().inflate(8),
							o -> o != p && o.isAlive() && o instanceof Enemy && !chain.contains(o))
					.stream().min(Comparator.comparingDouble(o -> o.distanceToSqr(from))).orElse(null);
			if (next == null) break;
			chain.add(next);
			last = next;
		}
		// Jagged stroke from the hand to the target, then zigzags between the
		// struck bodies — visibly one discharge, not four lines.
		if (p.tickCount % 2 == 0) {
			Vec3 from = hand(p);
			for (int i = 0; i < chain.size(); i++) {
				Vec3 to = chain.get(i).getBoundingBox().getCenter();
				// The last argument flags only the first segment, the one leaving the hand, apart
				// from the hops between bodies.
				ActionFx.send(p, ActionFx.TH_ARC, 4, from, to, i == 0 ? 1 : 0);
				from = to;
			}
		}
		if (p.tickCount % 5 == 0) { // 3 damage every 5 ticks, scaled by output
			float dmg = 3.0F * output(p);
			for (LivingEntity c : chain) {
				// Resetting invulnerability lets every link take this hit even if it was just
				// damaged by something else.
				c.invulnerableTime = 0;
				c.hurt(p.damageSources().lightningBolt(), dmg);
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
						c.getX(), c.getY() + 1, c.getZ(), 6, 0.3, 0.5, 0.3, 0.2);
			}
			level.playSound(null, t.blockPosition(), SoundEvents.BEEHIVE_WORK, SoundSource.PLAYERS, 0.6F, 2.0F);
		}
	}

	/**
	 * Advances every thrown bolt one step per tick, sweeping the segment it covers for blocks and
	 * bodies.
	 */
	private static void tickBolts(ServerPlayer p, State s) {
		ServerLevel level = p.serverLevel();
		Iterator<Bolt> it = s.bolts.iterator();
		while (it.hasNext()) {
			Bolt b = it.next();
			// done is decided before moving, yet the step still runs, so a bolt travels 13 steps
			// of 2.5 blocks, about 32.5 blocks, before it is dropped.
			boolean done = ++b.age > 12;
			Vec3 next = b.at.add(b.dir.scale(2.5));

			// The world it moves through is real — blocks stop it, bodies get hit by it.
			net.minecraft.world.phys.BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(b.at, next,
					net.minecraft.world.level.ClipContext.Block.COLLIDER,
					net.minecraft.world.level.ClipContext.Fluid.NONE, p));
			// The step is cut short at the first collidable block surface so the entity sweep
			// below cannot reach through walls.
			Vec3 end = wall.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? next : wall.getLocation();

			net.minecraft.world.entity.LivingEntity hit = null;
			// A cheap box query over the segment narrows candidates, then a ray test against each
			// body grown by 0.3 decides a hit. The first match in query order is taken, not
			// necessarily the nearest.
			for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
					new net.minecraft.world.phys.AABB(b.at, end).inflate(0.5),
					e -> e != p && e.isAlive()))
				if (e.getBoundingBox().inflate(0.3).clip(b.at, end).isPresent()) { hit = e; break; }

			// A streak, not a pebble — short lines so it reads as lightning.
			for (int i = 0; i < 4; i++) {
				// Particles go at 0, 1/4, 1/2 and 3/4 of the way along the step, so consecutive
				// steps join into one line.
				Vec3 pt = b.at.lerp(end, i / 4.0);
				level.sendParticles(BLUE, pt.x, pt.y, pt.z, 2, 0.04, 0.04, 0.04, 0.0);
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
						pt.x, pt.y, pt.z, 1, 0.05, 0.05, 0.05, 0.02);
			}
			if (hit != null) {
				hit.invulnerableTime = 0;
				hit.hurt(p.damageSources().lightningBolt(), 5.0F * output(p));
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
						hit.getX(), hit.getY() + 1, hit.getZ(), 10, 0.3, 0.4, 0.3, 0.3);
				done = true;
			} else if (wall.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
						end.x, end.y, end.z, 8, 0.1, 0.1, 0.1, 0.3); // grounded on a block
				done = true;
			}
			// The position advances even on the removal tick, though a removed bolt is never read
			// again.
			b.at = end;
			if (done) it.remove();
		}
	}

	// === Static Traversal ===================================================

	public static void execute(ServerPlayer p, PowerAbility a) {
		boolean crouch = p.isShiftKeyDown();
		switch (a) {
			case STATIC_TRAVERSAL -> {
				// The cooldown is checked before spending so a press during cooldown costs
				// nothing. Cooldowns in this switch are only set when the action actually
				// happened.
				if (cooling(p, SLOT_DASH) || !spend(p, 0.06F)) return;
				dash(p);
				cool(p, SLOT_DASH, 30);
			}
			case ENERGY_SIPHON -> {
				if (cooling(p, SLOT_SIPHON)) return;
				// Sneaking picks the revive (200-tick cooldown); standing picks the drain (10-tick
				// cooldown). Neither spends here: defib pays its own cost, and drain pays nothing.
				if (crouch) {
					if (defib(p)) cool(p, SLOT_SIPHON, 200);
				} else if (drain(p)) {
					cool(p, SLOT_SIPHON, 10);
				}
			}
			case MAGNETIC_POLARITY -> {
				if (cooling(p, SLOT_POLARITY)) return;
				if (crouch) {
					// Sneaking fires the EMP for 0.40 and 600 ticks of cooldown; standing raises a
					// 200-tick shield for 0.15 and 300 ticks of cooldown.
					if (spend(p, 0.40F)) {
						emp(p);
						cool(p, SLOT_POLARITY, 600);
					}
				} else if (spend(p, 0.15F)) {
					of(p).shieldUntil = p.level().getGameTime() + 200L;
					p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE,
							SoundSource.PLAYERS, 1.0F, 1.8F);
					cool(p, SLOT_POLARITY, 300);
				}
			}
			default -> {}
		}
	}

	/** Iron bars, chains, fences and gates conduct — the dash can pass through them. */
	private static boolean conducts(net.minecraft.world.level.block.state.BlockState st) {
		return st.is(Blocks.IRON_BARS) || st.is(net.minecraft.tags.BlockTags.FENCES)
				|| st.is(net.minecraft.tags.BlockTags.FENCE_GATES) || st.is(Blocks.CHAIN);
	}

	/**
	 * Walks every block cell the box overlaps. The 0.001 shave keeps a box edge that sits exactly
	 * on a block boundary, such as maxX 5.0, from pulling in the next cell (4.999 gives cell 4,
	 * not 5).
	 */
	private static boolean clear(ServerLevel level, net.minecraft.world.phys.AABB box) {
		for (net.minecraft.core.BlockPos b : net.minecraft.core.BlockPos.betweenClosed(
				net.minecraft.core.BlockPos.containing(box.minX, box.minY, box.minZ),
				net.minecraft.core.BlockPos.containing(box.maxX - 0.001, box.maxY - 0.001, box.maxZ - 0.001))) {
			net.minecraft.world.level.block.state.BlockState st = level.getBlockState(b);
			// A discharge rides conductors; other solid blocks stop it.
			if (!st.getCollisionShape(level, b).isEmpty() && !conducts(st)) return false;
		}
		return true;
	}

	/**
	 * Samples 30 points, every 0.5 blocks up to 15 blocks along the full look vector, so the dash
	 * can go up or down. The first non-conducting solid block ends the search. A sample blocked
	 * only by conductors, or by other collisions, is passed over but not chosen, so the player
	 * lands at the farthest free spot reached, which may lie beyond bars or a fence. If nothing is
	 * free, best stays at the start.
	 */
	private static void dash(ServerPlayer p) {
		ServerLevel level = p.serverLevel();
		Vec3 dir = p.getLookAngle();
		Vec3 start = p.position();
		Vec3 best = start;
		for (double d = 0.5; d <= 15.0; d += 0.5) {
			Vec3 at = start.add(dir.scale(d));
			net.minecraft.world.phys.AABB box = p.getBoundingBox().move(at.subtract(start));
			if (!clear(level, box)) break; // stone is still stone
			if (level.noCollision(p, box)) best = at;
		}
		ActionFx.send(p, ActionFx.EL_DASH, 8);
		ActionFx.send(p, ActionFx.TH_ARC, 8, start.add(0, 1, 0), best.add(0, 1, 0), 0);
		// The flash: one bang out, one bang in.
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
				start.x, start.y + 1, start.z, 1, 0, 0, 0, 0);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
				start.x, start.y + 1, start.z, 30, 0.3, 0.8, 0.3, 0.3);
		p.teleportTo(best.x, best.y, best.z);
		// Clears fall distance built up before the teleport, so landing from the dash doesn't deal
		// stored fall damage.
		p.fallDistance = 0;
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
				best.x, best.y + 1, best.z, 1, 0, 0, 0, 0);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
				best.x, best.y + 1, best.z, 30, 0.3, 0.8, 0.3, 0.3);
		level.playSound(null, p.blockPosition(),
				net.minecraft.sounds.SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.6F, 2.0F);
	}

	/** Any block whose registry path names copper, except ores. */
	private static boolean copper(net.minecraft.world.level.block.state.BlockState st) {
		// Matched by substring of the block's registry path, so slabs, stairs, cut and waxed
		// variants count as well.
		String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
		return path.contains("copper") && !path.contains("ore");
	}

	/** Redstone components and similar blocks that hold charge to take. */
	private static boolean machinery(net.minecraft.world.level.block.state.BlockState st) {
		return st.is(Blocks.REDSTONE_WIRE) || st.is(Blocks.REPEATER) || st.is(Blocks.COMPARATOR)
				|| st.is(Blocks.REDSTONE_LAMP) || st.is(Blocks.REDSTONE_TORCH) || st.is(Blocks.REDSTONE_WALL_TORCH)
				|| st.is(Blocks.OBSERVER) || st.is(Blocks.PISTON) || st.is(Blocks.STICKY_PISTON)
				|| st.is(Blocks.DAYLIGHT_DETECTOR) || st.is(Blocks.TARGET)
				|| st.is(Blocks.LIGHTNING_ROD) || st.is(Blocks.REDSTONE_ORE) || st.is(Blocks.DEEPSLATE_REDSTONE_ORE);
	}

	/**
	 * Siphon: drain the block you're looking at, or else a charged item in hand.
	 * Returns false if there was nothing worth taking (and tells the player why).
	 */
	private static boolean drain(ServerPlayer p) {
		// Tries sources in order: an energy-storage block, a redstone block, oxidizable copper,
		// redstone machinery, then a charged battery in hand. The first that yields anything sets
		// gain and the point the arc starts from.
		ServerLevel level = p.serverLevel();
		Vec3 eye = p.getEyePosition();
		// OUTLINE shapes let the 6-block ray land on thin blocks like redstone wire that have no
		// collision box.
		net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(eye,
				eye.add(p.getLookAngle().scale(6)),
				net.minecraft.world.level.ClipContext.Block.OUTLINE,
				net.minecraft.world.level.ClipContext.Fluid.NONE, p));

		float gain = 0;
		Vec3 at = null;
		if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
			net.minecraft.core.BlockPos bp = hit.getBlockPos();
			net.minecraft.world.level.block.state.BlockState st = level.getBlockState(bp);
			net.neoforged.neoforge.energy.IEnergyStorage store = level.getCapability(
					net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
					bp, hit.getDirection());
			// Falls back to the side-less capability lookup when the block exposes no storage on
			// the face that was hit.
			if (store == null) store = level.getCapability(
					net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK, bp, null);
			if (store != null && store.getEnergyStored() > 0) {
				// Takes everything stored; 20000 units fill the whole meter. For example, 5000
				// units extracted give 0.25. If the storage refuses and returns 0, gain stays 0
				// and the battery check still runs.
				int took = store.extractEnergy(store.getEnergyStored(), false);
				gain = Math.min(1.0F, took / 20000.0F);
			} else if (st.is(Blocks.REDSTONE_BLOCK)) {
				// The gain is granted whether or not the destruction rule lets the block be
				// replaced.
				if (wreck(level)) level.setBlockAndUpdate(bp, Blocks.STONE.defaultBlockState());
				gain = 0.5F;
			} else if (copper(st) && st.getBlock() instanceof net.minecraft.world.level.block.WeatheringCopper wc) {
				// Drain the copper by oxidizing it up to three stages.
				net.minecraft.world.level.block.state.BlockState dead = st;
				for (int i = 0; i < 3; i++) {
					java.util.Optional<net.minecraft.world.level.block.Block> next =
							net.minecraft.world.level.block.WeatheringCopper.getNext(dead.getBlock());
					if (next.isEmpty()) break;
					// Each stage keeps the block's other properties, so a slab or stair stays the
					// same shape. The loop stops early at the last oxidation stage.
					dead = next.get().withPropertiesOf(dead);
				}
				// Block states are shared canonical instances, so identity equality means no stage
				// could be advanced. This returns at once with its own message and skips the
				// battery fallback.
				if (dead == st) { say(p, "power.galriria.electricity.spent"); return false; }
				if (wreck(level)) level.setBlockAndUpdate(bp, dead);
				gain = 0.3F;
			} else if (machinery(st)) {
				// Destroyed without drops, unlike the EMP below which drops the block.
				if (wreck(level)) level.destroyBlock(bp, false, p);
				gain = 0.12F;
			}
			if (gain > 0) at = Vec3.atCenterOf(bp);
		}

		// Or drink a battery: offhand, then main hand, first charged one wins.
		if (gain <= 0) {
			for (net.minecraft.world.item.ItemStack st : java.util.List.of(
					p.getOffhandItem(), p.getMainHandItem())) {
				net.neoforged.neoforge.energy.IEnergyStorage bat =
						st.getCapability(net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.ITEM);
				if (bat != null && bat.canExtract() && bat.getEnergyStored() > 0) {
					int took = bat.extractEnergy(bat.getEnergyStored(), false);
					gain = Math.min(1.0F, took / 20000.0F);
					at = hand(p);
					break;
				}
			}
		}

		// gain and at are set together on every path, so both checks agree. Failing here costs
		// nothing and sets no cooldown.
		if (gain <= 0 || at == null) {
			say(p, "power.galriria.electricity.nothing");
			return false;
		}
		setVolts(p, volts(p) + gain);
		// Heals 20 health per full meter of gain, for example 10 health for a redstone block's
		// 0.5.
		p.heal(gain * 20.0F);
		ActionFx.send(p, ActionFx.EL_DRAIN, 12);
		ActionFx.send(p, ActionFx.TH_ARC, 8, at, hand(p), 0);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
				at.x, at.y, at.z, 30, 0.4, 0.4, 0.4, 0.4);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
				at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.02);
		level.playSound(null, BlockPos.containing(at),
				net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 1.6F);
		level.playSound(null, p.blockPosition(),
				net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 2.0F);
		return true;
	}

	/**
	 * Revive a player: one who died close by within the last 200 ticks, or a
	 * badly hurt player you're looking at.
	 */
	private static boolean defib(ServerPlayer p) {
		ServerLevel level = p.serverLevel();
		long now = level.getGameTime();
		// Only a recent death in this world, close to you, counts.
		ServerPlayer patient = null;
		Vec3 where = null;
		// Map order is arbitrary, so with several qualifying deaths any one of them may be chosen.
		// The dead player must still be online and must not be the caster.
		for (Map.Entry<UUID, Fallen> en : FALLEN.entrySet()) {
			Fallen f = en.getValue();
			// Dimensions are compared by reference, so only a death in this same level counts; the
			// age limit is 200 ticks and the distance limit 4 blocks.
			if (f.dim() != level.dimension() || now - f.when() > 200L || f.at().distanceTo(p.position()) > 4.0)
				continue;
			ServerPlayer dead = p.server.getPlayerList().getPlayer(en.getKey());
			if (dead != null && dead != p) {
				patient = dead;
				where = f.at();
				break;
			}
		}
		if (patient == null) {
			// Not a body anymore — maybe they're up and standing next to you.
			LivingEntity t = Fantastic.target(p, 4);
			// Example: with a maximum of 20 health, the ally must be at 6 or less.
			if (t instanceof ServerPlayer ally && ally.getHealth() <= ally.getMaxHealth() * 0.3F)
				patient = ally;
		}
		if (patient == null) {
			say(p, "power.galriria.electricity.no_patient");
			return false;
		}
		if (!spend(p, 0.50F)) return false;

		if (where != null) {
			FALLEN.remove(patient.getUUID());
			if (patient.isDeadOrDying()) { // still in the death screen — rewind it
				// Respawning returns a new player object, so patient is reassigned and every later
				// call acts on the living one, not the removed corpse.
				patient = p.server.getPlayerList().respawn(patient, false, Entity.RemovalReason.KILLED);
				GalririaNetwork.closeDeathScreen(patient);
			}
			// Sends the revived player back to the spot where they died instead of their respawn
			// point. This runs only for a recorded death, since where stays null for a living
			// ally.
			patient.teleportTo(level, where.x, where.y, where.z,
					patient.getYRot(), patient.getXRot());
		}
		patient.setHealth(patient.getMaxHealth());
		patient.clearFire();
		// Amplifier 1 is Resistance II, lasting 100 ticks (five seconds).
		patient.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1));
		ActionFx.send(p, ActionFx.EL_DEFIB, 16);
		Vec3 chest = patient.position().add(0, 1.2, 0);
		ActionFx.send(p, ActionFx.TH_ARC, 10, hand(p), chest, 1);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, chest.x, chest.y, chest.z, 1, 0, 0, 0, 0);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
				chest.x, chest.y, chest.z, 50, 0.3, 0.4, 0.3, 0.5);
		level.playSound(null, patient.blockPosition(),
				net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.2F, 1.4F);
		patient.displayClientMessage(Component.translatable("power.galriria.electricity.revived",
				p.getDisplayName()), true);
		return true;
	}

	/** Remembers where and when a player died, for a later revive. */
	public static void died(ServerPlayer dead) {
		// Stores dimension, position and game time, overwriting any earlier death of the same
		// player.
		FALLEN.put(dead.getUUID(), new Fallen(dead.level().dimension(), dead.position(), dead.level().getGameTime()));
	}

	// === Magnetic Polarity ==================================================

	private static void emp(ServerPlayer p) {
		ServerLevel level = p.serverLevel();
		// Knockouts and grounding both last 400 ticks, twenty seconds from now.
		long until = level.getGameTime() + 400L;
		ActionFx.send(p, ActionFx.EL_EMP, 24, p.position().add(0, 1, 0), new Vec3(30, 0, 0), 0);
		// Suits and drones get knocked out.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				p.getBoundingBox().inflate(30), e -> e != p && e.isAlive() && e.distanceTo(p) <= 30)) {
			// Anyone wearing an iron suit, and every suit drone, is handed to
			// MagnetoMoves.knockOut with the same end time.
			if (IronSuit.worn(e) != null || e instanceof com.galriria.supesmod.entity.SuitDroneEntity) {
				MagnetoMoves.knockOut(e, until);
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
						e.getX(), e.getY() + 1, e.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
			}
			// Grounded: players lose flight for a while.
			if (e instanceof ServerPlayer o) {
				GROUNDED.put(o.getUUID(), until);
				if (o.getAbilities().flying) {
					o.getAbilities().flying = false;
					o.onUpdateAbilities();
				}
				o.displayClientMessage(Component.translatable("power.galriria.electricity.emp_hit"), true);
			}
		}
		// Break powered redstone components in range, when destruction is allowed.
		net.minecraft.core.BlockPos c = p.blockPosition();
		int broke = 0;
		// Scans 61 × 17 × 61 = 63,257 positions and breaks only components live() reports as
		// active. The destruction rule is checked for each such block.
		for (net.minecraft.core.BlockPos b : net.minecraft.core.BlockPos.betweenClosed(
				c.offset(-30, -8, -30), c.offset(30, 8, 30))) {
			net.minecraft.world.level.block.state.BlockState st = level.getBlockState(b);
			if (!live(st) || !wreck(level)) continue;
			level.destroyBlock(b, true, p); // the circuit goes, the block drops
			// The counter is raised after each break, so the loop stops once 401 blocks have been
			// destroyed.
			if (++broke > 400) break; // cap on blocks broken per blast
		}
		level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
				SoundSource.PLAYERS, 2.0F, 0.7F);
		level.playSound(null, p.blockPosition(),
				net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.0F, 2.0F);
	}

	/** Whether a redstone component is currently powered, lit or extended. */
	private static boolean live(net.minecraft.world.level.block.state.BlockState st) {
		// Each hasProperty guard keeps getValue from being called on a state that lacks the
		// property. Any block not listed here counts as not live.
		if (st.is(Blocks.REDSTONE_WIRE))
			return st.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWER) > 0;
		// Things that are currently *doing* something.
		if (st.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED)
				&& (st.is(Blocks.REPEATER) || st.is(Blocks.COMPARATOR) || st.is(Blocks.OBSERVER)))
			return st.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED);
		if (st.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)
				&& (st.is(Blocks.REDSTONE_LAMP) || st.is(Blocks.REDSTONE_TORCH) || st.is(Blocks.REDSTONE_WALL_TORCH)))
			return st.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT);
		if (st.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.EXTENDED)
				&& (st.is(Blocks.PISTON) || st.is(Blocks.STICKY_PISTON)))
			return st.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.EXTENDED);
		return false;
	}


	/** Whether an EMP still grounds this player. */
	public static boolean grounded(Player p) {
		// Compared against the player's current level time, so an entry set in one dimension is
		// read with another level's clock after travel.
		Long until = GROUNDED.get(p.getUUID());
		return until != null && until > p.level().getGameTime();
	}

	// === Polarity shield ====================================================

	private static void tickShield(ServerPlayer p, State s) {
		ServerLevel level = p.serverLevel();
		long now = level.getGameTime();
		// Does nothing once the end time is reached, so no separate off switch is needed.
		if (s.shieldUntil <= now) return;

		if (p.tickCount % 4 == 0)
			ActionFx.send(p, ActionFx.EL_SHIELD, 8);
		Vec3 c = p.getBoundingBox().getCenter();
		// Anything non-player that touches it gets shocked and pushed away.
		for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
				net.minecraft.world.entity.LivingEntity.class,
				p.getBoundingBox().inflate(2.2),
				e -> e != p && e.isAlive() && !(e instanceof net.minecraft.world.entity.player.Player))) {
			Long last = s.shocked.get(e.getId());
			// The 20-tick gap per entity id limits each body to one jolt per second while it stays
			// in contact.
			if (last != null && now - last < 20) continue; // one jolt a second
			s.shocked.put(e.getId(), now);
			e.invulnerableTime = 0;
			e.hurt(p.damageSources().lightningBolt(), 5.0F * output(p));
			e.setData(GalririaAttachments.PENANCE_TICKS.get(), 40);
			// Amplifier 9 is Slowness X for 40 ticks, without ambient or visible particles but
			// with an icon.
			e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 9, false, false, true));
			if (e instanceof net.minecraft.world.entity.Mob m) m.getNavigation().stop();
			Fantastic.shove(e, c, 0.6, 0.2); // pushed away from the shield's center
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
					e.getX(), e.getY() + 1, e.getZ(), 15, 0.3, 0.5, 0.3, 0.3);
			level.playSound(null, e.blockPosition(), SoundEvents.BEEHIVE_SHEAR, SoundSource.PLAYERS, 1.0F, 0.6F);
		}
		// Clearing the whole map once it passes 64 entries bounds its size; it also resets the gap
		// for entities still in contact, which may then be jolted early.
		if (s.shocked.size() > 64) s.shocked.clear();
	}

	// === The sense ==========================================================

	public static void tick(ServerPlayer p) {
		State s = of(p);
		ServerLevel level = p.serverLevel();
		// Water shorts you out: it drains volts, hurts you, shocks others in the
		// water nearby and cuts off the held discharge.
		if (p.isInWater()) {
			// At 0.03 per tick, a full meter empties in about 34 ticks of being in water.
			if (volts(p) > 0) setVolts(p, volts(p) - 0.03F);
			if (p.tickCount % 10 == 0) {
				p.invulnerableTime = 0;
				// Generic damage is used for self-harm because lightning damage is cancelled for
				// this power by incoming().
				p.hurt(p.damageSources().generic(), 1.5F);
				for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
						p.getBoundingBox().inflate(6), e -> e != p && e.isAlive() && e.isInWater())) {
					e.invulnerableTime = 0;
					e.hurt(p.damageSources().lightningBolt(), 2.0F);
				}
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
						p.getX(), p.getY() + 0.8, p.getZ(), 20, 2.0, 0.5, 2.0, 0.3);
			}
			s.held = false;
			s.beam = false;
		}

		tickVolt(p, s);
		tickBolts(p, s);
		tickShield(p, s);
		conduct(p, s);

		// Copper or rails underfoot give a speed boost.
		net.minecraft.world.level.block.state.BlockState under =
				level.getBlockState(p.blockPosition().below());
		net.minecraft.world.level.block.state.BlockState feet = level.getBlockState(p.blockPosition());
		// A 30-tick effect reapplied every 10 ticks overlaps itself, so Speed II stays on without
		// gaps while on copper or rails.
		if (p.tickCount % 10 == 0
				&& (copper(under) || feet.is(net.minecraft.tags.BlockTags.RAILS)
						|| under.is(net.minecraft.tags.BlockTags.RAILS)))
			p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 1, true, false, true));

		// While airborne, sparks trail the arms and legs.
		if (!p.onGround() && p.tickCount % 2 == 0) {
			float yaw = (float) Math.toRadians(p.yBodyRot);
			Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw)).scale(0.35);
			// side takes -1 and +1, putting sparks on both arms and, at 0.4 of the offset, both
			// legs.
			for (int side = -1; side <= 1; side += 2) {
				Vec3 arm = p.position().add(right.scale(side)).add(0, 1.2, 0);
				Vec3 leg = p.position().add(right.scale(side * 0.4)).add(0, 0.3, 0);
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
						arm.x, arm.y, arm.z, 1, 0.05, 0.25, 0.05, 0.02);
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
						leg.x, leg.y, leg.z, 1, 0.05, 0.25, 0.05, 0.02);
				level.sendParticles(BLUE, arm.x, arm.y, arm.z, 1, 0.05, 0.2, 0.05, 0.0);
			}
		}
	}

	/**
	 * Keeps a static charge block at the player's feet (or just above, if the
	 * feet are in a block) while near circuitry, and removes the previous one
	 * when it's no longer wanted.
	 */
	private static void conduct(ServerPlayer p, State s) {
		ServerLevel level = p.serverLevel();
		net.minecraft.core.BlockPos want = null;
		// Wants a block at the feet cell when that cell is air or already the charge block;
		// otherwise one cell up when that cell is. If neither fits, or the player is a spectator
		// or not near circuitry, want is null.
		if (!p.isSpectator() && near(level, p.blockPosition())) {
			net.minecraft.core.BlockPos feet = p.blockPosition();
			if (!level.getBlockState(feet).isAir()
					&& !level.getBlockState(feet).is(
					com.galriria.supesmod.registry.GalririaBlocks.STATIC_CHARGE.get())) {
				if (level.getBlockState(feet.above()).isAir() || level.getBlockState(feet.above())
						.is(com.galriria.supesmod.registry.GalririaBlocks.STATIC_CHARGE.get()))
					want = feet.above();
			} else {
				want = feet;
			}
		}
		// Removes the old placement before placing a new one, so each player has at most one
		// charge block at a time. Moving cells or changing dimension triggers removal; staying in
		// place does nothing.
		if (s.charge != null && (!s.charge.equals(want) || s.chargeDim != level.dimension())) {
			// Remove only our own placement — never an existing block.
			net.minecraft.server.level.ServerLevel old = p.server.getLevel(s.chargeDim);
			if (old != null && old.getBlockState(s.charge).is(
					com.galriria.supesmod.registry.GalririaBlocks.STATIC_CHARGE.get()))
				old.removeBlock(s.charge, false);
			s.charge = null;
		}
		// Only placed when nothing is recorded, so a block kept from the previous tick is not
		// replaced again.
		if (want != null && s.charge == null) {
			level.setBlockAndUpdate(want, com.galriria.supesmod.registry.GalririaBlocks.STATIC_CHARGE.get()
					.defaultBlockState());
			s.charge = want;
			s.chargeDim = level.dimension();
		}
	}

	/** Whether redstone components, doors, gates or similar blocks are around this position. */
	private static boolean near(ServerLevel level, net.minecraft.core.BlockPos at) {
		// Checks a 3 × 4 × 3 region, reaching one block below and two above the position, 36
		// blocks in all.
		for (net.minecraft.core.BlockPos b : net.minecraft.core.BlockPos.betweenClosed(
				at.offset(-1, -1, -1), at.offset(1, 2, 1))) {
			net.minecraft.world.level.block.state.BlockState st = level.getBlockState(b);
			if (st.is(Blocks.REDSTONE_WIRE) || st.is(Blocks.REDSTONE_LAMP)
					|| st.is(Blocks.PISTON) || st.is(Blocks.STICKY_PISTON) || st.is(Blocks.REPEATER)
					|| st.is(Blocks.COMPARATOR) || st.is(net.minecraft.tags.BlockTags.DOORS)
					|| st.is(net.minecraft.tags.BlockTags.TRAPDOORS) || st.is(Blocks.DISPENSER)
					|| st.is(Blocks.DROPPER) || st.is(Blocks.NOTE_BLOCK) || st.is(Blocks.TNT)
					|| st.is(Blocks.POWERED_RAIL) || st.is(Blocks.HOPPER)
					|| st.is(net.minecraft.tags.BlockTags.FENCE_GATES))
				return true;
		}
		return false;
	}

	/** Take the placed static charge block back out, if there is one. */
	public static void clear(ServerPlayer p) {
		// Uses get rather than of() so that clearing a player with no state creates none.
		State s = STATES.get(p.getUUID());
		if (s != null && s.charge != null) {
			net.minecraft.server.level.ServerLevel old = p.server.getLevel(s.chargeDim);
			if (old != null && old.getBlockState(s.charge).is(
					com.galriria.supesmod.registry.GalririaBlocks.STATIC_CHARGE.get()))
				old.removeBlock(s.charge, false);
			s.charge = null;
		}
	}

	// === Reactions ==========================================================

	/** Players with Electricity take no lightning damage. */
	public static void incoming(LivingIncomingDamageEvent event) {
		// Cancels any damage tagged as lightning for holders of this power, including bolts, beams
		// and shield jolts from another electricity user.
		if (event.getEntity() instanceof ServerPlayer p
				&& PowerManager.hasPower(p, Power.ELECTRICITY)
				&& event.getSource().is(DamageTypeTags.IS_LIGHTNING)) {
			event.setCanceled(true);
		}
	}

	/** What lightning hitting a player should do instead of what the vanilla entity does. */
	public static boolean struck(Entity e) {
		// Adds a quarter of the meter and puts out fire. Returning true tells the caller the
		// strike has been dealt with; false for anyone without this power.
		if (e instanceof ServerPlayer p && PowerManager.hasPower(p, Power.ELECTRICITY)) {
			setVolts(p, volts(p) + 0.25F);
			p.clearFire();
			return true;
		}
		return false;
	}

	/**
	 * Removes the placed charge block before dropping the state that records it, so no block is
	 * left behind. FALLEN is not cleared here, so a recorded death can still be revived within its
	 * window.
	 */
	public static void forget(ServerPlayer p) {
		clear(p);
		STATES.remove(p.getUUID());
		GROUNDED.remove(p.getUUID());
	}

	// === Block destruction gate =============================================

	/** Whether electric powers may destroy blocks in this level. */
	private static boolean wreck(net.minecraft.world.level.Level level) {
		// Single gate for every block this power destroys, consulted per block in the siphon and
		// the EMP.
		return com.galriria.supesmod.power.GalririaRules.allows(com.galriria.supesmod.power.GalririaRules.Destruction.ELECTRIC, level);
	}

	static Direction unused() { return Direction.UP; }
}
