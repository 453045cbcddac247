/*
 * Defines a hostile boss with fixed high stats that chases and melees players, holds a sceptre,
 * and shows a yellow boss bar to each player tracking it. On every server tick aiStep sets the bar
 * from health and sends gold dust every fourth tick. Every 140 ticks it runs grip, which applies
 * nausea, blindness and weakness to nearby non-creative players and turns them to face it. The
 * bar's viewers follow start and stop tracking and are cleared in die, and death loot is reduced
 * to one fresh sceptre.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.registry.GalririaEntities;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Keeper of the Mind Stone: a persistent boss with a boss bar that wields the sceptre,
 * drops it on death and periodically disorients nearby players.
 */
public class MindKeeperEntity extends Monster {

    /**
     * Used both as the entity's custom name and as the boss bar title.
     */
    public static final Component KEEPER_NAME = Component.literal("Keeper of the Mind Stone")
            .withStyle(ChatFormatting.GOLD);

    private static final Vector3f GOLD = new Vector3f(0.93F, 0.81F, 0.24F);
    /**
     * Ticks between grips: 140 ticks, 7 seconds at 20 ticks per second.
     */
    private static final int GRIP_INTERVAL = 140;
    /**
     * Half-width in blocks by which the bounding box is grown to find grip targets.
     */
    private static final double GRIP_RANGE = 24;
    /**
     * Effect length in ticks; blindness uses half of this.
     */
    private static final int GRIP_TICKS = 90;

    /**
     * One bar per entity; its viewers are managed only by the tracking callbacks and die.
     */
    private final ServerBossEvent bar = new ServerBossEvent(KEEPER_NAME, BossEvent.BossBarColor.YELLOW,
            BossEvent.BossBarOverlay.PROGRESS);

    public MindKeeperEntity(EntityType<? extends MindKeeperEntity> type, Level level) {
        super(type, level);
        setCustomName(KEEPER_NAME);
        setPersistenceRequired();
        // Experience dropped when it is killed by a player.
        this.xpReward = 250;
        // Runs at construction; equipment read from a save afterwards replaces it.
        arm();
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 400.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority; true makes it keep chasing a target it can no longer see.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0, true));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The true flag requires line of sight to choose a player target.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Equips the sceptre in the main hand. */
    private void arm() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(GalririaItems.SCEPTRE.get()));
        // The sceptre is still dropped through dropCustomDeathLoot.
        setDropChance(EquipmentSlot.MAINHAND, 1.0F);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitRecently) {
        // super is not called, so the default equipment drop does not run; the hand is emptied and
        // exactly one fresh sceptre is spawned instead.
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        spawnAtLocation(new ItemStack(GalririaItems.SCEPTRE.get()));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) return;

        // Progress is a fraction of full health, for example 200 of 400 shows half a bar.
        bar.setProgress(getHealth() / getMaxHealth());
        ServerLevel level = (ServerLevel) level();
        // Two dust particles every fourth tick at 85% of its height.
        if (tickCount % 4 == 0)
            level.sendParticles(new DustParticleOptions(GOLD, 1.0F), getX(), getY() + getBbHeight() * 0.85,
                    getZ(), 2, 0.3, 0.2, 0.3, 0);

        // Fires on tick counts that are multiples of 140, for example 140 and 280.
        if (tickCount % GRIP_INTERVAL == 0) grip(level);
    }

    /** Disorients nearby non-creative players and turns them to face the keeper. */
    private void grip(ServerLevel level) {
        // Tracks whether anyone was gripped, so the burst and sound play once and only when
        // someone was affected.
        boolean any = false;
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(GRIP_RANGE), p -> p.isAlive() && !p.isCreative())) {
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, GRIP_TICKS, 0, false, true, true));
            // Blindness lasts 45 ticks; the weakness amplifier of 1 means level II.
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, GRIP_TICKS / 2, 0, false, true, true));
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, GRIP_TICKS, 1, false, true, true));
            Vec3 away = p.position().subtract(position());
            // Position and pitch are kept and only the yaw changes. Example: a player due south
            // (+z) has away (0, 0, 1), atan2 gives 0, and adding 180 gives 180, facing north
            // toward the keeper.
            p.connection.teleport(p.getX(), p.getY(), p.getZ(),
                    (float) (Math.toDegrees(Math.atan2(-away.x, away.z)) + 180), p.getXRot());
            // true shows the message on the action bar rather than in chat.
            p.displayClientMessage(Component.translatable("entity.galriria.mind_keeper.grip"), true);
            any = true;
        }
        if (any) {
            level.sendParticles(new DustParticleOptions(GOLD, 2.2F), getX(), getY() + 1.6, getZ(),
                    60, 1.2, 1.0, 1.2, 0.02);
            level.playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.4F, 1.6F);
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players see the bar only while the server tracks this entity for them.
        bar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    @Override
    public void die(DamageSource source) {
        // Cleared before super.die, so the bar disappears at death rather than when players stop
        // tracking the corpse.
        bar.removeAllPlayers();
        super.die(source);
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // immune to nausea
        return effect.getEffect() != MobEffects.CONFUSION && super.canBeAffected(effect);
    }

    @Override
    public boolean isPushable() {
        // Other entities cannot push it.
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ELDER_GUARDIAN_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ELDER_GUARDIAN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ELDER_GUARDIAN_DEATH;
    }

    public static MindKeeperEntity create(Level level) {
        // May return null, as EntityType.create can.
        return GalririaEntities.MIND_KEEPER.get().create(level);
    }

    public static boolean isKeeper(LivingEntity e) {
        // Returns false for null, since instanceof does.
        return e instanceof MindKeeperEntity;
    }
}
