/*
 * A neutral mob that wanders until hurt; then it and nearby Wakandans target the attacker and
 * fight in melee.
 */
package com.galriria.supesmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A Wakandan of the hidden kingdom's grasslands. Peaceful until struck; then the one hit, and the
 * Wakandans near it, fight back.
 */
public class WakandanEntity extends PathfinderMob {

    public WakandanEntity(EntityType<? extends WakandanEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // 30 health, 5 attack and 4 armour make it tougher than a plain villager-like mob; 0.3 is
        // its base walking speed.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.ARMOR, 4.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Chases at 1.1 times base speed, and the false flag makes it give up the chase once it
        // can no longer see its target.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1, false));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // This is the only targeting goal, so it never picks a target on its own; setAlertOthers
        // turns the attacker into the target of nearby Wakandans too.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
    }
}
