/*
 * Thrown projectiles of three kinds, set through static factories and held in a synched kind int;
 * each kind falls at its own gravity. A stuck ember skips normal flight, gives off flame and
 * explodes when its fuse runs out. Anything else flies as a normal throwable and is removed after
 * 200 ticks on the server. On a hit, the kind picks the outcome: a spike deals 9 damage or breaks
 * on a block, an ember ignites and sticks, and anything else smashes the area with particles of
 * its block. Only the kind goes into save data.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.registry.GalririaEntities;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown projectile: a boulder that smashes on impact, a spike that pierces, or an ember
 * that ignites and sticks where it lands, exploding once its fuse runs out.
 */
public class GammaProjectile extends ThrowableProjectile {

	/**
	 * Any kind value other than SPIKE or EMBER takes the default boulder branch in every switch.
	 */
	public static final int BOULDER = 0;
	public static final int SPIKE = 1;
	public static final int EMBER = 2;

	private static final EntityDataAccessor<Integer> KIND =
			SynchedEntityData.defineId(GammaProjectile.class, EntityDataSerializers.INT);
	/**
	 * The block whose particles a boulder scatters when it smashes. It stays stone unless
	 * boulder() sets it.
	 */
	private static final EntityDataAccessor<BlockState> BLOCK =
			SynchedEntityData.defineId(GammaProjectile.class, EntityDataSerializers.BLOCK_STATE);
	/**
	 * Synched so the client's tick also skips flight once the ember has stuck.
	 */
	private static final EntityDataAccessor<Boolean> STUCK =
			SynchedEntityData.defineId(GammaProjectile.class, EntityDataSerializers.BOOLEAN);

	/** Ticks a stuck ember burns before it explodes. */
	private static final int FUSE = 40;

	/**
	 * Counts down only on the server, only while stuck, and is not saved.
	 */
	private int fuse = FUSE;
	/**
	 * Flight ticks counted on the server for the 200-tick limit.
	 */
	private int age;

	public GammaProjectile(EntityType<? extends GammaProjectile> type, Level level) { super(type, level); }

	private GammaProjectile(Level level, LivingEntity thrower, int kind) {
		super(GalririaEntities.GAMMA_PROJECTILE.get(), thrower, level);
		this.entityData.set(KIND, kind);
	}

	public static GammaProjectile boulder(Level level, LivingEntity thrower, BlockState made) {
		GammaProjectile p = new GammaProjectile(level, thrower, BOULDER);
		p.entityData.set(BLOCK, made);
		return p;
	}

	public static GammaProjectile spike(Level level, LivingEntity thrower) {
		return new GammaProjectile(level, thrower, SPIKE);
	}

	public static GammaProjectile ember(Level level, LivingEntity thrower) {
		return new GammaProjectile(level, thrower, EMBER);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(KIND, BOULDER);
		builder.define(BLOCK, Blocks.STONE.defaultBlockState());
		builder.define(STUCK, false);
	}

	public int kind() { return this.entityData.get(KIND); }
	public BlockState block() { return this.entityData.get(BLOCK); }
	public boolean stuck() { return this.entityData.get(STUCK); }

	@Override
	protected double getDefaultGravity() {
		// Spikes fall least, so they fly flattest. Embers fall at 0.05, and boulders or unknown
		// kinds at 0.045.
		return switch (kind()) {
			case SPIKE -> 0.015;
			case EMBER -> 0.05;
			default -> 0.045;
		};
	}

	@Override
	public void tick() {
		// Skips super.tick, so a stuck ember neither moves nor collides nor ages. On the client it
		// does nothing at all.
		if (stuck()) {
			if (level() instanceof ServerLevel level) {
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
						getX(), getY() + 0.1, getZ(), 1, 0.05, 0.05, 0.05, 0.01);
				// Decrements first, so the explosion comes on the 40th server tick after sticking.
				if (--fuse <= 0) {
					// Each ember goes off on its own once its fuse has burnt down.
					level.explode(getOwner(), getX(), getY(), getZ(), 2.2F, true,
							net.minecraft.world.level.Level.ExplosionInteraction.NONE);
					discard();
				}
			}
			return;
		}
		super.tick();
		// Discards on the 201st flight tick.
		if (!level().isClientSide && ++age > 200) discard();
	}

	@Override
	protected void onHitEntity(EntityHitResult result) {
		super.onHitEntity(result);
		// The thrower is never affected, and the client makes no changes.
		if (level().isClientSide || result.getEntity() == getOwner()) return;
		switch (kind()) {
			case SPIKE -> {
				result.getEntity().hurt(damageSources().thrown(this, getOwner()), 9F);
				discard();
			}
			case EMBER -> {
				// Set the target alight and stick in place.
				result.getEntity().igniteForSeconds(4);
				// Sticks where it is, since only a block hit moves it.
				stick();
			}
			default -> smash();
		}
	}

	@Override
	protected void onHitBlock(BlockHitResult result) {
		super.onHitBlock(result);
		if (level().isClientSide) return;
		switch (kind()) {
			case SPIKE -> {
				level().playSound(null, blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.8F, 1.2F);
				discard();
			}
			case EMBER -> {
				// Sit just off the struck face and stick there.
				Vec3 at = result.getLocation().add(Vec3.atLowerCornerOf(result.getDirection().getNormal()).scale(0.08));
				setPos(at.x, at.y, at.z);
				stick();
			}
			default -> smash();
		}
	}

	@Override
	protected void onHit(net.minecraft.world.phys.HitResult result) { super.onHit(result); }

	private void stick() {
		// The ember then sits still without falling, and tick switches to the fuse branch.
		this.entityData.set(STUCK, true);
		setDeltaMovement(Vec3.ZERO);
		setNoGravity(true);
	}

	/** The boulder: damages everything nearby and throws it back. */
	private void smash() {
		// Runs only on the server.
		if (!(level() instanceof ServerLevel level)) return;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(position(), position()).inflate(3.0), e -> e != getOwner() && e.isAlive())) {
			e.hurt(damageSources().thrown(this, getOwner()), 20F);
			Vec3 away = e.position().subtract(position());
			Vec3 flat = new Vec3(away.x, 0, away.z);
			// Pushes sideways 1.4 away from the impact with a 0.6 lift. An entity directly above
			// or below gets only the lift, since a near-zero horizontal vector can't be
			// normalised.
			flat = flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize().scale(1.4);
			e.setDeltaMovement(flat.x, 0.6, flat.z);
			e.hurtMarked = true;
		}
		level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
				net.minecraft.core.particles.ParticleTypes.BLOCK, block()),
				getX(), getY() + 0.5, getZ(), 120, 1.2, 1.2, 1.2, 0.2);
		level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2F, 0.7F);
		discard();
	}

	/**
	 * Block, stuck state, fuse and age are not stored, so they load at their defaults.
	 */
	@Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("Kind", kind()); }
	@Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); this.entityData.set(KIND, tag.getInt("Kind")); }
}
