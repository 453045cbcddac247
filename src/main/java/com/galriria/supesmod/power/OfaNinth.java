package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * One For All — the Ninth wielder's moves.
 *
 *   Delaware Smash    — an air-blast cone (crouch: a finger flick).
 *   Shoot Style       — dash forward and strike everything in the path (crouch: a leap).
 *   St. Louis Smash   — launch up, pull foes in ahead of you, then detonate (crouch: Manchester Smash).
 *   Ninth Plus Ultra  — opens the Gamma wheel: Wyoming Smash or Delaware Detroit Smash.
 *
 * Overshooting a move wears the limb it uses; full wear breaks it. Wear is tracked here per player
 * and mends over time.
 */
public final class OfaNinth {
    private OfaNinth() {}

    public enum Limb { ARM, FINGERS, LEG, NONE }

    /** Tolerance at which Full Cowling joins the ability list. */
    public static final float COWL_UNLOCK = 0.15f;
    /** Ticks a broken arm or leg stays broken. */
    public static final int BREAK_TICKS = 24 * 50;
    private static final float LIMB_HP = 20f;
    private static final float SNAP = 10f;
    private static final float RECOIL_SCALE = 24f;

    /**
     * The two lists differ only by Full Cowling at the front.
     */
    private static final List<PowerAbility> WITH_COWL = List.of(PowerAbility.FULL_COWLING, PowerAbility.DELAWARE_SMASH,
        PowerAbility.SHOOT_STYLE, PowerAbility.ST_LOUIS_SMASH, PowerAbility.NINTH_PLUS_ULTRA);
    private static final List<PowerAbility> WITHOUT_COWL = List.of(PowerAbility.DELAWARE_SMASH,
        PowerAbility.SHOOT_STYLE, PowerAbility.ST_LOUIS_SMASH, PowerAbility.NINTH_PLUS_ULTRA);
    public static final int WHEEL = 8;
    private static final float WEAR = 0.32f;
    private static final float FINGER_WEAR = 0.5f;
    /**
     * Full wear mends in 6000 ticks at heal rate 1; the rate multiplies this, so rate 10 takes 600
     * ticks.
     */
    private static final float MEND_PER_TICK = 0.00016666666f;
    private static final float AFTER_BREAK = 0.75f;

    public static List<PowerAbility> list(float tolerance, boolean embers, boolean cowlOn) {
        if (embers) return WITH_COWL; // embers always list Full Cowling
        // Full Cowling is listed once tolerance reaches COWL_UNLOCK, or while it is already on.
        boolean raw = tolerance >= COWL_UNLOCK || cowlOn;
        return raw ? WITH_COWL : WITHOUT_COWL;
    }

    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.DELAWARE_SMASH || ability == PowerAbility.SHOOT_STYLE
            || ability == PowerAbility.ST_LOUIS_SMASH || ability == PowerAbility.NINTH_PLUS_ULTRA;
    }

    /** Which limb a move strains. */
    public static Limb limbOf(PowerAbility ability, boolean crouch) {
        return switch (ability) {
            // The crouched Delaware Smash is the finger flick, so it wears the fingers instead of
            // the arm.
            case DELAWARE_SMASH -> crouch ? Limb.FINGERS : Limb.ARM;
            case SHOOT_STYLE, ST_LOUIS_SMASH -> Limb.LEG;
            default -> Limb.NONE;
        };
    }

    /** Server-only per-player limb wear, break timers and St. Louis state. */
    private static final class Body {
        float arm;
        float leg;
        float fingers;
        float armPeak;
        float legPeak;
        float fingerPeak;
        int fingerBreak;
        int bothArms;
        int bothLegs;
        int stLouis = -1; // -1 = idle, else ticks since launch
        float stLouisOut;
        net.minecraft.world.phys.Vec3 stLouisAt;
    }
    /**
     * Keyed by player UUID and filled on first use by of(); entries leave only through forget().
     */
    private static final java.util.Map<java.util.UUID, Body> BODIES = new java.util.concurrent.ConcurrentHashMap<>();

    private static Body of(Player p) {
        return BODIES.computeIfAbsent(p.getUUID(), k -> new Body());
    }

    /**
     * Recoil after a move. Overshoot hurts the user and wears the limb the move used; once the wear is
     * full the limb breaks, otherwise the current bruise stage is shown.
     */
    public static void recoil(ServerPlayer p, PowerData data, Limb limb, float overshoot) {
        // Zero or negative overshoot, or a move that uses no limb, changes nothing and sends no
        // sync.
        if (overshoot <= 0f || limb == Limb.NONE) return;
        Body b = of(p);
        p.hurt(p.damageSources().generic(), overshoot * 6f);
        var live = p.serverLevel();
        switch (limb) {
            case ARM -> {
                // Each unit of overshoot adds 0.32 wear, so four full overshoots (1.28, capped at
                // 1) break the arm. Overshoot also deals 6 damage per unit.
                b.arm = Math.min(1f, b.arm + overshoot * WEAR);
                b.armPeak = Math.max(b.armPeak, b.arm);
                // While the arm is already broken, further overshoot only shows a bruise stage,
                // and the break timer is not restarted.
                if (b.arm >= 1f && data.getBrokenArm() <= 0) {
                    data.setBrokenArm(BREAK_TICKS);
                    p.displayClientMessage(Component.translatable("power.galriria.ofa.broken_arm"), true);
                    live.playSound(null, p.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 1.0f, 0.7f);
                } else {
                    p.displayClientMessage(Component.translatable("power.galriria.ofa.arm_bruised",
                        stage(b.arm)), true);
                }
            }
            case FINGERS -> {
                // Finger wear rises 0.5 per unit of overshoot, so two full overshoots break them.
                b.fingers = Math.min(1f, b.fingers + overshoot * FINGER_WEAR);
                b.fingerPeak = Math.max(b.fingerPeak, b.fingers);
                // Gated on fingerBreak, so a new break cannot start while one runs. Once it ends,
                // a full overshoot takes the 0.75 left after a break to 1 again.
                if (b.fingers >= 1f && b.fingerBreak <= 0) {
                    // Broken fingers last half as long as an arm or leg: 600 ticks. Their timer
                    // lives here in Body, not in PowerData.
                    b.fingerBreak = BREAK_TICKS / 2;
                    b.fingers = AFTER_BREAK; // after the break the wear drops back so it can mend
                    p.displayClientMessage(Component.translatable("power.galriria.ofa.broken_fingers"), true);
                    live.playSound(null, p.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.6f, 1.4f);
                } else {
                    p.displayClientMessage(Component.translatable("power.galriria.ofa.fingers_bruised",
                        stage(b.fingers)), true);
                }
            }
            case LEG -> {
                b.leg = Math.min(1f, b.leg + overshoot * WEAR);
                b.legPeak = Math.max(b.legPeak, b.leg);
                if (b.leg >= 1f && data.getBrokenLeg() <= 0) {
                    data.setBrokenLeg(BREAK_TICKS);
                    p.displayClientMessage(Component.translatable("power.galriria.ofa.broken_leg"), true);
                    live.playSound(null, p.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 1.0f, 0.7f);
                } else {
                    p.displayClientMessage(Component.translatable("power.galriria.ofa.leg_bruised",
                        stage(b.leg)), true);
                }
            }
            default -> {}
        }
        PowerManager.sync(p);
    }

    /** Named bruise stage from a severity fraction. */
    private static net.minecraft.network.chat.Component stage(float severity) {
        // The thresholds match the effect amplifiers in tick: below 0.35, below 0.55, below 0.8,
        // then the rest.
        String key = severity < 0.35f ? "light" : severity < 0.55f ? "moderate" : severity < 0.8f ? "deep" : "severe";
        return net.minecraft.network.chat.Component.translatable("power.galriria.ofa.bruise." + key);
    }

    /** True while the arm is broken, the fingers are broken, or the arm wear is severe. */
    public static boolean armsUseless(Player p) {
        PowerData data = p.getData(GalririaAttachments.POWER.get());
        Body b = BODIES.get(p.getUUID());
        // Body is read without creating one, so a player who has never taken recoil is judged only
        // by the broken-arm timer.
        return data.getBrokenArm() > 0 || (b != null && (b.fingerBreak > 0 || b.arm >= 0.8f));
    }

    /** Healing multiplier, clamped to 1..100 (1 = natural, 100 = instant). */
    private static int healRate = 1;

    /**
     * One rate is shared by every player, clamped so that out-of-range input never reaches tick.
     */
    public static void setHealRate(int rate) { healRate = Math.max(1, Math.min(100, rate)); }
    public static int healRate() { return healRate; }

    /**
     * The per-player server tick, in order: heal-rate handling, mending, status effects, jump
     * lock, client wear state, then St. Louis and pinned foes.
     */
    public static void tick(ServerPlayer p, PowerData data) {
        Body b = of(p);
        // At 100 every timer and wear value is zeroed each tick, so nothing can stay broken.
        if (healRate >= 100) {
            // Instant full heal
            data.setBrokenArm(0);
            data.setBrokenLeg(0);
            b.fingers = 0; b.leg = 0; b.arm = 0;
            b.fingerPeak = 0; b.legPeak = 0; b.armPeak = 0;
            b.fingerBreak = 0;
        } else if (healRate > 1) {
            // Accelerate break timers by healRate-1 ticks per server tick
            if (data.getBrokenArm() > 1) data.setBrokenArm(Math.max(1, data.getBrokenArm() - (healRate - 1)));
            if (data.getBrokenLeg() > 1) data.setBrokenLeg(Math.max(1, data.getBrokenLeg() - (healRate - 1)));
            b.fingerBreak = Math.max(0, b.fingerBreak - (healRate - 1));
        }
        int armTimer = data.getBrokenArm();
        int legTimer = data.getBrokenLeg();
        boolean armBroken = armTimer > 0;
        boolean legBroken = legTimer > 0;

        if (armBroken) {
            b.arm = 1f; b.armPeak = 1f;
            // A broken limb is held at full wear until the timer reads 1; from then it mends from
            // 0.75, which at rate 1 takes 0.75 / MEND_PER_TICK = 4500 ticks.
            if (armTimer == 1) b.arm = AFTER_BREAK; // last tick of the break: drop to the after-break wear
        } else b.arm = Math.max(0f, b.arm - MEND_PER_TICK * healRate);
        if (legBroken) {
            b.leg = 1f; b.legPeak = 1f;
            if (legTimer == 1) b.leg = AFTER_BREAK; // last tick of the break: drop to the after-break wear
        } else b.leg = Math.max(0f, b.leg - MEND_PER_TICK * healRate);
        if (b.fingerBreak > 0) b.fingerBreak--;
        // Fingers mend twice as fast as arm and leg: 3000 ticks from full wear at rate 1. Unlike
        // arm and leg, finger wear keeps mending while the fingers are broken.
        b.fingers = Math.max(0f, b.fingers - 0.00033333333f * healRate);
        // A peak resets only once wear is fully gone, so a limb hurt again before it mends keeps
        // comparing against its old high.
        if (b.arm <= 0f) b.armPeak = 0f;
        if (b.leg <= 0f) b.legPeak = 0f;
        if (b.fingers <= 0f) b.fingerPeak = 0f;

        // The both-limbs counters run down only while the matching limb is broken, and are cleared
        // as soon as it is not.
        b.bothArms = armBroken ? Math.max(0, b.bothArms - 1) : 0;
        b.bothLegs = legBroken ? Math.max(0, b.bothLegs - 1) : 0;

        // Effect amplifiers from wear: broken = 3, then 2 / 1 / 0 by severity, -1 = none
        int armLevel = armBroken ? 3 : b.arm >= 0.8f ? 2 : b.arm >= 0.55f ? 1 : b.arm >= 0.35f ? 0 : -1;
        if (b.fingerBreak > 0) armLevel = Math.max(armLevel, 1); // broken fingers are at least amplifier 1
        int legLevel = legBroken ? 3 : b.leg >= 0.8f ? 2 : b.leg >= 0.55f ? 1 : b.leg >= 0.35f ? 0 : -1;

        // Apply Weakness + Mining Fatigue (arms) and Slowness (legs) based on severity.
        // Broken = Weakness IV + Mining Fatigue IV.
        // Lower wear levels scale with severity so you feel the degradation before the break.
        if (p.tickCount % 20 == 0) {
            // Effects last 40 ticks and are renewed every 20, so they never lapse between
            // renewals. Amplifier 3 is level IV; Mining Fatigue starts only at amplifier 1.
            if (armLevel >= 0) {
                p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, armLevel, false, false, true));
                if (armLevel >= 1)
                    p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, armLevel, false, false, true));
            }
            if (legLevel >= 0)
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, legLevel, false, false, true));
        }

        // Broken leg: suppress jumping via an attribute modifier (custom transient modifier, idempotent)
        AttributeInstance jump = p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH);
        net.minecraft.resources.ResourceLocation jumpId =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "ofa_broken_leg");
        // A -1.0 ADD_MULTIPLIED_TOTAL modifier multiplies the final jump strength by zero. The
        // presence check keeps the same id from being added twice, and the modifier is removed
        // once the leg is no longer broken.
        if (jump != null) {
            boolean has = jump.getModifier(jumpId) != null;
            if (legBroken && !has) jump.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                jumpId, -1.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            else if (!legBroken && has) jump.removeModifier(jumpId);
        }

        // Send wear intensity + healing flags to the client for persistent VFX.
        // Packed into one int:
        //   bits 0-3   = armIntensity (0-15 → 0.0-1.0)
        //   bit  4     = armHealing
        //   bits 5-8   = legIntensity
        //   bit  9     = legHealing
        //   bits 10-13 = fingerIntensity
        //   bit  14    = fingerHealing
        //   bit  15    = bothArms
        //   bit  16    = bothLegs
        //   bit  17    = armBroken
        //   bit  18    = legBroken
        int armLv = Math.round(b.arm * 15), legLv = Math.round(b.leg * 15), fingLv = Math.round(b.fingers * 15);
        // Healing here means wear has fallen more than 0.1 below its peak. A broken arm or leg
        // never counts as healing.
        boolean armConfirm = b.arm < b.armPeak - 0.1f && !armBroken;
        boolean legConfirm = b.leg < b.legPeak - 0.1f && !legBroken;
        boolean fingConfirm = b.fingers < b.fingerPeak - 0.1f;
        // Each intensity is round(wear * 15), always 0..15 because wear is clamped to 0..1, so it
        // fits its 4 bits. Example: an arm wear of 0.5 gives round(7.5) = 8. The flag constants
        // are 1 << 4, 1 << 9, 1 << 14, 1 << 15, 1 << 16, 1 << 17 and 1 << 18, matching the layout
        // above.
        int corePayload = armLv | (armConfirm ? 16 : 0)
            | (legLv << 5) | (legConfirm ? 512 : 0)
            | (fingLv << 10) | (fingConfirm ? 16384 : 0)
            | (b.bothArms > 0 ? 32768 : 0) | (b.bothLegs > 0 ? 65536 : 0)
            | (armBroken ? 131072 : 0) | (legBroken ? 262144 : 0);
        // Sent every 10 ticks, and only while some limb shows wear.
        if ((armLv | legLv | fingLv) != 0 && p.tickCount % 10 == 0)
            ActionFx.send(p, ActionFx.NIN_BROKEN, 14, corePayload);

        tickStLouis(p, b);
        tickEmbedded(p);
    }

    /** Whether impacts may break blocks in this level. */
    private static boolean wreck(Level level) {
        return GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level);
    }

    /**
     * Crouching picks the alternate form of each move. Ninth Plus Ultra only opens the wheel and
     * returns false.
     */
    public static boolean execute(ServerPlayer p, PowerAbility ability, float strength) {
        boolean crouch = p.isShiftKeyDown();
        return switch (ability) {
            case DELAWARE_SMASH -> crouch ? flick(p, strength) : delaware(p, strength);
            case SHOOT_STYLE -> crouch ? shootLeap(p, strength) : shootStyle(p, strength);
            case ST_LOUIS_SMASH -> crouch ? manchester(p, strength) : stLouis(p, strength);
            case NINTH_PLUS_ULTRA -> { // opens the wheel; the actual move fires from the menu
                GalririaNetwork.openGammaWheel(p, 8);
                yield false;
            }
            default -> false;
        };
    }

    /** DELAWARE SMASH — an air-blast cone. Strength scales reach, force, block breaking and the cut size. */
    private static boolean delaware(ServerPlayer p, float strength) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // Strength 0 reaches 6 blocks and strength 1 reaches 24.
        double reach = 6.0 + 18.0 * strength;
        ActionFx.send(p, ActionFx.NIN_PUNCH, 10, 0);

        // Strike and push everything inside the cone.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            p.getBoundingBox().expandTowards(look.scale(reach)).inflate(2), other -> other != p && other.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double along = to.dot(look);
            if (along < 0 || along > reach) continue;
            // Targets are tested by their distance from the look line, with one radius over the
            // whole length: 1.5 blocks at strength 0 and 3.5 at strength 1.
            if (to.subtract(look.scale(along)).length() > 1.5 + strength * 2.0) continue;
            // Clearing the hurt cooldown lets this hit land even on a target damaged moments ago.
            // Setting hurtMarked sends the new velocity to clients.
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 4f + 22f * strength);
            e.setDeltaMovement(look.scale(0.6 + 2.4 * strength).add(0, 0.3, 0));
            e.hurtMarked = true;
        }

        // Blocks past tolerance: a moderate charge breaks soft blocks; SMASH (strength ≥ 0.55) levels rock.
        if (strength >= 0.15f && wreck(level)) {
            float hardLimit = strength >= 0.55f ? 50f : 1.5f; // < 0 = unbreakable (bedrock) is never touched
            // Crossing a near-vertical look with the up axis gives almost nothing, so a fixed side
            // axis is used when looking steeply up or down.
            Vec3 side = Math.abs(look.y) > 0.95 ? new Vec3(1, 0, 0) : look.cross(new Vec3(0, 1, 0)).normalize();
            Vec3 up = side.cross(look).normalize();
            int w = strength >= 0.55f ? 2 : 1; // half-width in blocks; SMASH cuts a 5-wide swathe
            // Carving reaches only 60% of the blast reach, sampling every 0.6 blocks. With
            // half-width 2, each sample tests a 5 by 5 grid of points.
            for (double d = 1.5; d <= reach * 0.6; d += 0.6) {
                Vec3 c = eye.add(look.scale(d));
                for (int i = -w; i <= w; i++) for (int j = -w; j <= w; j++) {
                    BlockPos bp = BlockPos.containing(c.add(side.scale(i)).add(up.scale(j)));
                    BlockState st = level.getBlockState(bp);
                    float hard = st.getDestroySpeed(level, bp);
                    if (st.isAir() || hard < 0 || hard >= hardLimit || st.hasBlockEntity()) continue;
                    level.destroyBlock(bp, false, p);
                }
            }
        }
        // Visuals: a travelling air-blast column + a green burst at the hand
        for (double d = 1.0; d < reach; d += 1.0) {
            Vec3 pt = eye.add(look.scale(d));
            level.sendParticles(ParticleTypes.CLOUD, pt.x, pt.y - 0.2, pt.z, 2, 0.3 + strength, 0.3 + strength, 0.3 + strength, 0.04);
        }
        level.sendParticles(green(), eye.x + look.x * 1.2, eye.y - 0.3 + look.y, eye.z + look.z * 1.2, 20, 0.3, 0.3, 0.3, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.4f + strength, 1.3f);
        return true;
    }

    /** Finger flick — an air shot along your view, stopped by the first wall or the first foe it meets. */
    private static boolean flick(ServerPlayer p, float strength) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        ActionFx.send(p, ActionFx.NIN_PUNCH, 8, 1);
        Vec3 end = eye.add(look.scale(40.0));
        BlockHitResult wall = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The shot stops at the first block collider within 40 blocks; fluids do not stop it.
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.0),
            other -> other != p && other.isAlive())) {
            // Only an entity whose slightly enlarged box the segment crosses counts. The loop
            // stops after one hit, and the end point moves to that entity so the trail ends there.
            if (!e.getBoundingBox().inflate(0.4).clip(eye, end).isPresent()) continue;
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 3f + 15f * strength);
            e.setDeltaMovement(look.scale(0.5 + 1.8 * strength).add(0, 0.2, 0));
            e.hurtMarked = true;
            end = e.getBoundingBox().getCenter();
            break;
        }
        double len = end.distanceTo(eye);
        for (double d = 0.8; d < len; d += 0.8) {
            Vec3 pt = eye.add(look.scale(d));
            level.sendParticles(ParticleTypes.CLOUD, pt.x, pt.y - 0.15, pt.z, 1, 0.02, 0.02, 0.02, 0);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, end.x, end.y, end.z, 1, 0, 0, 0, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1f, 1.8f);
        return true;
    }

    /** SHOOT STYLE — fast rush up to the first thing in the way; everything in the swath takes a blow. */
    private static boolean shootStyle(ServerPlayer p, float strength) {
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        Vec3 start = p.position();
        double reach = 5.0 + 20.0 * strength;
        Vec3 best = start;
        // Each 0.5-block step moves the player's box and tests it for collision. The dash ends on
        // the last clear step, and stays at the start if the first step is blocked.
        for (double d = 0.5; d <= reach; d += 0.5) { // stop at the first wall
            Vec3 at = start.add(look.scale(d));
            if (!level.noCollision(p, p.getBoundingBox().move(at.subtract(start)))) break;
            best = at;
        }
        // Strike everything along the path. Collision decides the stop; contact does not.
        AABB path = p.getBoundingBox().expandTowards(best.subtract(start)).inflate(0.6);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, path, other -> other != p && other.isAlive())) {
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 4f + 16f * strength);
            e.setDeltaMovement(look.scale(0.6 + 1.8 * strength).add(0, 0.4, 0));
            e.hurtMarked = true;
            level.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY() + 1, e.getZ(), 12, 0.3, 0.4, 0.3, 0.3);
        }
        // Vanish → reappear at the far end with a green lightning trail
        for (double d = 0; d < best.distanceTo(start); d += 0.7) {
            Vec3 pt = start.add(look.scale(d)).add(0, 1, 0);
            level.sendParticles(green(), pt.x, pt.y, pt.z, 1, 0.2, 0.4, 0.2, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pt.x, pt.y, pt.z, 1, 0.2, 0.4, 0.2, 0.05);
        }
        p.teleportTo(best.x, best.y, best.z);
        // Cleared so that landing at the far end takes no fall damage built up before the dash.
        p.fallDistance = 0;
        ActionFx.send(p, ActionFx.NIN_KICK, 10, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_2.value(), SoundSource.PLAYERS, 1f, 1.4f);
        return true;
    }

    /** Grounded leap with fall grace. SHIFT+Shoot Style. */
    private static boolean shootLeap(ServerPlayer p, float strength) {
        // Works only from the ground and reports failure in the air. Strength is floored at 0.15,
        // so an uncharged leap still has lift.
        if (!p.onGround()) return false;
        GalririaAbilities.leap(p, Math.max(0.15f, strength));
        PowerManager.graceFall(p, 120);
        ActionFx.send(p, ActionFx.NIN_KICK, 12, 3);
        p.serverLevel().sendParticles(green(), p.getX(), p.getY() + 0.1, p.getZ(), 20, 0.4, 0.05, 0.4, 0);
        return true;
    }

    /** MANCHESTER SMASH — strike the nearest foe ahead of you (any nearby foe while falling). Falling:
     *  the foe is pinned half-buried for 60 ticks and you bounce off. Grounded: the foe is slammed down. */
    private static boolean manchester(ServerPlayer p, float strength) {
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.NIN_KICK, 12, 2);
        // Falling means airborne and moving down; hanging still in the air counts as grounded
        // here.
        boolean falling = !p.onGround() && p.getDeltaMovement().y < 0;
        LivingEntity t = null;
        double best = 99;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(3, falling ? 5 : 2, 3),
            other -> other != p && other.isAlive())) {
            Vec3 to = e.position().subtract(p.position());
            // A grounded strike considers only foes within roughly 72 degrees of the look
            // direction (dot at least 0.3). A falling strike takes any direction.
            if (!falling && to.normalize().dot(p.getLookAngle()) < 0.3) continue;
            double d = to.lengthSqr();
            if (d < best) { best = d; t = e; }
        }
        // A miss still returns true, so the move counts as used.
        if (t == null) {
            level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1f, 0.6f);
            return true;
        }
        t.invulnerableTime = 0;
        t.hurt(p.damageSources().playerAttack(p), 5f + 18f * strength);
        if (falling) {
            // Pin the foe half-buried and bounce off it.
            var at = t.position();
            // The foe drops to the floor of its current height, less half its own height.
            t.teleportTo(at.x, Math.floor(at.y) - t.getBbHeight() * 0.5, at.z);
            t.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            t.hurtMarked = true;
            // Held where it came to rest for 60 ticks; tickEmbedded keeps it there.
            t.setData(com.galriria.supesmod.registry.GalririaAttachments.PENANCE_TICKS.get(), 60);
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 9, false, false, true));
            // The pin lasts 60 game ticks from now, and tickEmbedded holds the foe until then.
            EMBEDDED.put(t.getId(), new Embed(t.position(), level.getGameTime() + 60));
            p.setDeltaMovement(p.getDeltaMovement().x * 0.3, 0.3, p.getDeltaMovement().z * 0.3);
            p.hurtMarked = true;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(t.blockPosition())),
                at.x, at.y, at.z, 50, 0.6, 0.2, 0.6, 0.25);
            level.playSound(null, t.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.2f, 0.6f);
        } else {
            // Grounded: slam them DOWN.
            t.setDeltaMovement(t.getDeltaMovement().x * 0.2, -0.8, t.getDeltaMovement().z * 0.2);
            t.hurtMarked = true;
            level.playSound(null, t.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1f, 0.7f);
        }
        return true;
    }

    /** Foes pinned by MANCHESTER: held at their landing point until the countdown ends. */
    private record Embed(net.minecraft.world.phys.Vec3 at, long until) {}
    private static final java.util.Map<Integer, Embed> EMBEDDED = new java.util.concurrent.ConcurrentHashMap<>();

    private static void tickEmbedded(ServerPlayer p) {
        if (EMBEDDED.isEmpty()) return;
        var level = p.serverLevel();
        long now = level.getGameTime();
        // Entries are removed once the entity cannot be found in this player's level, has died, or
        // its time is up. Drift over 0.1 blocks (0.01 squared) is undone by a teleport, and motion
        // is zeroed on every pass.
        EMBEDDED.entrySet().removeIf(en -> {
            var e = level.getEntity(en.getKey());
            if (e == null || en.getValue().until() <= now || !e.isAlive()) return true;
            var at = en.getValue().at();
            if (e.position().distanceToSqr(at) > 0.01) e.teleportTo(at.x, at.y, at.z);
            e.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            e.hurtMarked = true;
            return false;
        });
    }

    /** Runs the Gamma-wheel option picked for Ninth Plus Ultra: 0 = Wyoming, otherwise Delaware Detroit. */
    public static void choose(ServerPlayer p, int option) {
        PowerData data = p.getData(GalririaAttachments.POWER.get());
        List<PowerAbility> list = PowerManager.effectiveAbilities(p, Power.ONE_FOR_ALL);
        // Cooldowns are stored by slot position in the effective ability list, so the slot is
        // looked up, not fixed. If the move is not listed, nothing fires.
        int slot = list.indexOf(PowerAbility.NINTH_PLUS_ULTRA);
        if (slot < 0 || data.getCooldown(slot) > 0 || OneForAll.embersBlocked(data, PowerAbility.NINTH_PLUS_ULTRA)) {
            return;
        }
        if (option == 0) {
            wyoming(p);
            data.setCooldown(slot, 1200); // 60s
        } else {
            delawareDetroit(p);
            data.setCooldown(slot, 2400); // 120s
        }
        PowerManager.sync(p);
    }

    /** WYOMING SMASH — a radius-10 crater around you that throws everything in it skyward. Breaks both arms. */
    private static void wyoming(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.NIN_PUNCH, 20, 3);
        BlockPos c = p.blockPosition();
        int r = 10;
        if (wreck(level)) {
            for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                // Only columns inside a circle of radius 10 are dug, starting one block below the
                // player's block.
                if (x * x + z * z > r * r) continue;
                // Depth is 3 at the centre, 2 at radius 5 and 1 at the rim.
                int depth = 1 + (int) Math.round(2 * (1 - (Math.sqrt(x * x + z * z) / r))); // deeper at the centre
                for (int y = 1; y <= depth; y++) {
                    BlockPos bp = c.offset(x, -y, z);
                    BlockState st = level.getBlockState(bp);
                    float hard = st.getDestroySpeed(level, bp);
                    if (st.isAir() || hard < 0 || hard >= 30f || st.hasBlockEntity()) continue; // hard rock stands
                    if (level.random.nextInt(3) == 0) {
                        // A third of the crater throws a block upward as it drops — chunks of rock flying
                        // outward instead of vanishing. Decorative: dropItem off so the show costs no items.
                        var fb = FallingBlockEntity.fall(level, bp, st);
                        fb.dropItem = false;
                        fb.setDeltaMovement((level.random.nextDouble() - 0.5) * 0.4,
                            0.4 + level.random.nextDouble() * 0.5, (level.random.nextDouble() - 0.5) * 0.4);
                    } else {
                        // Destroyed without drops.
                        level.destroyBlock(bp, false, p);
                    }
                }
            }
        }
        // Everything in the crater: thrown skyward and hurt.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(r, 3, r),
            other -> other != p && other.isAlive() && other.distanceTo(p) <= r)) {
            e.invulnerableTime = 0;
            // A flat 26 damage; Wyoming takes no strength.
            e.hurt(p.damageSources().playerAttack(p), 26f);
            e.setDeltaMovement(e.getDeltaMovement().x, 1.0, e.getDeltaMovement().z);
            e.hurtMarked = true;
        }
        // Shockwave ring
        for (int k = 0; k < 64; k++) {
            double a = (k / 64.0) * Math.PI * 2;
            // With a count of 0, the three offsets set the direction of one particle's motion and
            // the last value its speed, so the ring blows outward.
            level.sendParticles(ParticleTypes.CLOUD, p.getX() + Math.cos(a) * 1.5, p.getY() + 0.2,
                p.getZ() + Math.sin(a) * 1.5, 0, Math.cos(a) * 1.2, 0.05, Math.sin(a) * 1.2, 1.0);
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.getX(), p.getY(), p.getZ(), 3, 3, 0.5, 3, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.5f, 0.6f);

        // The cost: both arms break for BREAK_TICKS.
        PowerData data = p.getData(GalririaAttachments.POWER.get());
        Body b = of(p);
        // Only the arm timer is set. bothArms drives the both-arms flag that tick sends to the
        // client.
        data.setBrokenArm(BREAK_TICKS);
        b.bothArms = BREAK_TICKS;
        b.arm = 1f; // full wear while broken
        level.playSound(null, p.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 1.2f, 0.6f);
        p.displayClientMessage(Component.translatable("power.galriria.ofa.both_arms"), true);
    }

    /** ST. LOUIS SMASH — launch upward; tickStLouis then pulls foes in ahead of you and detonates. */
    private static boolean stLouis(ServerPlayer p, float strength) {
        Body b = of(p);
        // Only one St. Louis runs at a time; using it again while it is active reports failure.
        if (b.stLouis >= 0) return false;
        b.stLouis = 0;
        b.stLouisOut = strength;
        p.setDeltaMovement(p.getDeltaMovement().x * 0.3, 0.9 + 0.7 * strength, p.getDeltaMovement().z * 0.3);
        p.hurtMarked = true;
        // The motion packet goes straight to the player's own client, so the launch shows at once.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
        PowerManager.graceFall(p, 120);
        ActionFx.send(p, ActionFx.NIN_KICK, 14, 1);
        return true;
    }

    /** Drive an in-flight St. Louis: at tick 10 pick a ground point ahead, pull foes in until tick 40, then detonate. */
    private static void tickStLouis(ServerPlayer p, Body b) {
        if (b.stLouis < 0) return;
        ServerLevel level = p.serverLevel();
        b.stLouis++;
        float strength = b.stLouisOut;
        // The timeline in ticks: 1 to 9 rising, 10 picks the point, 10 to 39 pull, 40 detonates
        // and resets.
        if (b.stLouis == 10) { // pick the ground point 3 blocks ahead
            // Looking straight up or down flattens to a zero vector, so the point falls directly
            // below the player.
            Vec3 look = p.getLookAngle().multiply(1, 0, 1).normalize();
            Vec3 at = p.position().add(look.scale(3.0));
            var ground = level.clip(new net.minecraft.world.level.ClipContext(at, at.subtract(0, 12, 0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
            // With no ground within 12 blocks, a point 4 blocks below the aim is used.
            b.stLouisAt = ground.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? at.subtract(0, 4, 0) : ground.getLocation();
            ActionFx.send(p, ActionFx.NIN_SPIN, 30);
            level.playSound(null, p.blockPosition(), SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 1.5f, 0.8f);
        }
        if (b.stLouis < 10) return; // still rising
        Vec3 c = b.stLouisAt;
        // The pull and blast radius is 4 blocks at strength 0 and 8 at strength 1.
        double r = 4.0 + 4.0 * strength;
        if (b.stLouis < 40) {
            // Pull foes into a spiral above the centre.
            ActionFx.send(p, ActionFx.NIN_SPIN, 4);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r, 4, r),
                other -> other != p && other.isAlive())) {
                Vec3 off = e.position().subtract(c);
                double a = Math.atan2(off.z, off.x) + 0.5; // curve into an inward spiral
                double rr = Math.max(1.0, Math.sqrt(off.x * off.x + off.z * off.z) * 0.85);
                Vec3 want = new Vec3(c.x + Math.cos(a) * rr, c.y + 2.5, c.z + Math.sin(a) * rr);
                // Each tick moves a foe 35% of the way toward a point 0.5 radians further round,
                // 15% closer in (never under 1 block) and 2.5 blocks above the centre.
                e.setDeltaMovement(want.subtract(e.position()).scale(0.35));
                e.hurtMarked = true;
                e.fallDistance = 0;
            }
            for (int k = 0; k < 5; k++) { // rising cloud spiral around the centre
                double a = b.stLouis * 0.6 + k * Math.PI * 0.4;
                for (int h = 0; h < 4; h++) {
                    double rr = 1.0 + h * r * 0.22;
                    level.sendParticles(ParticleTypes.CLOUD, c.x + Math.cos(a + h) * rr, c.y + h * 0.9,
                        c.z + Math.sin(a + h) * rr, 1, 0.05, 0.05, 0.05, 0);
                }
            }
            return;
        }
        // Detonation: strike everything near the centre and slam it down.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r, 5, r),
            other -> other != p && other.isAlive())) {
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 6f + 20f * strength);
            e.setDeltaMovement(0, -2.0, 0);
            e.hurtMarked = true;
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
            level.getBlockState(BlockPos.containing(c).below())), c.x, c.y, c.z, 60, r * 0.4, 0.2, r * 0.4, 0.3);
        level.playSound(null, BlockPos.containing(c), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1f + strength, 0.8f);
        b.stLouis = -1;
    }

    /**
     * DELAWARE DETROIT SMASH — a 60-block blast cone, with explosions along it when block damage is allowed.
     *
     * The cost: both arms and both legs break, you drop to 1 HP, the embers variant is handed to
     * OneForAll.embersUnited, and the first One For All toggle is switched off.
     */
    static boolean delawareDetroit(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double reach = 60.0;
        ActionFx.send(p, ActionFx.NIN_PUNCH, 24, 2);

        // Everything inside the cone takes a crushing hit and is flung along it.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            p.getBoundingBox().expandTowards(look.scale(reach)).inflate(8), other -> other != p && other.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double along = to.dot(look);
            if (along < 0 || along > reach) continue;
            // At 60 blocks the radius reaches 3 + 7.2 = 10.2.
            if (to.subtract(look.scale(along)).length() > 3.0 + along * 0.12) continue; // wide cone, widens with range
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().magic(), 250f); // magic bypasses armour
            e.setDeltaMovement(look.scale(5.0).add(0, 1.0, 0));
            e.hurtMarked = true;
        }
        // Explosions along the line, larger further out. Only when wreck is allowed.
        if (wreck(level)) {
            // Explosions go off every 3 blocks from 2 to 59, twenty in all, with power growing
            // from 3.12 to 6.54.
            for (double d = 2.0; d <= reach; d += 3.0) {
                Vec3 pt = eye.add(look.scale(d));
                level.explode(p, pt.x, pt.y, pt.z, (float) (3.0 + d * 0.06), Level.ExplosionInteraction.TNT);
            }
        }
        // Cloud and green dust along the line, spreading with distance.
        for (double d = 1.0; d < reach; d += 1.0) {
            Vec3 pt = eye.add(look.scale(d));
            double spread = 0.5 + d * 0.10;
            level.sendParticles(ParticleTypes.CLOUD, pt.x, pt.y, pt.z, 6, spread, spread, spread, 0.08);
            level.sendParticles(green(), pt.x, pt.y, pt.z, 3, spread, spread, spread, 0);
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, eye.x + look.x * 3, eye.y + look.y * 3, eye.z + look.z * 3, 2, 0.5, 0.5, 0.5, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0f, 0.5f);
        level.playSound(null, p.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 3.0f, 0.6f);

        // The cost: both arms and both legs break, and you drop to 1 HP.
        PowerData data = p.getData(GalririaAttachments.POWER.get());
        Body b = of(p);
        data.setBrokenArm(BREAK_TICKS);
        data.setBrokenLeg(BREAK_TICKS);
        b.bothArms = BREAK_TICKS;
        b.bothLegs = BREAK_TICKS;
        b.arm = 1f;
        b.leg = 1f;
        // Health is set after the blast and the explosions, not before them.
        p.setHealth(1.0f);
        String variant = data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
        if (OneForAllWielder.isEmbers(variant)) {
            OneForAll.embersUnited(p, data);
        }
        // Toggle 0 is switched off only if it is on; the data is then written back and the power
        // refreshed.
        if (data.toggleFor(Power.ONE_FOR_ALL.id(), 0)) {
            data.setToggleFor(Power.ONE_FOR_ALL.id(), 0, false);
            p.setData(GalririaAttachments.POWER.get(), data);
            PowerManager.refresh(p);
        }

        level.playSound(null, p.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 1.5f, 0.5f);
        p.displayClientMessage(Component.translatable("power.galriria.ofa.everything_broken"), true);
        PowerManager.sync(p);
        return true;
    }

    /**
     * RGB of the green dust, at particle scale 1.2.
     */
    private static DustParticleOptions green() { return new DustParticleOptions(new Vector3f(0.17f, 1f, 0.43f), 1.2f); }

    /** Forget a player's limb wear when their session resets. */
    public static void forget(ServerPlayer p) { BODIES.remove(p.getUUID()); }

    static net.minecraft.world.entity.Entity unused() { return null; }
}
