/*
 * A hostile mob that hunts one player, identified by a stored UUID. Its target goal and canAttack
 * both pass only that quarry, so with no quarry set it attacks nobody, though it still looks at
 * nearby players. It never despawns by distance or in peaceful, is immune to fire, and carries a
 * synced tint index into SKINS; tint and quarry are saved and restored with the mob.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.registry.GalririaEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Vestige — a persistent, fire-immune hostile mob that only ever targets and attacks its quarry
 * player. Its tint picks one of {@link #SKINS}.
 */
public class VestigeEntity extends Monster {

    private static final EntityDataAccessor<Integer> DATA_TINT =
            SynchedEntityData.defineId(VestigeEntity.class, EntityDataSerializers.INT);

    public static final String[] SKINS = {
            "white", "red", "blue", "green", "orange", "purple", "pink", "yellow"
    };

    /** UUID of the only player this Vestige hunts. */
    private UUID quarry;

    public VestigeEntity(EntityType<? extends VestigeEntity> type, Level level) {
        super(type, level);
        // Marking it persistent keeps it from despawning like an ordinary monster.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 10)
                .add(Attributes.ARMOR, 4)
                .add(Attributes.ATTACK_DAMAGE, 1)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 64)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TINT, 0);
    }

    @Override
    protected void registerGoals() {
        // Speed modifier 1.2 while closing in; true keeps it chasing even when the target is out
        // of sight.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, true));
        goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 12.0f));
        // Only ever targets its own quarry, never any other player nearby.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                this::isQuarry));
    }

    private boolean isQuarry(LivingEntity candidate) {
        // A null quarry matches no one, so a Vestige created without setQuarry never picks a
        // target.
        return quarry != null && candidate != null && quarry.equals(candidate.getUUID());
    }

    public void setQuarry(UUID id) { this.quarry = id; }
    public UUID quarry() { return quarry; }

    public int tint() {
        return entityData.get(DATA_TINT);
    }

    public void setTint(int index) {
        // The index is clamped into SKINS, e.g. 12 becomes 7 ("yellow") and -3 becomes 0
        // ("white").
        entityData.set(DATA_TINT, Math.max(0, Math.min(SKINS.length - 1, index)));
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Gating here too rejects any non-quarry target, however it was chosen.
        return isQuarry(target) && super.canAttack(target);
    }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public boolean shouldDespawnInPeaceful() { return false; }

    @Override
    public boolean fireImmune() { return true; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Tint", tint());
        if (quarry != null) tag.putUUID("Quarry", quarry);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tint keeps the default 0; a present one is clamped through setTint.
        if (tag.contains("Tint")) setTint(tag.getInt("Tint"));
        // A missing quarry leaves the field unchanged rather than clearing it.
        if (tag.hasUUID("Quarry")) quarry = tag.getUUID("Quarry");
    }

    public static VestigeEntity create(Level level) {
        return GalririaEntities.VESTIGE.get().create(level);
    }
}
