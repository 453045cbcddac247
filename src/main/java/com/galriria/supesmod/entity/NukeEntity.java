package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.GalririaRules;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A nuclear blast: on its first server tick it damages, knocks back and ignites every living
 * entity in range except its owner and, if the destruction rule allows, breaks blocks around it.
 * The entity then lingers for its lifetime so the effect can be rendered.
 */
public class NukeEntity extends Entity {

    private static final EntityDataAccessor<Float> DATA_POWER =
            SynchedEntityData.defineId(NukeEntity.class, EntityDataSerializers.FLOAT);

    /** Total lifetime in ticks. */
    public static final int LIFE = 90;
    /** Blast radius at full power. */
    private static final double MAX_RADIUS = 32.0;
    private static final float MAX_DAMAGE = 55.0F;
    /** Horizontal radius of the column at and below the centre that is left standing. */
    private static final int FOOTING = 2;

    private UUID owner;
    private boolean done;

    public NukeEntity(EntityType<? extends NukeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public NukeEntity(Level level, Vec3 at, float power, UUID owner) {
        this(GalririaEntities.NUKE.get(), level);
        setPos(at.x, at.y, at.z);
        this.entityData.set(DATA_POWER, power);
        this.owner = owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_POWER, 1.0F);
    }

    public float power() {
        return this.entityData.get(DATA_POWER);
    }

    /** 0 at spawn, 1 at the end of its lifetime. */
    public float progress(float partialTick) {
        // Clamped to 1, so tick 45 of 90 gives 0.5.
        return Math.min(1.0F, (tickCount + partialTick) / LIFE);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return; // effects run on the server only

        // done is saved, so a reloaded blast does not detonate again.
        if (!done) {
            done = true;
            detonate();
        }
        // After the one-time blast the entity lingers until its lifetime passes.
        if (tickCount > LIFE) discard();
    }

    /** Runs once: hurts, knocks back and ignites nearby entities and breaks blocks. */
    private void detonate() {
        ServerLevel level = (ServerLevel) level();
        float power = power();
        // Power 1 gives 32 blocks and 0.5 gives 21.6, while 0 still gives 11.2.
        double radius = MAX_RADIUS * (0.35 + 0.65 * power);
        Vec3 at = position();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius), e -> e.isAlive() && !e.getUUID().equals(owner))) {
            // This is 1 at the centre and 0 at the radius, and box corners beyond the radius clamp
            // to 0.
            double falloff = 1.0 - Math.min(1.0, e.position().distanceTo(at) / radius);
            // At power 1 this ranges from 55 at the centre down to 16.5 at the edge.
            e.hurt(damageSources().explosion(this, null), (float) (MAX_DAMAGE * power * (0.3 + 0.7 * falloff)));
            // knockback is stronger closer to the centre
            e.knockback(2.5 * falloff, at.x - e.getX(), at.z - e.getZ());
            e.hurtMarked = true;
            e.igniteForSeconds(6);
        }

        if (GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level())) {
            // Blocks break in a smaller sphere at 70% of the radius, so 32 gives r = 23.
            int r = (int) Math.ceil(radius * 0.7);
            BlockPos center = BlockPos.containing(at);
            for (int x = -r; x <= r; x++)
                for (int y = -r; y <= r; y++)
                    for (int z = -r; z <= r; z++) {
                        if (Math.sqrt(x * x + y * y + z * z) > r) continue;
                        // With the footing of 2, (1,-5,1) survives while (3,0,0) and (0,1,0) are
                        // broken.
                        BlockPos p = center.offset(x, y, z);
                        // leave a small column at and below the centre standing
                        if (y > 0 || x * x + z * z > FOOTING * FOOTING) {
                            BlockState state = level.getBlockState(p);
                            // Air and unbreakable blocks are skipped, and nothing drops.
                            if (!state.isAir() && state.getDestroySpeed(level, p) >= 0)
                                level.destroyBlock(p, false);
                        }
                    }
        }
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 6, 0.4F);
        level.playSound(null, blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.BLOCKS, 6, 0.5F);
    }

    /**
     * Not pickable, so it cannot be hit or targeted with the crosshair.
     */
    @Override public boolean isPickable() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Power", power());
        tag.putBoolean("Done", done);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing Power reads as 0, giving the minimum radius and no damage.
        this.entityData.set(DATA_POWER, tag.getFloat("Power"));
        done = tag.getBoolean("Done");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // Renders within 256 blocks.
        return dist < 256 * 256;
    }
}
