/*
 * Runs an opening whose size grows with a server-side age counter and lets its owner, if a
 * speedster, enter the Speed Force by standing near it. Openness and the negative flag are synced
 * to clients. Saving stores the age, and loading rebuilds openness from it, so a reloaded portal
 * keeps its size.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.SpeedforceTravel;
import com.galriria.supesmod.power.Speedster;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An opening into the Speed Force. It grows open over {@link #OPEN_TICKS} ticks; when its owner, being a
 * speedster, comes near it, they enter the Speed Force.
 */
public class SpeedPortalEntity extends Entity {

    private static final EntityDataAccessor<Float> DATA_OPEN =
            SynchedEntityData.defineId(SpeedPortalEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Set only at construction or load; nothing shown changes it afterwards.
     */
    private static final EntityDataAccessor<Boolean> DATA_NEGATIVE =
            SynchedEntityData.defineId(SpeedPortalEntity.class, EntityDataSerializers.BOOLEAN);

    public static final float RADIUS = 3.2f;
    private static final int OPEN_TICKS = 24;

    /**
     * Server-only tick count, not synced; it drives both openness and the fourth-tick owner check.
     */
    private int age;
    /**
     * When this is null, no player can match at the owner check, because a player's UUID never
     * equals null.
     */
    private UUID owner;

    public SpeedPortalEntity(EntityType<? extends SpeedPortalEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public SpeedPortalEntity(Level level, Vec3 at, float yaw, boolean negative, UUID owner) {
        this(GalririaEntities.SPEED_PORTAL.get(), level);
        this.owner = owner;
        setPos(at.x, at.y, at.z);
        setYRot(yaw);
        entityData.set(DATA_NEGATIVE, negative);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OPEN, 0f);
        builder.define(DATA_NEGATIVE, false);
    }

    public float openness() {
        return entityData.get(DATA_OPEN);
    }

    public boolean negative() {
        return entityData.get(DATA_NEGATIVE);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }
        age++;
        // age/24 adds 1/24 each tick and reaches exactly 1 at age 24; after that openness is left
        // at 1.
        if (age <= OPEN_TICKS) {
            entityData.set(DATA_OPEN, age / (float) OPEN_TICKS);
        }
        // The scan runs only when age is a multiple of 4, such as 4, 8 and 12, not every tick.
        if (age % 4 != 0) {
            return;
        }
        // A zero-size box inflated by RADIUS*0.6 is a cube reaching 1.92 blocks from the centre on
        // each axis.
        for (Entity e : level().getEntities(this,
                new AABB(position(), position()).inflate(RADIUS * 0.6))) {
            if (e instanceof ServerPlayer player && player.getUUID().equals(owner)
                    && Speedster.isSpeedster(player)) {
                SpeedforceTravel.enter(player);
                // Stops after the first match; the portal itself stays in place.
                return;
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", age);
        tag.putBoolean("Negative", negative());
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        // The min cap keeps a saved age of 30 at openness 1 rather than 1.25.
        entityData.set(DATA_OPEN, Math.min(age, OPEN_TICKS) / (float) OPEN_TICKS);
        entityData.set(DATA_NEGATIVE, tag.getBoolean("Negative"));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // This compares squared distances, so the limit is 128 blocks.
        return dist < 128 * 128;
    }

    @Override
    public boolean isPickable() {
        return false;
    }
}
