/*
 * A straight-flying power projectile that detonates at the first block or entity it meets, or is
 * removed after 100 ticks of flight. Its blast type id, charge and tint are kept in synched entity
 * data, so the client draws its trail from the same values the server uses to detonate, and all
 * three go into save data. On the server, detonate() breaks blocks in a sphere when the type and
 * destruction rule allow it. It then hurts and knocks back living entities around the impact,
 * scaled by distance, sends coloured particles and a sound, and removes the blast. The owner is
 * left out of both hit detection and blast damage.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.BlastType;
import com.galriria.supesmod.power.GalririaRules;
import com.galriria.supesmod.registry.GalririaEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A power projectile whose look and effect come from its {@link BlastType} and charge.
 */
public class BlastProjectile extends Projectile {

	/**
	 * Holds the blast type as its id string, which blastType() turns back into a BlastType.
	 */
	private static final EntityDataAccessor<String> DATA_TYPE = SynchedEntityData.defineId(BlastProjectile.class, EntityDataSerializers.STRING);
	/**
	 * Charge scales the radius and damage from the type, and also the shockwave push and the
	 * impact sound pitch.
	 */
	private static final EntityDataAccessor<Float> DATA_CHARGE = SynchedEntityData.defineId(BlastProjectile.class, EntityDataSerializers.FLOAT);
	// 0 = use the blast type's default look; nonzero = tint itself, and its impact, to this rgb.
	private static final EntityDataAccessor<Integer> DATA_TINT = SynchedEntityData.defineId(BlastProjectile.class, EntityDataSerializers.INT);

	/**
	 * Counts ticks flown without a hit. It is not saved, so a reloaded blast starts counting from
	 * zero.
	 */
	private int life;

	/**
	 * Leaves type, charge and tint at their defined defaults (ENERGY, 1, no tint) until the
	 * setters or readAdditionalSaveData change them.
	 */
	public BlastProjectile(EntityType<? extends BlastProjectile> type, Level level) {
		super(type, level);
	}

	/**
	 * Starts at the shooter's x/z, 0.2 below eye height. No motion is set here, so the blast only
	 * travels once a caller gives it a delta movement.
	 */
	public BlastProjectile(Level level, LivingEntity shooter, BlastType type, float charge) {
		super(GalririaEntities.BLAST_PROJECTILE.get(), level);
		setOwner(shooter);
		setPos(shooter.getX(), shooter.getEyeY() - 0.2, shooter.getZ());
		entityData.set(DATA_TYPE, type.id());
		entityData.set(DATA_CHARGE, charge);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_TYPE, BlastType.ENERGY.id());
		builder.define(DATA_CHARGE, 1F);
		builder.define(DATA_TINT, 0);
	}

	/** Gives this blast its own trail and impact colour. 0 reverts it to its type's default colour. */
	public void setTint(int rgb) { entityData.set(DATA_TINT, rgb & 0xFFFFFF); }

	public int tint() { return entityData.get(DATA_TINT); }

	public BlastType blastType() {
		// Any id that byId doesn't resolve falls back to ENERGY, so rendering and detonation
		// always have a type.
		BlastType t = BlastType.byId(entityData.get(DATA_TYPE));
		return t == null ? BlastType.ENERGY : t;
	}

	public float charge() { return entityData.get(DATA_CHARGE); }

	@Override
	public void tick() {
		// The hit test runs before moving and covers the whole move vector, so a hit detonates the
		// blast before it can pass through the target. Non-pickable entities and the owner are
		// ignored.
		super.tick();
		HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, e -> e != getOwner() && e.isPickable());
		if (hit.getType() != HitResult.Type.MISS) {
			onHit(hit);
			return;
		}
		// Moves by its own motion each tick, with no gravity or drag applied here, so the path
		// stays straight.
		setPos(getX() + getDeltaMovement().x, getY() + getDeltaMovement().y, getZ() + getDeltaMovement().z);
		if (level().isClientSide) spawnTrail();
		// Counts up after the trail is drawn, so the blast is discarded on its 101st tick without
		// a hit.
		if (++life > 100) discard();
	}

	private void spawnTrail() {
		BlastType type = blastType();
		// Both smash types draw a ring instead of a dust trail.
		if (type == BlastType.SMASH || type == BlastType.POWER_SMASH) {
			// A shockwave: a ring perpendicular to flight.
			spawnShockwaves();
			return;
		}
		int told = tint();
		// Leaves one dust particle per tick at the current position, using the tint if set or else
		// the type's glow colour.
		int rgb = told != 0 ? told : type.glowColor();
		// Splits 0xRRGGBB into 0..1 channels, e.g. 0xFF8000 gives (1.0, 0.502, 0.0).
		Vector3f color = new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
		level().addParticle(new DustParticleOptions(color, 1.4F), getX(), getY(), getZ(), 0, 0, 0);
	}

	/** An expanding ring of particles perpendicular to the shot's flight, every other tick. */
	private void spawnShockwaves() {
		Vec3 travel = getDeltaMovement();
		// Hardly moving means there is no direction to build the ring around, so nothing is drawn.
		if (travel.lengthSqr() < 1.0e-4) return;
		Vec3 forward = travel.normalize();
		// Two vectors spanning the plane we want the ring in, perpendicular to flight.
		Vec3 side = Math.abs(forward.y) > 0.95 ? new Vec3(1, 0, 0).cross(forward).normalize() : new Vec3(0, 1, 0).cross(forward).normalize();
		// side is built from (1,0,0) when flight is within about 18° of vertical, because crossing
		// (0,1,0) with a near-vertical direction gives a vector close to zero. up then completes a
		// unit pair perpendicular to flight and to side.
		Vec3 up = forward.cross(side).normalize();
		// Only even values of life draw, so a ring appears every second tick.
		if (life % 2 != 0) return;
		int points = 18;
		// Particles start on a small ring and are pushed outward; more charge pushes harder.
		double radius = 0.35;
		// Charge 1 gives a push of 0.26 and charge 2 gives 0.36.
		double push = 0.16 + 0.10 * charge();
		for (int i = 0; i < points; i++) {
			// Spaces the 18 points 20° apart around a full circle.
			double a = (i / (double) points) * Math.PI * 2.0;
			double cos = Math.cos(a), sin = Math.sin(a);
			Vec3 outward = side.scale(cos).add(up.scale(sin));
			Vec3 at = position().add(outward.scale(radius));
			// Power smash alternates pink and purple dust around the ring.
			if (blastType() == BlastType.POWER_SMASH) {
				// Even points are pink and odd points purple, nine of each.
				boolean pink = (i & 1) == 0;
				level().addParticle(new DustParticleOptions(pink ? new Vector3f(1F, 0.55F, 0.94F) : new Vector3f(0.6F, 0.16F, 0.91F), 1.6F),
						at.x, at.y, at.z, outward.x * push, outward.y * push, outward.z * push);
			} else {
				// Plain SMASH uses cloud particles.
				level().addParticle(ParticleTypes.CLOUD, at.x, at.y, at.z, outward.x * push, outward.y * push, outward.z * push);
			}
		}
		// A flash at the centre of the ring.
		level().addParticle(ParticleTypes.FLASH, getX(), getY(), getZ(), 0, 0, 0);
	}

	@Override
	protected void onHitEntity(EntityHitResult result) {
		super.onHitEntity(result);
		// Detonates at the struck entity's position, not at the exact hit point.
		detonate(result.getEntity().position());
	}

	@Override
	protected void onHit(HitResult result) {
		super.onHit(result);
		// An entity hit has already detonated (and removed) the blast.
		if (!level().isClientSide && !isRemoved()) detonate(result.getLocation());
	}

	/** Destroys every block inside the blast radius, without drops, except unbreakable ones. */
	private static void wreck(ServerLevel level, BlockPos centre, float radius) {
		// The cube spans ±ceil(radius). For radius 2.5, r is 3, so 7×7×7 offsets are checked and
		// those farther than 2.5 from the centre are skipped.
		int r = (int) Math.ceil(radius);
		for (int dx = -r; dx <= r; dx++)
			for (int dy = -r; dy <= r; dy++)
				for (int dz = -r; dz <= r; dz++) {
					if (Math.sqrt((double) dx * dx + dy * dy + dz * dz) > radius) continue;
					BlockPos pos = centre.offset(dx, dy, dz);
					BlockState state = level.getBlockState(pos);
					// A negative destroy speed marks unbreakable blocks such as bedrock. Air is
					// skipped because there is nothing to break.
					if (state.isAir() || state.getDestroySpeed(level, pos) < 0) continue;
					level.destroyBlock(pos, false);
				}
	}

	private void detonate(Vec3 at) {
		// The client only removes its copy. Damage, block changes, particles and sound all come
		// from the server.
		if (level().isClientSide) { discard(); return; }
		ServerLevel level = (ServerLevel) level();
		BlastType type = blastType();
		float charge = charge();
		float radius = type.radiusAt(charge);
		float damage = type.damageAt(charge);
		Entity owner = getOwner();
		if (type.breaksBlocks() && GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level())) {
			wreck(level, BlockPos.containing(at), radius);
		}
		// The area is a box, so targets in its corners lie beyond radius. Their falloff clamps to
		// 0, yet they still take 40% damage and get no knockback. For example, with radius 4 a
		// target 2 away has falloff 0.5, takes 70% damage and gets knockback 0.6.
		AABB area = new AABB(at, at).inflate(radius);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> e != owner)) {
			double falloff = 1.0 - Math.min(1.0, target.position().distanceTo(at) / radius);
			float dealt = (float) (damage * (0.4 + 0.6 * falloff));
			// Credits a player owner with the hit; any other owner, or none, gives magic damage.
			target.hurt(owner instanceof ServerPlayer sp ? damageSources().playerAttack(sp) : damageSources().magic(), dealt);
			target.knockback(1.2 * falloff, at.x - target.getX(), at.z - target.getZ());
			// Marks the velocity change so it is synced to the client.
			target.hurtMarked = true;
			if (type.ignites()) target.igniteForSeconds(5);
		}
		int told = tint();
		// With a tint, the core colour is the tint 60% of the way to white, e.g. 0xFF0000 gives
		// 0xFF9999.
		int coreRgb = told != 0 ? mixToWhite(told, 0.6F) : type.coreColor();
		int glowRgb = told != 0 ? told : type.glowColor();
		Vector3f core = new Vector3f(((coreRgb >> 16) & 0xFF) / 255f, ((coreRgb >> 8) & 0xFF) / 255f, (coreRgb & 0xFF) / 255f);
		Vector3f glow = new Vector3f(((glowRgb >> 16) & 0xFF) / 255f, ((glowRgb >> 8) & 0xFF) / 255f, (glowRgb & 0xFF) / 255f);
		// For radius 2.5 this sends 100 glow and 50 core particles.
		int count = (int) (40 * radius);
		level.sendParticles(new DustParticleOptions(glow, 2.6F), at.x, at.y, at.z, count, radius * 0.4, radius * 0.4, radius * 0.4, 0.05);
		level.sendParticles(new DustParticleOptions(core, 1.8F), at.x, at.y, at.z, count / 2, radius * 0.3, radius * 0.3, radius * 0.3, 0.05);
		// Pitch falls as charge rises: charge 1 gives 1.0 and charge 2 gives 0.6.
		level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
				1.0F, 1.4F - 0.4F * charge);
		discard();
	}

	private static int mixToWhite(int rgb, float t) {
		// Blends each channel toward 255 by t. t=0 leaves the colour as is and t=1 gives white.
		int r = Math.round(((rgb >> 16) & 0xFF) * (1 - t) + 255 * t);
		int g = Math.round(((rgb >> 8) & 0xFF) * (1 - t) + 255 * t);
		int b = Math.round((rgb & 0xFF) * (1 - t) + 255 * t);
		return (r << 16) | (g << 8) | b;
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putString("BlastType", entityData.get(DATA_TYPE));
		tag.putFloat("Charge", entityData.get(DATA_CHARGE));
		tag.putInt("Tint", entityData.get(DATA_TINT));
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Only keys that are present are applied, so missing ones keep their defined defaults.
		if (tag.contains("BlastType")) entityData.set(DATA_TYPE, tag.getString("BlastType"));
		if (tag.contains("Charge")) entityData.set(DATA_CHARGE, tag.getFloat("Charge"));
		if (tag.contains("Tint")) entityData.set(DATA_TINT, tag.getInt("Tint"));
	}

	/**
	 * The blast renders up to 128 blocks away.
	 */
	@Override
	public boolean shouldRenderAtSqrDistance(double dist) { return dist < 128.0 * 128.0; }
}
