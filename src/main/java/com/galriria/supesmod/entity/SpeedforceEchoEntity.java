package com.galriria.supesmod.entity;

import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An echo of the runner that circles them while they are in the Speed Force.
 *
 * It runs a loop around its owner whose radius swells and shrinks over time. Once the owner's Speed Force
 * time falls within {@link #TOUCH_TICKS} of running out, it leaves the loop and stands facing them. It is
 * removed when the owner is gone, in another level, or no longer in the Speed Force.
 */
public class SpeedforceEchoEntity extends Entity {

    /**
     * Synced so clients can tell whose echo this is.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(SpeedforceEchoEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(SpeedforceEchoEntity.class, EntityDataSerializers.INT);

    /** Synced state. 0 = {@link #RUNNING}, 1 = {@link #FACING}. */
    public static final int RUNNING = 0;
    public static final int FACING = 1;

    /** Within this many ticks of running out, the echo leaves the loop and comes calling. */
    public static final int TOUCH_TICKS = 200;

    /** Distance travelled along the loop each tick. */
    private static final double SPEED = 0.95;
    private static final double RADIUS = 13.0;
    /** How far the loop breathes in and out over time. */
    private static final double SWING = 4.0;
    /** Distance in front of the owner while facing them. */
    private static final double FACE_GAP = 1.35;

    /**
     * Loop angle in radians. It is kept only on the server and saved, so a reloaded echo resumes
     * its place on the loop.
     */
    private float angle;

    public SpeedforceEchoEntity(EntityType<? extends SpeedforceEchoEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public SpeedforceEchoEntity(Level level, Player owner) {
        this(GalririaEntities.SPEEDFORCE_ECHO.get(), level);
        entityData.set(DATA_OWNER, Optional.of(owner.getUUID()));
        // Starts on the loop at the owner's facing, converted from degrees.
        this.angle = owner.getYRot() * Mth.DEG_TO_RAD;
        Vec3 at = place(owner, RADIUS);
        setPos(at.x, at.y, at.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_STATE, RUNNING);
    }

    @Nullable
    public UUID ownerId() {
        return entityData.get(DATA_OWNER).orElse(null);
    }

    public int state() {
        return entityData.get(DATA_STATE);
    }

    public boolean lit() {
        return state() == FACING;
    }

    private Vec3 place(Player owner, double radius) {
        // Sits 0.1 above the owner's feet height.
        return new Vec3(owner.getX() + Math.cos(angle) * radius, owner.getY() + 0.1,
                owner.getZ() + Math.sin(angle) * radius);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }

        UUID id = ownerId();
        Player owner = id == null ? null : level().getPlayerByUUID(id);
        // A missing owner, a non-server player or an owner in another level removes the echo.
        if (!(owner instanceof ServerPlayer runner) || runner.level() != level()) {
            discard();
            return;
        }
        long until = runner.getData(GalririaAttachments.SPEEDFORCE_UNTIL.get());
        // Zero or less means the owner is not in the Speed Force.
        if (until <= 0) {
            discard();
            return;
        }
        long left = until - level().getGameTime();

        // TOUCH_TICKS = 200 ticks is 10 seconds at 20 ticks per second.
        if (left > TOUCH_TICKS) {
            run(runner);
        } else {
            stand(runner);
        }
    }

    /** The loop around the owner. */
    private void run(ServerPlayer owner) {
        // Fixed angular step per tick; the radius swings with tickCount.
        angle += (float) (SPEED / RADIUS);
        // The step is 0.95 / 13 ≈ 0.073 rad a tick, about 86 ticks a lap. The radius runs 9 to 17
        // over about 2π / 0.031 ≈ 203 ticks.
        double radius = RADIUS + Math.sin(tickCount * 0.031) * SWING;
        Vec3 at = place(owner, radius);
        setPos(at.x, at.y, at.z);
        // By Minecraft's yaw convention, angle + 90° points the echo inward at the owner at the
        // loop's centre.
        setYRot((float) Math.toDegrees(angle) + 90f);
        setYHeadRot(getYRot());
        // Sparks every other tick.
        if (level() instanceof ServerLevel level && tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.0, getZ(),
                    3, 0.2, 0.6, 0.2, 0.02);
        }
    }

    /** Leaves the loop once, with a flash and sound, and stands in front of the owner facing them. */
    private void stand(ServerPlayer owner) {
        // The state check makes the flash and sound play only on the first facing tick. Nothing
        // here sets the state back to RUNNING.
        if (state() != FACING) {
            entityData.set(DATA_STATE, FACING);
            if (level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 3, 0.1, 0.2, 0.1, 0);
                level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.PLAYERS, 1.2f, 0.7f);
            }
        }
        float yaw = owner.getYRot();
        double rad = Math.toRadians(yaw);
        // (−sin yaw, cos yaw) is the owner's look direction, so the echo stands 1.35 blocks in
        // front of them.
        setPos(owner.getX() - Math.sin(rad) * FACE_GAP, owner.getY(), owner.getZ() + Math.cos(rad) * FACE_GAP);
        // Turned 180° so it looks back at the owner.
        setYRot(yaw + 180f);
        setYHeadRot(getYRot());
        if (level() instanceof ServerLevel level && tickCount % 3 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.2, getZ(), 2, 0.25, 0.5, 0.25, 0.01);
        }
    }

    @Override
    public boolean isPickable() {
        // Can't be targeted, hit or collided with, so it never blocks the runner.
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerId() != null) {
            entityData.get(DATA_OWNER).ifPresent(id -> tag.putUUID("Owner", id));
        }
        tag.putInt("State", state());
        tag.putFloat("Angle", angle);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        // Restores the state as saved, so an echo already facing stays lit after a reload.
        entityData.set(DATA_STATE, tag.getInt("State"));
        angle = tag.getFloat("Angle");
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // Renders out to 128 blocks; the check uses a squared distance.
        return dist < 128 * 128;
    }
}
