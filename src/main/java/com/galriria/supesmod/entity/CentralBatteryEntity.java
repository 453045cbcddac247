/*
 * A stationary, intangible entity that stores which corps it belongs to as a synched ordinal,
 * saved as an int. It zeroes its own motion every tick, cannot be hurt, picked or pushed, and
 * keeps a tall, wide culling box and a 512-block render distance.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.LanternColor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The in-world Central Battery of a Lantern corps. Stationary, intangible, and cannot be hurt.
 */
public class CentralBatteryEntity extends Entity {

	/**
	 * Stores the corps as a LanternColor ordinal.
	 */
	private static final EntityDataAccessor<Integer> CORPS =
			SynchedEntityData.defineId(CentralBatteryEntity.class, EntityDataSerializers.INT);

	public CentralBatteryEntity(EntityType<? extends CentralBatteryEntity> type, Level level) {
		super(type, level);
		// Turns off collision with blocks.
		this.noPhysics = true;
	}

	public void setCorps(LanternColor c) { entityData.set(CORPS, c.ordinal()); }

	public LanternColor corps() {
		// floorMod wraps any stored int, including a negative or an oversized one from a save,
		// into a valid ordinal; for example, -1 maps to the last colour.
		return LanternColor.values()[Math.floorMod(entityData.get(CORPS), LanternColor.values().length)];
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(CORPS, 0); }

	@Override
	public void tick() { super.tick(); setDeltaMovement(Vec3.ZERO); }

	@Override public boolean hurt(DamageSource source, float amount) { return false; }
	@Override public boolean isPickable() { return false; }
	@Override public boolean isPushable() { return false; }

	/** A large culling box so the tall battery stays rendered when its base is out of view. */
	@Override
	public AABB getBoundingBoxForCulling() {
		// A box 60 blocks wide and 80 tall from the base.
		return new AABB(getX() - 30, getY(), getZ() - 30, getX() + 30, getY() + 80, getZ() + 30);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double d) { return d < 512.0 * 512.0; }

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) { entityData.set(CORPS, tag.getInt("Corps")); }

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Corps", entityData.get(CORPS)); }
}
