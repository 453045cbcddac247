/*
 * A thrown projectile that shows a one-item copy of the thrown stack, carries a power value and a
 * terrain flag from its full constructor, and syncs heavy and card values to clients. Clients
 * trail magenta dust every tick and a spark every other tick; heavy shots fall faster. On impact
 * the server alone either runs a power-scaled explosion, breaking blocks only when GalririaRules
 * allow explosions, or a block-safe blast that damages and shoves living entities nearby, then
 * discards the projectile.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.GalririaRules;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A thrown projectile of kinetic energy, gravity-bound and quick.
 *
 * On impact it either sets off an explosion (breaking terrain only when the
 * rules allow explosions) or a clean detonation that only harms the living.
 */
public class KineticProjectile extends ThrowableItemProjectile {
    /**
     * Heavy is synced so both sides compute the same gravity in getDefaultGravity.
     */
    private static final EntityDataAccessor<Boolean> DATA_HEAVY = SynchedEntityData.defineId(KineticProjectile.class, EntityDataSerializers.BOOLEAN);
    /**
     * Seeded with -1 in defineSynchedData until setCard stores a value.
     */
    private static final EntityDataAccessor<Integer> DATA_CARD = SynchedEntityData.defineId(KineticProjectile.class, EntityDataSerializers.INT);

    private static final DustParticleOptions MAGENTA =
            new DustParticleOptions(new Vector3f(1.0f, 0.2f, 0.85f), 1.0f);

    /**
     * Plain fields, not synced; only onHit on the server reads them, and the type-only constructor
     * leaves power at 1.0 and terrain false.
     */
    private float power = 1.0f;
    private boolean terrain;

    public KineticProjectile(EntityType<? extends KineticProjectile> type, Level level) {
        super(type, level);
    }

    public KineticProjectile(Level level, LivingEntity owner, ItemStack orb,
                             float power, boolean terrain, boolean heavy) {
        super(GalririaEntities.KINETIC_PROJECTILE.get(), owner, level);
        // Only one copied item is stored, so the caller's stack is left alone; an empty stack
        // keeps the default item.
        if (!orb.isEmpty()) setItem(orb.copyWithCount(1));
        this.power = power;
        this.terrain = terrain;
        this.entityData.set(DATA_HEAVY, heavy);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Both defaults must be defined here, during the super constructor, before the full
        // constructor sets DATA_HEAVY.
        builder.define(DATA_HEAVY, false);
        builder.define(DATA_CARD, -1);
    }

    public void setCard(int suit) { entityData.set(DATA_CARD, suit); }
    public int card() { return entityData.get(DATA_CARD); }

    public boolean heavy() {
        return this.entityData.get(DATA_HEAVY);
    }

    protected Item getDefaultItem() {
        return Items.PAPER; // replaced by the thrown stack via setItem
    }

    protected double getDefaultGravity() {
        // A heavy shot's gravity is six times a light one's, giving a visibly steeper arc.
        return heavy() ? 0.06 : 0.01; // a slight, ballistic drop
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            level().addParticle(MAGENTA, getX(), getY(), getZ(), 0, 0, 0);
            if (tickCount % 2 == 0) {
                level().addParticle(ParticleTypes.ELECTRIC_SPARK, getX(), getY(), getZ(), 0, 0, 0);
            }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Clients stop after the base hit handling; damage, effects and discard happen only on the
        // server.
        if (!(level() instanceof ServerLevel server)) return;

        Vec3 at = position();
        if (terrain) {
            // power-scaled blast; breaks blocks only if explosions are allowed
            server.explode(this, at.x, at.y, at.z, power,
                    GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, server)
                            ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        } else {
            // clean detonation: hurts and knocks back the living, breaks no blocks
            double radius = 1.5 + power * 0.6;
            // Searches a box around the impact point and skips dead entities and the thrower.
            List<LivingEntity> victims = server.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(radius),
                    e -> e.isAlive() && e != getOwner());
            for (LivingEntity victim : victims) {
                double d = victim.position().distanceTo(at);
                // Clearing the invulnerability window lets the blast land even on a victim hurt
                // moments before.
                victim.invulnerableTime = 0;
                victim.hurt(damageSources().explosion(this, getOwner()),
                        (float) (4.0 * power * (1.0 - d / (radius + 1.0))));
                // The push points away from the impact with horizontal strength 0.4 + 0.15 × power
                // (0.7 at power 2), plus a fixed 0.25 lift.
                Vec3 push = victim.position().subtract(at).normalize().scale(0.4 + power * 0.15);
                victim.setDeltaMovement(victim.getDeltaMovement().add(push.x, 0.25, push.z));
                // Marks the velocity change so the server sends it to clients.
                victim.hurtMarked = true;
            }
            server.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            server.sendParticles(MAGENTA, at.x, at.y, at.z, 30, radius * 0.4, radius * 0.4, radius * 0.4, 0);
            server.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.6f + power * 0.2f, 1.4f);
        }
        // Runs after either branch, so each projectile detonates once.
        discard();
    }
}
