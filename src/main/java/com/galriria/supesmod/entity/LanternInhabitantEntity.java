package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.Lantern;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A member of one of the lantern corps. A single entity type whose behaviour is driven by its
 * {@link Kind}: corps colour, whether it fights with ring blasts, health, size, damage and mood.
 */
public class LanternInhabitantEntity extends PathfinderMob {

    /**
     * How a kind picks its targets.
     * PEACEFUL never targets anything, not even attackers; DEFEND only fights back and hunts hostile
     * mobs; RIVALS also targets players of the fear and rage corps; HOARD also targets players within
     * 26 blocks of the world origin; EVERYONE also targets every player.
     */
    public enum Mood { PEACEFUL, DEFEND, RIVALS, HOARD, EVERYONE }

    /** Order is the synched-data value: never reorder, only append. */
    public enum Kind {
        /**
         * Kinds with damage 0 never fight, because the melee goal requires damage above 0 and they
         * have no ring.
         */
        GREEN_LANTERN(LanternColor.WILL, true, 40, 1.0F, 6, Mood.RIVALS),

        GUARDIAN (LanternColor.WILL, false, 60, 0.62F, 0, Mood.PEACEFUL),

        YELLOW_LANTERN(LanternColor.FEAR, true, 40, 1.0F, 6, Mood.EVERYONE),
        WEAPONER      (LanternColor.FEAR, false, 34, 1.05F, 7, Mood.EVERYONE),

        RED_LANTERN (LanternColor.RAGE, true, 44, 1.0F, 7,  Mood.EVERYONE),
        ATROCITUS   (LanternColor.RAGE, true, 260, 1.30F, 14, Mood.EVERYONE),

        ORANGE_LANTERN(LanternColor.GREED, true, 30, 1.0F, 6, Mood.HOARD),

        LARFLEEZE     (LanternColor.GREED, true, 220, 1.10F, 12, Mood.HOARD),

        BLUE_LANTERN  (LanternColor.HOPE, true, 40, 1.0F, 6, Mood.DEFEND),

        GANTHET       (LanternColor.HOPE, false, 120, 0.62F, 0, Mood.PEACEFUL),
        SAYD          (LanternColor.HOPE, false, 120, 0.62F, 0, Mood.PEACEFUL),

        STAR_SAPPHIRE (LanternColor.LOVE, true, 40, 1.0F, 6, Mood.DEFEND),
        ZAMARON       (LanternColor.LOVE, false, 36, 1.0F, 6, Mood.DEFEND),

        INDIGO_TRIBE  (LanternColor.COMPASSION, true, 40, 1.0F, 6, Mood.DEFEND),
        NATROMO       (LanternColor.COMPASSION, true, 140, 1.05F, 9, Mood.DEFEND);

        public final LanternColor corps;
        public final boolean ring;        // true = fights with ring blasts instead of melee
        public final double health;
        public final float scale;         // Guardians are not man-sized
        public final float damage;        // melee or ring-blast damage
        public final Mood mood;

        Kind(LanternColor corps, boolean ring, double health, float scale, float damage, Mood mood) {
            this.corps = corps; this.ring = ring; this.health = health;
            this.scale = scale; this.damage = damage; this.mood = mood;
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Leaders get a visible translated name in setKind and a shorter ring-blast cooldown.
         */
        public boolean leader() {
            return this == ATROCITUS || this == LARFLEEZE || this == GANTHET || this == SAYD || this == NATROMO;
        }
    }

    /**
     * Holds the Kind ordinal. It is synced so that kind() gives the same answer on the client as
     * on the server.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(LanternInhabitantEntity.class,
            EntityDataSerializers.INT);

    private int blastCooldown;

    public LanternInhabitantEntity(EntityType<? extends LanternInhabitantEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired(); // they don't despawn
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ARMOR, 4.0);
    }

    public Kind kind() {
        int o = entityData.get(KIND);
        // floorMod maps any stored int onto a valid kind instead of throwing. With 15 kinds, 17
        // becomes YELLOW_LANTERN and -1 becomes NATROMO.
        return Kind.values()[Math.floorMod(o, Kind.values().length)];
    }

    /** Apply a kind wholesale — health, damage, size, leader name. */
    public void setKind(Kind k) {
        entityData.set(KIND, k.ordinal());
        var hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(k.health);
        var dmg = getAttribute(Attributes.ATTACK_DAMAGE);
        // The attribute is kept at 1 or more, but melee eligibility reads kind().damage.
        // Zero-damage kinds therefore still never melee.
        if (dmg != null) dmg.setBaseValue(Math.max(1, k.damage)); // never below 1
        var size = getAttribute(Attributes.SCALE);
        if (size != null) size.setBaseValue(k.scale);
        // Must follow the max-health change so the entity starts full at the new maximum, for
        // example 260 for ATROCITUS.
        setHealth(getMaxHealth());
        if (k.leader()) {
            // The key is built from id(), for example entity.galriria.lantern_inhabitant.larfleeze.
            setCustomName(Component.translatable("entity.galriria.lantern_inhabitant." + k.id()));
            setCustomNameVisible(true);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Until setKind runs, every inhabitant reads as GREEN_LANTERN, ordinal 0.
        b.define(KIND, 0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 2 comes before melee at 3, and both claim movement. Ring kinds are steered only
        // by the blast goal.
        goalSelector.addGoal(2, new RingBlastGoal());
        // Only kinds without a ring, and with some damage, fight in melee
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.1, false) {
            @Override public boolean canUse() { return !kind().ring && kind().damage > 0 && super.canUse(); }
        });
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Fight back, unless peaceful
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            // PEACEFUL kinds do not even retaliate. Together with wantsToFight and the hostile-mob
            // filter, they never take a target.
            @Override public boolean canUse() { return kind().mood != Mood.PEACEFUL && super.canUse(); }
        }.setAlertOthers());
        // Which players this kind picks a fight with (see Mood)
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::wantsToFight));
        // Non-peaceful kinds also hunt hostile mobs on sight
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> e instanceof Enemy && kind().mood != Mood.PEACEFUL && !(e instanceof LanternInhabitantEntity)));
    }

    /** Does this kind pick a fight with this living thing? */
    private boolean wantsToFight(LivingEntity e) {
        // Creative and spectator players are never targeted, whatever the mood.
        if (!(e instanceof Player p) || p.isCreative() || p.isSpectator()) return false;
        LanternColor theirs = Lantern.corpsOf(p.getData(GalririaAttachments.POWER.get()));
        // A player with no corps gives null here, which never matches a kind's corps, so the mood
        // still decides.
        if (theirs == this.kind().corps) return false; // same corps: leave them be
        return switch (kind().mood) {
            case PEACEFUL, DEFEND -> false;
            case RIVALS -> theirs != null && (theirs == LanternColor.FEAR || theirs == LanternColor.RAGE);
            // This is horizontal distance only, because the player's own Y is used. A player at x
            // 20, z 18 is 19.5² + 17.5² = 686.5 away, squared, which is above 676, so not
            // targeted.
            case HOARD -> p.distanceToSqr(0.5, p.getY(), 0.5) < 26 * 26; // only near the world origin
            case EVERYONE -> true;
        };
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Counts down even with no target, so a blast is ready at once after idling.
        if (blastCooldown > 0) blastCooldown--;
        // Faint ambient particles in the corps colour
        if (level() instanceof ServerLevel sl && tickCount % 10 == 0 && (kind().ring || kind() == Kind.GUARDIAN
                || kind() == Kind.GANTHET || kind() == Kind.SAYD)) {
            // Ring users plus the three ringless Guardians get particles, every 10 ticks. WEAPONER
            // and ZAMARON never show them.
            int rgb = kind().corps.rgb();
            // Splits 0xRRGGBB into 0–1 channels. For example 0x33CC66 gives 0.2, 0.8, 0.4.
            sl.sendParticles(new DustParticleOptions(new Vector3f(((rgb >> 16) & 0xFF) / 255f,
                    ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), 0.8F),
                    getX(), getY() + getBbHeight() * 0.5, getZ(),
                    1, 0.25, 0.4, 0.25, 0);
        }
    }

    /** Guardians, Ganthet and Sayd take only a fifth of incoming damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A 10-point hit becomes 2.
        if (kind() == Kind.GUARDIAN || kind() == Kind.GANTHET || kind() == Kind.SAYD) amount *= 0.2F;
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float fall, float mult, DamageSource source) {
        if (kind().ring) return false; // ring users take no fall damage
        return super.causeFallDamage(fall, mult, source);
    }

    /** Ring users keep their distance and fire ring blasts at their target. */
    private final class RingBlastGoal extends Goal {
        RingBlastGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            // The target can only be set by the target goals, so ring kinds shoot whatever those
            // picked.
            return kind().ring && t != null && t.isAlive();
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30.0F, 30.0F);
            // Squared distance, so every threshold below is compared squared.
            double d = distanceToSqr(t);
            // close in when too far or out of sight
            if (d > 14 * 14 || !hasLineOfSight(t)) getNavigation().moveTo(t, 1.1);
            else if (d < 5 * 5) {
                // too close: back away from the target
                Vec3 away = position().subtract(t.position()).normalize().scale(4);
                // Steps 4 blocks directly away, horizontally. Y is kept at the current height.
                getNavigation().moveTo(getX() + away.x, getY(), getZ() + away.z, 1.1);
            } else getNavigation().stop();

            // Fires from as far as 24 blocks, but only closes in beyond 14. Between 5 and 14 it
            // stands and shoots.
            if (blastCooldown <= 0 && d < 24 * 24 && hasLineOfSight(t)) {
                // In ticks: 22 versus 36 between blasts.
                blastCooldown = kind().leader() ? 22 : 36; // leaders fire faster
                // The beam starts just ahead of and below the eyes, and ends a quarter of the
                // target's height below its eyes.
                Vec3 from = getEyePosition().add(getLookAngle().scale(0.5)).subtract(0, 0.35, 0);
                Vec3 to = t.getEyePosition().subtract(0, t.getBbHeight() * 0.25, 0);
                // The hit is instant and cannot miss once line of sight holds. It uses the kind's
                // damage, not the attribute.
                t.hurt(damageSources().mobAttack(LanternInhabitantEntity.this), kind().damage);
                // The mask keeps only the 24 colour bits.
                ActionFx.sendFrom(LanternInhabitantEntity.this, ActionFx.LANTERN_SHOT,
                        8, from, to, kind().corps.rgb() & 0xFFFFFF);
                level().playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                        SoundSource.HOSTILE, 0.7F, 1.6F);
            }
        }
    }

    /** Never despawns when far from players. */
    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Kind", entityData.get(KIND));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only the ordinal is restored here. Health, damage and scale come back through the
        // attributes the base class saves.
        entityData.set(KIND, tag.getInt("Kind"));
    }
}
