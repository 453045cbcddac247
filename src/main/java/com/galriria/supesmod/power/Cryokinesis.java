package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cryokinesis: a frost bolt, a freezing beam and ice form. In ice form, water
 * underfoot freezes, and sliding and a charged glacier become available.
 */
public final class Cryokinesis {
	private Cryokinesis() {
	}

	public static final int SLOT_BOLT = 0;
	public static final int SLOT_BEAM = 1;
	/** The ice form toggle. Slots 3 and 4 only work while it is on. */
	public static final int SLOT_FORM = 2;
	public static final int SLOT_SLIDE = 3;
	public static final int SLOT_GLACIER = 4;

	/** Forming adds the last two. */
	private static final List<PowerAbility> BARE = List.of(
			PowerAbility.CRYO_BOLT, PowerAbility.CRYO_BEAM, PowerAbility.ICE_FORM);
	private static final List<PowerAbility> FORMED = List.of(
			PowerAbility.CRYO_BOLT, PowerAbility.CRYO_BEAM, PowerAbility.ICE_FORM,
			PowerAbility.CRYO_SLIDE, PowerAbility.CRYO_GLACIER);

	public static final float BEAM_DAMAGE = 3;
	/** Light ice blue. */
	public static final int COLOR = 0xFF8FD8F0;
	/** Ticks to a full charge. */
	public static final int MAX_CHARGE = 60;

	public static List<PowerAbility> abilities(boolean formed) {
		return formed ? FORMED : BARE;
	}

	/** Whether ice form is toggled on. */
	public static boolean formed(PowerData data) {
		return data.toggleFor(Power.CRYOKINESIS.id(), SLOT_FORM);
	}

	/** Sliding and the glacier need ice form; every other slot is always allowed. */
	public static boolean allowed(PowerData data, int slot) {
		// Every other slot, including ones past 4, is always allowed.
		return (slot != SLOT_SLIDE && slot != SLOT_GLACIER) || formed(data);
	}

	/**
	 * In ice form: freeze the water underfoot ({@link #freezeUnderfoot}), trail
	 * snowflakes, and charge the glacier while it is toggled on.
	 */
	public static void tick(ServerPlayer player, PowerData data) {
		if (!formed(data))
			return;
		freezeUnderfoot(player);
		/* A faint trail of snowflakes. */
		if (player.tickCount % 10 == 0) {
			ServerLevel level = player.serverLevel();
			level.sendParticles(ParticleTypes.SNOWFLAKE, player.getX(), player.getY() + 1.0,
					player.getZ(), 4, 0.35, 0.6, 0.35, 0.01);
		}
		/* The glacier charges while toggled on, up to a full charge. */
		if (data.getToggle(SLOT_GLACIER))
			data.setCryoCharge(Math.min(MAX_CHARGE, data.getCryoCharge() + 1));
	}

	/**
	 * Water source blocks under and around the player turn to frosted ice, so
	 * a lake ices over as you cross it.
	 */
	private static void freezeUnderfoot(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		BlockPos under = player.blockPosition().below();
		for (int dx = -2; dx <= 2; dx++)
			for (int dz = -2; dz <= 2; dz++) {
				// This skips only the four corners of the 5x5 square, leaving 21 blocks.
				if (dx * dx + dz * dz > 5)
					continue;
				BlockPos at = under.offset(dx, 0, dz);
				BlockState state = level.getBlockState(at);
				if (state.getFluidState().isSource() && state.getFluidState().getType() == Fluids.WATER) {
					/* Frosted ice, not plain: it melts back on a timer, so the
					   trail is not permanent. */
					level.setBlock(at, Blocks.FROSTED_ICE.defaultBlockState(), 3);
					// The ice melts back after 60 to 99 ticks.
					level.scheduleTick(at, Blocks.FROSTED_ICE,
							60 + player.getRandom().nextInt(40));
				}
			}
	}

	/** Drops any held charge. */
	public static void clear(ServerPlayer player) {
		PowerData data = player.getData(GalririaAttachments.POWER.get());
		// Player data is written back only when a charge was actually dropped.
		if (data.getCryoCharge() > 0) {
			data.setCryoCharge(0);
			player.setData(GalririaAttachments.POWER.get(), data);
		}
	}

	/**
	 * Release the charged blast as a wall of ice ahead of the player, hurting
	 * and lifting everything it catches. The charge sets its size.
	 */
	public static boolean release(ServerPlayer player, PowerData data) {
		// charge runs from 0 to 1. It is zeroed before any effect, so a release always spends it.
		float charge = data.getCryoCharge() / (float) MAX_CHARGE;
		data.setCryoCharge(0);
		ServerLevel level = player.serverLevel();
		// With chill 1, an empty charge gives width 11 and a full charge gives power 2.5 and width
		// round(16.5) = 17.
		float power = Ice.chill(player) * (1.35f + charge * 1.15f);
		/* Along the ground, not up at your eyes. */
		Vec3 look = player.getLookAngle();
		Vec3 facing = new Vec3(look.x, 0, look.z);
		// When looking straight up or down there is no horizontal heading, so the wall faces +z.
		if (facing.lengthSqr() < 1.0E-4)
			facing = new Vec3(0, 0, 1);
		else
			facing = facing.normalize();
		// This is the horizontal perpendicular to facing, along which the wall spreads.
		Vec3 side = new Vec3(-facing.z, 0, facing.x);
		int width = Math.round(4 + 5 * power);
		int height = Math.round(4 + 5 * power);
		Vec3 base = player.position().add(facing.scale(3));
		for (int w = -width; w <= width; w++) {
			Vec3 column = base.add(side.scale(w));
			/* A wall, taller toward the middle. */
			int tall = Math.max(1, height - Math.abs(w) * height / (width + 1));
			BlockPos ground = Ice.groundAt(level, BlockPos.containing(column));
			for (int h = 0; h < tall; h++)
				Ice.freeze(level, ground.above(h + 1), h < 3);
		}
		/* Hurt and lift everything within the wall's reach. */
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(base, base).inflate(width, height, width), e -> e != player && e.isAlive())) {
			target.hurt(level.damageSources().playerAttack(player), 10 * power);
			target.setDeltaMovement(target.getDeltaMovement().add(0, 0.6, 0));
			// This makes the velocity change reach the client.
			target.hurtMarked = true;
		}
		level.playSound(null, player.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS,
				1.4f, 0.5f);
		level.sendParticles(ParticleTypes.SNOWFLAKE, base.x, base.y + 1, base.z,
				60, width * 0.4, 1.2, width * 0.4, 0.05);
		return true;
	}
}
