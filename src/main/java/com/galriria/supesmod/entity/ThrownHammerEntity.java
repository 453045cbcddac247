package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.HammerThrow;
import com.galriria.supesmod.power.ThorRecall;
import com.galriria.supesmod.power.ThunderClap;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown hammer. It flies out to a point along its thrower's look, strikes whatever living
 * thing it passes through, and flies back to hand when recalled. If the thrower is gone it
 * drops as an item.
 */
public class ThrownHammerEntity extends Entity {

    /**
     * The synced stack is what gets handed back or dropped. It is a copy of the stack passed at
     * throw time.
     */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(ThrownHammerEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Only ever set to true at runtime. A load may restore it from the save.
     */
    private static final EntityDataAccessor<Boolean> DATA_RETURNING =
            SynchedEntityData.defineId(ThrownHammerEntity.class, EntityDataSerializers.BOOLEAN);

    /** The thrower's UUID, synced to clients. */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(ThrownHammerEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /** tick of the last blow per entity; blows closer together than REHIT ticks are skipped. */
    private final Map<UUID, Integer> lastHit = new HashMap<>();
    /**
     * The same entity takes at most one blow per 10 ticks (0.5 s) in each direction of flight.
     */
    private static final int REHIT = 10;
    /** damage per blow. */
    private static final float DAMAGE = 8.0f;

    /** how far a hammer can be thrown. */
    public static final float MAX_REACH = 64.0f;
    /** the shortest throw distance. */
    public static final float MIN_REACH = 3.0f;
    /** the reach a throw opens at, before scrolling pushes it out. */
    private static final float START_REACH = 14.0f;
    /** how far one scroll notch moves the throw distance. */
    public static final float REACH_STEP = 3.0f;

    /**
     * Both speeds are in blocks per tick. The hammer moves home faster than it flies out.
     */
    private static final double OUT_SPEED = 2.4;
    private static final double HOME_SPEED = 3.2;
    /** how close to it you must be to catch your hammer. */
    private static final double CATCH = 1.6;
    /** ticks out before it comes home on its own. */
    private static final int PATIENCE = 1200 + 600;

    /**
     * This field is the server's copy and is saved. DATA_OWNER is set only by the throwing
     * constructor and is not restored on load, so syncedOwner() is empty after a reload.
     */
    private UUID owner;
    /** how far along the thrower's look the hammer flies. */
    private float reach = START_REACH;
    /**
     * Ticks since spawn or load. It is not saved, and the lastHit timestamps are measured against
     * it.
     */
    private int life;

    public ThrownHammerEntity(EntityType<? extends ThrownHammerEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true; // it steers itself; it is not under gravity
    }

    public ThrownHammerEntity(Level level, Player thrower, ItemStack hammer) {
        this(GalririaEntities.THROWN_HAMMER.get(), level);
        owner = thrower.getUUID();
        entityData.set(DATA_OWNER, Optional.of(thrower.getUUID()));
        entityData.set(DATA_ITEM, hammer.copy());
        Vec3 eye = thrower.getEyePosition();
        Vec3 spawn = eye.add(thrower.getLookAngle().scale(0.8));
        this.setPos(spawn.x, spawn.y, spawn.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
        builder.define(DATA_RETURNING, false);
        builder.define(DATA_OWNER, Optional.empty());
    }

    /** The thrower's UUID as synced to clients. */
    public Optional<UUID> syncedOwner() {
        return entityData.get(DATA_OWNER);
    }

    public ItemStack hammer() {
        return entityData.get(DATA_ITEM);
    }

    public boolean returning() {
        return entityData.get(DATA_RETURNING);
    }

    public UUID thrower() {
        return owner;
    }

    /** Call it home — it turns and flies back to hand, free to hit everything again. */
    public void recall() {
        if (!returning()) {
            entityData.set(DATA_RETURNING, true);
            lastHit.clear();
        }
    }

    /**
     * Moves the throw distance by {@code notches} steps of REACH_STEP, kept between
     * MIN_REACH and MAX_REACH.
     */
    public void nudge(int notches) {
        // Example: from 14, two notches give 20, and -5 notches give -1, which is clamped to 3.
        // reach is a plain server field and is not synced.
        reach = Math.max(MIN_REACH, Math.min(MAX_REACH, reach + notches * REACH_STEP));
    }

    public float reach() {
        return reach;
    }

    @Override
    public void tick() {
        super.tick();

        // Clients only extrapolate from the synced velocity. The server stays authoritative for
        // position.
        if (level().isClientSide) {
            // clients read a synced velocity and just glide — no AI, no hit detection.
            Vec3 v = getDeltaMovement();
            this.setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            return;
        }

        // Only players in this same level are found, so a thrower who changes dimension counts as
        // gone and the hammer drops.
        Player thrower = owner == null ? null : level().getPlayerByUUID(owner);
        if (thrower == null || !thrower.isAlive()) {
            drop(); // whoever threw it is gone — it falls where it is
            return;
        }
        // After 1800 ticks (90 s) out, it recalls itself. recall does nothing once the hammer is
        // already returning.
        if (++life > PATIENCE) {
            recall(); // out too long: it comes home on its own
        }

        // outbound it heads for the point `reach` along the thrower's current look,
        // stopping short of walls; returning it homes on the thrower's hand.
        Vec3 eye = thrower.getEyePosition();
        Vec3 step;
        if (returning()) {
            // Homes 0.35 below the eyes, roughly at hand height.
            Vec3 hand = eye.subtract(0, 0.35, 0);
            Vec3 toHand = hand.subtract(this.position());
            double range = toHand.length();
            // Within one step of the target it snaps there instead of overshooting.
            step = (range <= HOME_SPEED || range < 1.0E-4) ? toHand : toHand.normalize().scale(HOME_SPEED);
        } else {
            // The target follows the thrower's current look every tick, so the hammer can be
            // steered in flight.
            Vec3 want = eye.add(thrower.getLookAngle().scale(reach));
            BlockHitResult wall = level().clip(
                    new ClipContext(eye, want, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Stops 0.4 short of the wall along the look so it hangs in front of the block, not
            // inside it.
            if (wall.getType() == HitResult.Type.BLOCK) want = wall.getLocation().subtract(thrower.getLookAngle().scale(0.4));
            Vec3 toward = want.subtract(this.position());
            double range = toward.length();
            step = (range <= OUT_SPEED || range < 1.0E-4) ? toward : toward.normalize().scale(OUT_SPEED);
        }
        this.setDeltaMovement(step);
        this.setPos(getX() + step.x, getY() + step.y, getZ() + step.z);

        // while outbound it may set off a thunder clap, which can end the throw.
        if (!returning()) {
            // check may remove the hammer. Returning here keeps it from striking or being handed
            // over afterwards.
            ThunderClap.check(this);
            if (!isAlive()) return;
        }

        // every living thing in its path other than the thrower takes a blow and a knock.
        for (LivingEntity hit : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.8),
                e -> e != thrower && e.isAlive())) {
            Integer last = lastHit.get(hit.getUUID());
            // lastHit is cleared on recall, so the same mob can be struck again on the way back.
            if (last != null && life - last < REHIT) continue;
            lastHit.put(hit.getUUID(), life);
            // Clears vanilla's invulnerability window so the REHIT gate alone spaces the blows.
            hit.invulnerableTime = 0;
            hit.hurt(damageSources().thrown(this, thrower), DAMAGE);
            // The knock follows the flight direction, plus a fixed 0.25 upward. A still hammer
            // only lifts.
            Vec3 where = step.lengthSqr() > 1.0E-4 ? step.normalize() : Vec3.ZERO;
            hit.setDeltaMovement(hit.getDeltaMovement().add(where.x * 0.6, 0.25, where.z * 0.6));
            // Forces the new velocity out to clients.
            hit.hurtMarked = true;
            level().playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.6f, 1.6f);
        }

        // return complete when it's reached your hand.
        if (returning() && this.position().distanceTo(eye) <= CATCH) {
            give(thrower);
        }
    }

    /** Back into the thrower's hand, else their inventory, else at their feet. */
    private void give(Player p) {
        ItemStack hammer = hammer().copy();
        if (!hammer.isEmpty()) {
            // The hammer goes to the main hand only if that hand is empty, otherwise into the
            // inventory, and if the inventory is full it drops at the player's feet.
            if (p.getMainHandItem().isEmpty()) {
                p.setItemInHand(InteractionHand.MAIN_HAND, hammer);
            } else if (!p.getInventory().add(hammer)) {
                p.drop(hammer, false);
            }
        }
        level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8f, 0.8f);
        discard();
    }

    /** The thrower is gone: the hammer drops as an item where it is. */
    private void drop() {
        ItemStack hammer = hammer().copy();
        // A hammer with an empty item simply vanishes.
        if (!hammer.isEmpty() && level() instanceof ServerLevel) {
            ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), hammer);
            level().addFreshEntity(item);
        }
        discard();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // forget the throw record for this hammer.
        if (!level().isClientSide && owner != null) {
            // Runs on every removal, including give and drop, and clears the throw record keyed by
            // owner and hammer kind.
            HammerThrow.forget(owner, ThorRecall.kindOf(hammer()));
        }
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        return false; // not targetable with the crosshair
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Hammer", hammer().saveOptional(registryAccess()));
        tag.putBoolean("Returning", returning());
        tag.putFloat("Reach", reach);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_ITEM, ItemStack.parseOptional(registryAccess(), tag.getCompound("Hammer")));
        entityData.set(DATA_RETURNING, tag.getBoolean("Returning"));
        // A missing Reach reads as 0. The next nudge clamps it back into range.
        reach = tag.getFloat("Reach");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 16384 is 128 squared.
        return distance < 16384.0; // render it out to 128 blocks
    }
}
