package com.galriria.supesmod.entity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.material.FluidState;

/**
 * Hell-Steed: a fast, fire-immune skeletal horse with a flame aura.
 * It carries only its bound owner and never despawns.
 */
public class HellSteed extends SkeletonHorse {
    // Walk and boost speeds; the ridden speed is the chosen one scaled by
    // SPEED_PER_BLOCK_PER_TICK.
    private static final float WALK_BPT = 2.0f;
    private static final float BOOST_BPT = 3.0f;
    /**
     * Ridden speed is the chosen rate times this factor: walking gives 2.0 * 0.454 = 0.908 and
     * boosting gives 3.0 * 0.454 = 1.362.
     */
    private static final float SPEED_PER_BLOCK_PER_TICK = 0.454f;

    public HellSteed(EntityType<? extends HellSteed> type, Level level) {
        super(type, level);
        // Always tamed and persistent from the moment it exists.
        setTamed(true);
        // Persistence keeps it from despawning even before an owner is bound.
        setPersistenceRequired();
    }

    /**
     * Binds ownership to the given player and equips its saddle.
     */
    public void bindTo(Player owner) {
        setOwnerUUID(owner.getUUID());
        setTamed(true);
        equipSaddle(new ItemStack(Items.SADDLE), null);
        setPersistenceRequired();
    }

    private boolean isOwner(Player player) {
        // With no bound owner nobody counts as owner, so an unbound steed refuses every player.
        UUID owner = getOwnerUUID();
        return owner != null && owner.equals(player.getUUID());
    }

    /** Only its owner can interact with it. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Non-owners get FAIL and never reach the vanilla mount or inventory handling.
        if (!isOwner(player)) return InteractionResult.FAIL;
        return super.mobInteract(player, hand); // mounts: isTamed() is always true
    }

    public boolean fireImmune() {
        return true;
    }

    /** Sprinting in the saddle is the HellSteed's boost. */
    public boolean canSprint() {
        return true;
    }

    /**
     * Ground movement speed while ridden: boost speed when the rider
     * sprints, walk speed otherwise.
     */
    protected float getRiddenSpeed(Player rider) {
        // The rider's sprint state alone picks the speed, so the boost follows sprinting.
        float bpt = rider.isSprinting() ? BOOST_BPT : WALK_BPT;
        return bpt * SPEED_PER_BLOCK_PER_TICK;
    }

    /** Walks right across water. */
    public boolean canStandOnFluid(FluidState fluid) {
        return fluid.is(FluidTags.WATER);
    }

    /** Never pushed along by flowing fluids. */
    public boolean isPushedByFluid() {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    /** A mount, not livestock: it never breeds. */
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) {
        // Returning no offspring means breeding never produces a foal.
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        // Particles are spawned only on the client: two flames per tick inside the bounding box,
        // and a small flame over the head on about one tick in six.
        if (level().isClientSide) {
            for (int i = 0; i < 2; i++) {
                level().addParticle(ParticleTypes.FLAME,
                        getX() + (random.nextDouble() - 0.5) * getBbWidth(),
                        getY() + random.nextDouble() * getBbHeight(),
                        getZ() + (random.nextDouble() - 0.5) * getBbWidth(),
                        0, 0.01, 0);
            }
            if (random.nextInt(6) == 0) {
                level().addParticle(ParticleTypes.SMALL_FLAME,
                        getX(), getY() + getBbHeight() * 0.8, getZ(), 0, 0.02, 0);
            }
        }
    }

    /** Removes the steed with a burst of flame and smoke. */
    public void dismiss() {
        // Particles and sound are broadcast only from the server; on the client the steed is
        // simply removed.
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.8, getZ(),
                    40, 0.5, 0.7, 0.5, 0.06);
            server.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.8, getZ(),
                    12, 0.4, 0.6, 0.4, 0.02);
            server.playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.NEUTRAL, 0.7F, 0.6F);
        }
        // Riders are ejected before removal so none is left mounted on a discarded entity.
        ejectPassengers();
        discard();
    }

    /** Skips the vanilla spawn setup. */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData data) {
        // The data is returned unchanged and super is not called, so vanilla spawn setup never
        // runs.
        return data;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("HellSteed", true);
    }

    /** It is immune to fire in every form; its owner can never hurt it. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Fire is rejected first, then hits from the owner; all other damage goes through the
        // normal handling.
        if (source.is(DamageTypeTags.IS_FIRE)) return false;
        if (source.getEntity() instanceof Player player && isOwner(player)) return false;
        return super.hurt(source, amount);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only the owner may ride, and the vanilla passenger checks still have to pass as well.
        return passenger instanceof Player player && isOwner(player)
                && super.canAddPassenger(passenger);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return super.getControllingPassenger();
    }
}
