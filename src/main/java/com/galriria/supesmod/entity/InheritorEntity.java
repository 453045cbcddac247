/*
 * A passive mob that carries one Titan kind, which is saved with it and can be changed through
 * setTitan. Two exits exist. emptied removes it with a particle puff and never goes through death,
 * so TitanPaths is not told. die runs the normal death and then reports the kind, the UUID and the
 * damage source to TitanPaths.died on the server. Persistence stops it despawning while TitanPaths
 * still refers to it.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.TitanPaths;
import com.galriria.supesmod.power.Titans;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * An Inheritor: a grown carrier of one of the Titans ({@link TitanPaths} records it as the
 * holder). Its mob power is always its Titan's. Emptied of it, it crumbles; killed, the Titan
 * passes on, or goes to a Pure Titan who made the kill.
 */
public class InheritorEntity extends PathfinderMob {

    /**
     * ATTACK is only the starting value; setTitan or saved data overrides it.
     */
    private Titans.Kind titan = Titans.Kind.ATTACK;

    public InheritorEntity(EntityType<? extends InheritorEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired(); // the Paths must be able to find their holder again
    }

    /**
     * 24 health and 0.3 speed, with no attack damage, which matches a mob that has no fighting
     * goals.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    /**
     * Only movement and looking goals, and no target selector entries, so it never fights back.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /**
     * Changes only the stored kind. Nothing here updates TitanPaths, so callers have to keep the
     * two in agreement.
     */
    public void setTitan(Titans.Kind k) {
        this.titan = k;
    }

    public Titans.Kind titan() {
        return titan;
    }

    /** The Titan was taken from it: the empty vessel crumbles away. */
    public void emptied() {
        // Particles are sent only from the server; on the client the entity is just discarded.
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + getBbHeight() * 0.5, getZ(),
                    12, 0.3, 0.5, 0.3, 0.02);
        }
        // discard removes it without calling die, so TitanPaths.died never hears of an emptied
        // vessel.
        discard();
    }

    @Override
    public void die(DamageSource source) {
        // Vanilla death handling runs first, then TitanPaths is told, using the UUID under which
        // it recorded this holder.
        super.die(source);
        // As with a carrier villager, the Paths hear of the holder's death.
        if (level() instanceof ServerLevel level) TitanPaths.died(level, titan, getUUID(), source);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        try {
            // Expects the exact enum constant name, as written by addAdditionalSaveData.
            titan = Titans.Kind.valueOf(tag.getString("Titan"));
        } catch (IllegalArgumentException ignored) {
            // An unknown or missing name keeps the Titan it had.
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // name() is the counterpart of valueOf in readAdditionalSaveData, so renaming a Kind
        // constant breaks saved Inheritors.
        tag.putString("Titan", titan.name());
    }
}
