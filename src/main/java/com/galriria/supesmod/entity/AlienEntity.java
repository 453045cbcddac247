/*
 * A hostile mob whose stats and power come from the Species passed at construction. MobPowers
 * gives it that power in finalizeSpawn, which runs for every spawn path, including spawnAt during
 * structure placement. Ability use lowers the energy pool through spend. The server adds REFILL
 * each aiStep, and powersDampened reports true only while the pool is at zero. Energy is saved to
 * and read from the entity tag, so a reloaded alien keeps a partly drained pool.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.MobPowers;
import com.galriria.supesmod.power.Power;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;

/**
 * A survivor of a crashed ship: one class for three species, each born with its species' power
 * as a mob power. Aliens pay energy for every ability use; the pool refills slowly, and while it
 * is empty their powers are dampened.
 */
public class AlienEntity extends Monster implements MobPowers.Dampened {

    /**
     * Each constant pairs a power with base stats: health, attack damage, armour and movement
     * speed. attributes reads these to build one attribute set per entity type.
     */
    public enum Species {
        KRYPTONIAN(Power.KRYPTONIAN, 120.0, 14.0, 12.0, 0.30),
        VILTRUMITE(Power.VILTRUMITE, 140.0, 16.0, 14.0, 0.32),
        KREE(Power.KREE_HYBRID, 60.0, 8.0, 8.0, 0.28);

        public final Power power;
        /**
         * Package-private and read only in attributes, so the stats are fixed once the entity type
         * is registered.
         */
        final double health, damage, armor, speed;

        Species(Power power, double health, double damage, double armor, double speed) {
            this.power = power;
            this.health = health;
            this.damage = damage;
            this.armor = armor;
            this.speed = speed;
        }
    }

    /** A full pool pays for five or six ability uses and refills in 400 ticks. */
    private static final float MAX_ENERGY = 100f;
    /**
     * Added once per server aiStep, so an empty pool is full again after 100 / 0.25 = 400 ticks.
     */
    private static final float REFILL = 0.25f;

    private final Species species;
    /**
     * Every alien starts with a full pool; readAdditionalSaveData replaces this value when a saved
     * one exists.
     */
    private float energy = MAX_ENERGY;

    /**
     * The species arrives with the constructor rather than from saved data, so each EntityType has
     * to build its aliens with its own species.
     */
    public AlienEntity(EntityType<? extends AlienEntity> type, Level level, Species species) {
        super(type, level);
        this.species = species;
        setPersistenceRequired(); // the wreck's survivor stays with it
    }

    /**
     * Returns the builder for one species. Kryptonian, for example, gets 120 health, 14 attack, 12
     * armour, 0.30 speed, plus a 40-block follow range that every species shares.
     */
    public static AttributeSupplier.Builder attributes(Species s) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, s.health)
                .add(Attributes.ATTACK_DAMAGE, s.damage)
                .add(Attributes.ARMOR, s.armor)
                .add(Attributes.MOVEMENT_SPEED, s.speed)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    /** Spawns one alien of this type standing at {@code pos} while a structure is placed. */
    public static void spawnAt(WorldGenLevel level, EntityType<AlienEntity> type, BlockPos pos) {
        // create may return null, and then nothing is spawned.
        AlienEntity alien = type.create(level.getLevel());
        if (alien == null) return;
        // Centres the alien on the block and gives it a random yaw between 0 and 360, with zero
        // pitch.
        alien.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0);
        // This call hands out the species power, so it has to come before addFreshEntity puts the
        // alien in the world.
        alien.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.STRUCTURE, null);
        level.addFreshEntity(alien);
    }

    public Species species() {
        return species;
    }

    /** Pays for an ability use; the pool never goes below empty. */
    public void spend(float cost) {
        // Clamped at zero, so an 18-cost use with 10 energy left leaves 0 rather than -8.
        energy = Math.max(0f, energy - cost);
    }

    @Override
    public boolean powersDampened() {
        // Only an exactly empty pool counts. The next server aiStep adds 0.25, which lifts the
        // dampening until spend empties the pool again.
        return energy <= 0f;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData data) {
        // Every alien is born with its species' power, however it was spawned.
        MobPowers.give(this, species.power, 1f);
        // The power is given before the vanilla spawn setup, which then runs as it would for any
        // monster.
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    protected void registerGoals() {
        // Goals with lower numbers win. Staying afloat comes first, then melee; the true flag
        // keeps the alien chasing its target even after losing sight of it.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, true));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Whoever hurt it last outranks the nearest player; the nearest-player goal needs line of
        // sight, because of the true flag.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Energy is neither refilled nor synced on the client, so the server's value is the only
        // one that matters.
        if (!level().isClientSide) energy = Math.min(MAX_ENERGY, energy + REFILL);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // If the tag has no Energy key, as in older saves, the alien keeps the full pool set at
        // construction.
        if (tag.contains("Energy")) energy = tag.getFloat("Energy");
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saving the current pool lets a drained alien stay drained across a reload instead of
        // coming back full.
        tag.putFloat("Energy", energy);
    }
}
