package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.ThunderClap;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown shield in flight. It flies out, bouncing off blocks up to {@link #MAX_BOUNCES} times,
 * and recalls itself once it has travelled {@link #RANGE} blocks, run out of bounces, or been in
 * flight for {@link #PATIENCE} ticks. On the way back it homes in on the thrower and is caught
 * within {@link #CATCH} blocks of his eyes. If the thrower is gone or dead, the shield drops as
 * an item.
 */
public class ThrownShieldEntity extends Entity {

    /**
     * Synced so the client renderer knows which stack to draw.
     */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(ThrownShieldEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Synced because the client moves the shield itself and needs the flight phase.
     */
    private static final EntityDataAccessor<Boolean> DATA_RETURNING =
            SynchedEntityData.defineId(ThrownShieldEntity.class, EntityDataSerializers.BOOLEAN);

    private static final float DAMAGE = 8.0f;
    /** Max outbound travel before recalling (blocks). */
    public static final double RANGE = 16.0;

    private static final double OUT_SPEED = 2.1;
    private static final double HOME_SPEED = 2.8;
    /** Fraction of speed kept per block bounce. */
    private static final double BOUNCE_KEEP = 0.88;
    private static final int MAX_BOUNCES = 8;
    private static final int MAX_LEGS = 4;
    private static final double CLEARANCE = .05;
    /** Within this many blocks of the thrower's eyes, the shield returns and is caught. */
    private static final double CATCH = 1.4;
    /** Ticks (30s) in flight before the shield recalls itself. */
    private static final int PATIENCE = 600;

    private UUID owner;
    /** Outbound travel so far — once this reaches {@link #RANGE}, the shield auto-recalls. */
    private double travelled;
    private int bounces, life;
    private final Set<UUID> struck = new HashSet<>();

    public ThrownShieldEntity(EntityType<? extends ThrownShieldEntity> type, Level level) {
        super(type, level);
        noPhysics = true; // the entity moves/bounces by its own block-aware raycasts
    }

    public ThrownShieldEntity(Level level, Player thrower, ItemStack shield) {
        this(GalririaEntities.THROWN_SHIELD.get(), level);
        owner = thrower.getUUID();
        entityData.set(DATA_ITEM, shield.copy());
        Vec3 look = thrower.getLookAngle();
        // Starts 0.7 blocks ahead along the look vector and 0.15 below eye level.
        Vec3 eye = thrower.getEyePosition().add(look.scale(0.7)).subtract(0, 0.15, 0);
        setPos(eye.x, eye.y, eye.z);
        setDeltaMovement(look.normalize().scale(OUT_SPEED));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_ITEM, ItemStack.EMPTY);
        b.define(DATA_RETURNING, false);
    }

    /** The shield being carried — rendered and given back on catch. */
    public ItemStack shield() { return entityData.get(DATA_ITEM); }

    public boolean returning() { return entityData.get(DATA_RETURNING); }

    /** Switches the shield to homing back to its thrower. Idempotent. */
    public void recall() {
        // Clearing the hit set lets each mob be struck once on the way out and once more on the
        // way back.
        if (!returning()) { entityData.set(DATA_RETURNING, true); struck.clear(); }
    }

    @Override
    public void tick() {
        super.tick();

        // The client only extrapolates along the synced motion. Bounces, hits, catching and recall
        // all run on the server.
        if (level().isClientSide) {
            Vec3 m = getDeltaMovement();
            setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
            return;
        }

        // A thrower not found in this level, whether logged out or in another dimension, counts as
        // gone, and the shield drops.
        Player thrower = owner == null ? null : level().getPlayerByUUID(owner);
        if (thrower == null || !thrower.isAlive()) {
            drop();
            return;
        }
        if (++life > PATIENCE) recall();

        // Only checked while the shield is still flying out.
        if (!returning()) {
            ThunderClap.check(this);
            // Stop here if the shield was removed during the check, so a removed entity never
            // moves, strikes or is caught.
            if (!isAlive()) return;
        }

        // Position before moving. strike() sweeps from here to the new position.
        Vec3 before = position();
        if (returning()) flyHome(thrower);
        else flyOut();

        strike(thrower, before);

        // Catching only happens on the return leg, so passing the thrower's head on the way out
        // does nothing.
        if (returning() && position().distanceTo(thrower.getEyePosition()) <= CATCH) {
            give(thrower);
        }
    }

    // ---- flight -------------------------------------------------------------------------

    /** Moves one tick's worth along the current velocity, reflecting off blocks it runs into. */
    private void flyOut() {
        double budget = 1.0;
        // Caps the number of reflections in one tick, for example in tight corners. Any budget
        // left after MAX_LEGS legs is dropped.
        for (int leg = 0; leg < MAX_LEGS && budget > 1e-4; leg++) {
            Vec3 a = position(), v = getDeltaMovement();
            Vec3 wanted = v.scale(budget);
            if (wanted.lengthSqr() < 1e-8) break;

            BlockHitResult hit = level().clip(new ClipContext(a, a.add(wanted),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));

            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 at = hit.getLocation();
                double used = a.distanceTo(at);
                travelled += used;
                // Budget is the fraction of this tick's motion still unspent. At speed 2.1, a wall
                // 1.05 blocks away uses half the budget, and the rest goes into the next leg. The
                // max() avoids dividing by zero at rest.
                budget -= used / Math.max(1e-6, v.length());

                Direction face = hit.getDirection();
                Vec3 n = Vec3.atLowerCornerOf(face.getNormal());
                // Reflects the velocity across the face normal as v - 2(v·n)n, then keeps 88% of
                // the speed. For example, v = (2, 0, 0) hitting a face with n = (-1, 0, 0) gives
                // (-2, 0, 0), which becomes (-1.76, 0, 0).
                Vec3 bounced = v.subtract(n.scale(2 * v.dot(n))).scale(BOUNCE_KEEP);
                setDeltaMovement(bounced);
                // Nudges the shield off the face so the next leg's clip does not start on the
                // surface and hit it again at once.
                Vec3 ease = at.add(n.scale(CLEARANCE));
                setPos(ease.x, ease.y, ease.z);

                level().playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                        SoundSource.PLAYERS, 0.4f, 1.9f);

                // 0.04 is a squared length, so this means a speed under 0.2 blocks per tick. From
                // the launch speed of 2.1, eight bounces still leave about 0.75.
                if (++bounces >= MAX_BOUNCES || bounced.lengthSqr() < 0.04) { recall(); return; }
            } else {
                travelled += wanted.length();
                setPos(a.x + wanted.x, a.y + wanted.y, a.z + wanted.z);
                break;
            }
        }
        // Range counts the whole bounced path, not the straight-line distance from the thrower.
        if (travelled >= RANGE) recall();
    }

    private void flyHome(Player thrower) {
        // Aims a quarter block below the eyes, while the catch test measures to the eyes
        // themselves.
        Vec3 target = thrower.getEyePosition().subtract(0, 0.25, 0);
        Vec3 toward = target.subtract(position());
        double distance = toward.length();
        // Within one step, move exactly onto the target instead of overshooting. At distance 2 it
        // moves 2; at distance 10 it moves 2.8.
        Vec3 next = distance <= HOME_SPEED || distance < 1e-4 ? toward : toward.normalize().scale(HOME_SPEED);
        setDeltaMovement(next);
        setPos(getX() + next.x, getY() + next.y, getZ() + next.z);
    }

    /** Smears a box along this tick's motion, so fast outbound + homing-return motion never tunnels cleanly through a thin mob. */
    private void strike(Player thrower, Vec3 before) {
        // Joins the current box with the box moved back to the start of the tick, covering the
        // whole path travelled this tick.
        AABB swept = getBoundingBox().minmax(getBoundingBox().move(before.subtract(position())));
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, swept.inflate(0.4),
                e -> e != thrower && e.isAlive())) {
            // Set.add is false for mobs already hit, so each mob is hurt at most once per leg.
            if (struck.add(living.getUUID())) {
                living.hurt(damageSources().thrown(this, thrower), DAMAGE);
                level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK,
                        SoundSource.PLAYERS, 0.8f, 1.3f);
            }
        }
    }

    // ---- catch / loss -------------------------------------------------------------------

    /** Returns the shield to the thrower's main hand or inventory, or drops it at his feet. */
    private void give(Player thrower) {
        ItemStack back = shield().copy();
        if (!back.isEmpty()) {
            // The shield goes to an empty main hand first, then to the inventory, and only if both
            // are full is it dropped at the thrower's feet.
            if (thrower.getMainHandItem().isEmpty()) {
                thrower.setItemInHand(InteractionHand.MAIN_HAND, back);
            } else if (!thrower.getInventory().add(back)) {
                thrower.drop(back, false);
            }
        }
        level().playSound(null, thrower.blockPosition(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.8f, 1.1f);
        discard();
    }

    /** The thrower is gone or dead → the shield drops here as an item. */
    private void drop() {
        ItemStack gone = shield().copy();
        // ItemEntity is only spawned on the server. An empty stack drops nothing.
        if (!gone.isEmpty() && level() instanceof ServerLevel) {
            level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), gone));
        }
        discard();
    }

    @Override public boolean isPickable() { return false; } // catching is by proximity, not by block-targeting

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Travelled and Bounces are saved so a reloaded shield keeps its remaining range and
        // bounce allowance.
        tag.put("Shield", shield().saveOptional(registryAccess()));
        tag.putBoolean("Returning", returning());
        tag.putDouble("Travelled", travelled);
        tag.putInt("Bounces", bounces);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_ITEM, ItemStack.parseOptional(registryAccess(), tag.getCompound("Shield")));
        entityData.set(DATA_RETURNING, tag.getBoolean("Returning"));
        travelled = tag.getDouble("Travelled");
        bounces = tag.getInt("Bounces");
        // Without a saved Owner, the next server tick drops the shield as an item.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) { return d < 64.0 * 64.0; }
}
