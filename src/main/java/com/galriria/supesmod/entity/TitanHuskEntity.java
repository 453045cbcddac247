/*
 * A cosmetic titan husk whose kind is synced as an ordinal. On the server it puffs cloud particles
 * every other tick, sized to the kind's height, and discards itself at LIFE ticks; it ignores all
 * damage and cannot be picked. Kind and age are saved so the decay timer resumes rather than
 * restarting.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.Titans;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A cosmetic husk of a titan of a given {@link Titans.Kind}. It cannot be hurt or picked, gives
 * off cloud particles scaled to the kind's height, and is discarded once {@link #LIFE} ticks
 * (30s) have elapsed.
 */
public class TitanHuskEntity extends Entity {

    public static final int LIFE = 600;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(TitanHuskEntity.class, EntityDataSerializers.INT);

    public TitanHuskEntity(EntityType<? extends TitanHuskEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public void setKind(Titans.Kind k) { entityData.set(KIND, k.ordinal()); }
    public Titans.Kind kind() {
        Titans.Kind[] values = Titans.Kind.values();
        // floorMod maps any stored int, even a negative one, onto a valid kind, e.g. -1 gives the
        // last kind.
        return values[Math.floorMod(entityData.get(KIND), values.length)];
    }

    /** Decay progress from 0 to 1 over {@link #LIFE} ticks, including the partial tick. */
    public float decay(float pt) {
        // At tick 300 with partial tick 0.5 this gives 300.5 / 600, about 0.50, and it stays
        // clamped at 1 from tick 600.
        return Math.min(1.0f, (tickCount + pt) / (float) LIFE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(KIND, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) return;

        double height = kind().height;
        if (tickCount % 2 == 0) {
            // Colossal husks emit 8 particles, others 3; spread and centre height scale with the
            // kind's height.
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY() + height * 0.5, getZ(),
                    kind() == Titans.Kind.COLOSSAL ? 8 : 3, height * 0.12, height * 0.3, height * 0.12, 0.03);
        }
        if (tickCount >= LIFE) discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(KIND, tag.getInt("Kind"));
        // Restoring tickCount carries both the decay progress and the discard deadline across a
        // reload.
        tickCount = tag.getInt("Age");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Kind", entityData.get(KIND));
        tag.putInt("Age", tickCount);
    }
}
