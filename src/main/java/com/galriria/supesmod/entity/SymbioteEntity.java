package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.SymbioteColor;
import com.galriria.supesmod.registry.GalririaEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A symbiote that stalks the nearest player it can bond with, springs at them from close
 * range and bonds to them on contact. It backs away from fire and takes extra fire damage.
 */
public class SymbioteEntity extends PathfinderMob {

    /**
     * The colour is synced and saved as the SymbioteColor ordinal and read back through byIndex,
     * so reordering that enum changes the colour of symbiotes already in a world.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(SymbioteEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ARACHNID =
            SynchedEntityData.defineId(SymbioteEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(SymbioteEntity.class, EntityDataSerializers.INT);
    /**
     * Holds a runtime entity id, which is valid only for the current session, so it is synced but
     * never saved.
     */
    private static final EntityDataAccessor<Integer> PREY =
            SynchedEntityData.defineId(SymbioteEntity.class, EntityDataSerializers.INT);

    /**
     * States travel as a raw synced int; state() returns it unchecked, so the values must stay
     * distinct.
     */
    public static final int LURK = 0;
    public static final int STALK = 1;
    public static final int LEAP = 2;
    /** turned away from fire: it backs off and shrieks instead of closing in. */
    public static final int RECOIL = 3;

    private static final double SEEK_RANGE = 24.0D;
    /** within this distance it gathers itself and springs (a leap, not a sprint). */
    private static final double SPRING_RANGE = 5.0D;
    /** squared bond radius. */
    private static final double BOND_DISTANCE_SQR = 1.5D * 1.5D;

    /**
     * Ticks until the next spring is allowed. It is set to 30 after each landing and counted down
     * once per server tick.
     */
    private int springCooldown;
    /**
     * Ticks spent in the current leap; reset to 0 at launch.
     */
    private int airborne;

    public SymbioteEntity(EntityType<? extends SymbioteEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(COLOR, 0);
        builder.define(ARACHNID, false);
        builder.define(STATE, LURK);
        builder.define(PREY, -1);
    }

    // ----- accessors ---------------------------------------------------------------

    public void setColor(SymbioteColor color) { entityData.set(COLOR, color.ordinal()); }
    public SymbioteColor getColor() { return SymbioteColor.byIndex(entityData.get(COLOR)); }

    public void setArachnid(boolean value) { entityData.set(ARACHNID, value); }
    public boolean isArachnid() { return entityData.get(ARACHNID); }

    public int state() { return entityData.get(STATE); }

    /** Entity id of whoever this symbiote is hunting, or -1. */
    public int prey() { return entityData.get(PREY); }

    private void setState(int state) {
        // Only writes the synced value when the state actually changes.
        if (state() != state) entityData.set(STATE, state);
    }

    // ----- persistence -------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only colour and the arachnid flag persist. After a reload, state and prey come back as
        // LURK and -1, and the counters come back as 0.
        tag.putInt("Color", entityData.get(COLOR));
        tag.putBoolean("Arachnid", entityData.get(ARACHNID));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as 0 and false, so an untagged symbiote loads with colour index 0.
        entityData.set(COLOR, tag.getInt("Color"));
        entityData.set(ARACHNID, tag.getBoolean("Arachnid"));
    }

    // ----- hunting -----------------------------------------------------------------

    /**
     * Whether the player counts as fiery: burning, holding a torch or soul torch in either
     * hand, or flint and steel, a fire charge or a lava bucket in the main hand.
     */
    private static boolean fiery(Player player) {
        return player.isOnFire()
                || player.getMainHandItem().is(Items.TORCH) || player.getOffhandItem().is(Items.TORCH)
                || player.getMainHandItem().is(Items.SOUL_TORCH) || player.getOffhandItem().is(Items.SOUL_TORCH)
                || player.getMainHandItem().is(Items.FLINT_AND_STEEL)
                || player.getMainHandItem().is(Items.FIRE_CHARGE)
                || player.getMainHandItem().is(Items.LAVA_BUCKET);
    }

    @Override
    public void tick() {
        super.tick();
        // All hunting runs on the server. Clients see it only through the synced STATE and PREY.
        if (level().isClientSide) return;

        if (springCooldown > 0) springCooldown--;

        Player target = level().getNearestPlayer(this, SEEK_RANGE);
        // Only the single nearest player is considered. If that player is a spectator or cannot
        // bond, the symbiote lurks even when another player in range could bond.
        if (target == null || target.isSpectator() || !PowerManager.canBondSymbiote(target)) {
            // nothing to hunt: drift back to stillness.
            entityData.set(PREY, -1);
            setState(LURK);
            return;
        }

        entityData.set(PREY, target.getId());
        getLookControl().setLookAt(target, 30.0F, 30.0F);

        // mid-leap: bond on contact, otherwise give up once it has landed or been
        // airborne too long.
        if (state() == LEAP) {
            // A leap in progress is handled before the fire check, so fire cannot cut short a
            // spring already in the air.
            airborne++;
            // 3.0 is a squared distance, about 1.73 blocks between the two positions.
            if (distanceToSqr(target) <= 3.0D) {
                bond(target);
                return;
            }
            // The first few ticks after launch may still report onGround, so landing only counts
            // after 4 ticks. A leap is abandoned after 40 ticks even without landing.
            if ((onGround() && airborne > 4) || airborne > 40) {
                setState(STALK);
                springCooldown = 30;
                splat();
            }
            return;
        }

        // fire turns it: it backs away from the player and shrieks now and then.
        if (fiery(target)) {
            setState(RECOIL);
            // Only the horizontal direction away from the player is used. If it stands directly
            // above or below them, this is near zero and it does not move.
            Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
            if (away.lengthSqr() > 1.0E-4) {
                // The flee point lies 4 blocks away and is recomputed every tick, so it keeps
                // backing off while the player stays fiery.
                Vec3 to = this.position().add(away.normalize().scale(4.0));
                navigation.moveTo(to.x, to.y, to.z, 1.3D);
            }
            // Shrieks once every 30 ticks (1.5 s) while recoiling.
            if (tickCount % 30 == 0) {
                playSound(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6F, 1.8F);
            }
            return;
        }
        setState(STALK);
        double dist = distanceTo(target);
        // Needing onGround keeps it from chaining springs in mid-air.
        if (dist <= SPRING_RANGE && springCooldown <= 0 && onGround()) {
            // close enough: stop walking and launch itself in an arc at the prey's middle.
            navigation.stop();
            // Aims at the prey's mid-height rather than their feet.
            Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(position());
            Vec3 flat = new Vec3(to.x, 0.0, to.z);
            double horizontal = flat.length();
            // Forward speed is 0.35 plus 0.16 per block of horizontal gap, capped at 1.1. A
            // 4-block gap gives 0.99, and 5 blocks gives 1.15, capped to 1.1. Lift is 0.42 plus
            // 0.1 per block the target's middle sits above it. A target below adds nothing.
            Vec3 push = flat.normalize().scale(Math.min(1.1D, 0.35D + horizontal * 0.16D))
                    .add(0.0D, 0.42D + Math.max(0.0D, to.y) * 0.1D, 0.0D);
            this.setDeltaMovement(push);
            // Marks the new velocity for sending to clients so the leap shows at once.
            this.hasImpulse = true;
            airborne = 0;
            setState(LEAP);
            playSound(SoundEvents.SLIME_JUMP, 1.0F, 0.5F);
            playSound(SoundEvents.WARDEN_TENDRIL_CLICKS, 1.0F, 1.4F);
        } else {
            // Walks faster when more than 10 blocks off.
            navigation.moveTo(target, dist > 10.0 ? 1.15D : 0.85D);
            // On foot it bonds within 1.5 blocks, a plain distance and not a squared one.
            if (dist <= 1.5D) bond(target);
        }
    }

    /** Lands: a wet crash and a cloud of ink to mark where it came down. */
    private void splat() {
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 0.2, getZ(),
                    10, 0.25, 0.05, 0.25, 0.02);
        }
        playSound(SoundEvents.SLIME_SQUISH, 1.0F, 0.5F);
    }

    /** The symbiote wraps itself around its prey — it joins them rather than eating them. */
    private void bond(Player player) {
        // an arachnid symbiote, or a host that already has the arachnid power, bonds with
        // the arachnid skin.
        boolean host = PowerManager.hasPower(player, Power.ARACHNID);
        // The skin flag is set if the symbiote is arachnid or the host already has the power. The
        // host flag alone reports the existing power.
        boolean skin = isArachnid() || host;
        PowerManager.bondSymbiote(player, getColor().id(), skin, host);

        // bond is only reached from the server branch of tick, so the level here is a ServerLevel.
        ServerLevel level = (ServerLevel) level();
        level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 1.0, player.getZ(),
                60, 0.4, 0.8, 0.4, 0.04);
        level.playSound(null, player.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.2F, 0.5F);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.2F, 0.8F);
        // Bonding uses up the symbiote. tick returns right after calling bond, so nothing runs on
        // the discarded entity.
        discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // fire deals triple damage and makes it shriek.
        if (source.is(DamageTypeTags.IS_FIRE)) {
            // Scaled before super.hurt, so armour and resistances act on the tripled amount. For
            // example, 2 fire damage arrives as 6.
            amount *= 3.0F;
            playSound(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.9F, 2.0F);
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Leaps and drops never hurt it.
        return false;
    }

    // ----- sound -------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SLIME_SQUISH_SMALL;
    }

    @Override
    public float getVoicePitch() {
        return 0.5F; // wet and gutter-deep
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SLIME_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SLIME_DEATH;
    }

    @Override
    public boolean isPushable() {
        // While leaping it cannot be pushed, so collisions do not bend its arc.
        return state() != LEAP;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false; // never despawns
    }

    public static SymbioteEntity create(Level level) {
        return GalririaEntities.SYMBIOTE.get().create(level);
    }
}
