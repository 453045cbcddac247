/*
 * Runs the Explosion Quirk's moves on the server. execute, held and tap start moves from player
 * input, choose takes the ultimate wheel's pick, and tick advances each player's running moves
 * once per server tick. Most moves pay through spend, which draws sweat scaled by the slot's
 * output dial and turns the sweat held into a blast power that sizes damage, radius and knockback.
 * Multi-tick moves keep their progress in a per-player State held in STATES, and forget drops it.
 * Blasts made while cluster mode is on queue delayed micro-blasts in MICROS, and tickMicros
 * detonates them once they fall due.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Explosion Quirk's moves ({@link Power#EXPLOSION_QUIRK}). Each blast is paid for
 * in sweat, and its power scales with the slot's output dial. Held together with
 * One For All (any variant but Embers) it becomes the Singularity: no sweat cost,
 * bigger effects and its own green-white flame.
 */
public final class ExplosionMoves {

    /**
     * Wheel id passed to GalririaNetwork.openGammaWheel when EXP_ULTIMATE is used.
     */
    public static final int WHEEL = 9;
    /** Slot of the mobility dash. */
    private static final int SLOT_MOBILITY = 0;

    /** True when One For All (not the Embers variant) is held together with Explosion Quirk. */
    public static boolean singularity(Player p) {
        PowerData d = p.getData(GalririaAttachments.POWER.get());
        // Read afresh from the attachment on every call, including inside flame, so holding or
        // dropping either power changes every move's behaviour from the next call on.
        return d.hasPowerId(Power.ONE_FOR_ALL.id()) && d.hasPowerId(Power.EXPLOSION_QUIRK.id())
                && !OneForAllWielder
                .isEmbers(d.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(""));
    }

    /**
     * One For All green dust at scale 1.4, used only by flame's Singularity branch.
     */
    private static final DustParticleOptions OFA_GREEN =
            new DustParticleOptions(new Vector3f(0.17F, 1.0F, 0.43F), 1.4F);

    /** Flame burst: end-rod white, sparks and One For All green (plus a flash for
     *  big bursts) under the Singularity, plain flame otherwise. */
    private static void flame(ServerLevel level, ServerPlayer p, Vec3 at, int n, double spread, double speed) {
        // Counts follow n. For n = 30 the Singularity sends 30 end rods, 15 sparks and 10 green
        // dust, plus a flash because n > 20. For n = 3, sparks and dust each floor at 2.
        if (singularity(p)) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    at.x, at.y, at.z, n, spread, spread, spread, speed);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y, at.z, Math.max(2, n / 2), spread, spread, spread, speed * 2);
            level.sendParticles(OFA_GREEN, at.x, at.y, at.z, Math.max(2, n / 3), spread, spread, spread, 0.0);
            if (n > 20) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        } else {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    at.x, at.y, at.z, n, spread, spread, spread, speed);
        }
    }

    /* ---------------- per-player runtime state ---------------- */

    /** Catapult grab: the target is spun around the player, then thrown. */
    private static final class Pult {
        /**
         * Stored as the numeric entity id and looked up each tick in tickPult, so a target that
         * unloads or dies ends the grab.
         */
        int target;          // entity id
        /**
         * Spin ticks so far. The orbit angle is spin × 0.7 radians, and the throw comes once spin
         * reaches 18.
         */
        int spin;
        /**
         * False while orbiting and true once thrown; tickPult branches on it.
         */
        boolean thrown;
        /**
         * Ticks in flight. Impact checks use it to ignore the ground for the first 4 ticks and to
         * force detonation after 60.
         */
        int flight;
        /**
         * Look direction fixed at the moment of the throw.
         */
        Vec3 dir;
    }

    /**
     * Holds everything one player's running moves need between ticks. A counter at -1 means that
     * move is idle, and the starters for the cannon, pin and howitzer refuse while theirs is
     * running; the catapult refuses while pult is non-null.
     */
    private static final class State {
        int dashChain = -1;  // -1 idle; else ticks since the dash began
        /**
         * Null when no catapult is active.
         */
        Pult pult;
        int pin = -1;        // -1 idle; else ticks the target has been held
        /**
         * Entity id of the pinned target, resolved again every tick in tickPin.
         */
        int pinTarget;
        /**
         * Power paid when the pin started. Each later blast uses it for damage while paying only a
         * small fixed cost.
         */
        float pinPower;
        int cannon = -1;     // -1 idle; else ticks into the auto-cannon burst
        /**
         * Also written by pult, which keeps its throw power here for the impact blast in tickPult.
         */
        float cannonPower;
        int howitzer = -1;   // -1 idle; else ticks since the howitzer launch
        /**
         * Sweat level taken at launch, used in place of a spend result.
         */
        float howitzerPower;
        /**
         * Counts down in tick. While it is above zero, cluster adds micro-blasts to each blast
         * that calls it.
         */
        int cluster;         // remaining ticks of cluster mode
    }

    /** Deferred detonation scattered by cluster mode. */
    private record Micro(ResourceKey dim, Vec3 at, long when, float power, UUID by) {}
    /**
     * Wraps the dimension key for Micro. The record's name shadows Minecraft's ResourceKey inside
     * this class, so the wrapped type is written out in full.
     */
    private record ResourceKey(net.minecraft.resources.ResourceKey<Level> key) {}

    /**
     * Keyed by player UUID. Entries are created lazily by of and removed only by forget.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Pending micro-blasts from all players and dimensions, each with its due game time and its
     * owner's UUID. It is a plain list, so every access locks on it, and tickMicros removes an
     * entry on detonation or once its owner or level can't be found.
     */
    private static final List<Micro> MICROS = new ArrayList<>();

    private static State of(Player p) {
        // Creates an idle State on first use, so callers never see null. cluster uses STATES.get
        // instead, so it never creates one.
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    private static PowerData data(ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    private static void say(ServerPlayer p, String key) {
        // Passing true shows the translated key in the action bar rather than in chat.
        p.displayClientMessage(Component.translatable(key), true);
    }

    /** Whether the Explosions destruction rule allows terrain damage in this level. */
    private static boolean wreck(Level level) {
        // Every terrain change here is gated on this: fire from tap, beam carving, the cannon
        // tunnel and each level.explode call. Without it, moves still hurt entities but leave
        // blocks alone.
        return GalririaRules.allows(
                GalririaRules.Destruction.EXPLOSIONS, level);
    }

    public static boolean owns(PowerAbility a) {
        // The four abilities that execute switches on; EXP_ULTIMATE only opens a wheel.
        return a == PowerAbility.EXP_CLOSE || a == PowerAbility.EXP_AP
                || a == PowerAbility.EXP_GRAPPLE || a == PowerAbility.EXP_ULTIMATE;
    }

    public static boolean ownsHeld(PowerAbility a) {
        // Mobility, the ability that held handles through its down flag.
        return a == PowerAbility.EXP_MOBILITY;
    }

    /* ---------------- tunables ---------------- */

    private static float output(PowerData data, int slot) {
        int pc = data.getPercentFor(Power.EXPLOSION_QUIRK.id(), slot);
        // An unset or non-positive dial counts as 50%. pc 0 gives 0.5, and pc 75 gives 0.75.
        return pc <= 0 ? 0.5F : pc / 100.0F;
    }

    /** Pays a sweat cost scaled by output and returns the blast power, or -1 when
     *  there isn't enough sweat. The Singularity pays nothing. */
    private static float spend(ServerPlayer p, float base, float o) {
        PowerData d = data(p);
        // Singularity case: nothing is paid, and power is twice the dial with a floor of 0.1, so a
        // 50% dial gives 1.0.
        if (singularity(p)) return Math.max(0.1F, o * 2.0F);
        float sweat = d.getSweat();
        // Worked case: base 0.08, dial 0.5 and sweat 0.6 cost 0.08 × 0.85 = 0.068, leave 0.532,
        // and return 0.5 × (0.2 + 0.48) = 0.34.
        float cost = base * (0.4F + 0.9F * o);
        // On failure nothing is paid and the player sees the dry message. Callers test for the
        // negative result and abort.
        if (sweat < cost) {
            say(p, "power.galriria.explosion.dry");
            return -1F;
        }
        d.setSweat(sweat - cost);
        // Pushes the new sweat to the client right away.
        PowerManager.sync(p);
        // power scales with the sweat held before paying, down to a floor
        return Math.max(0.05F, o * (0.2F + 0.8F * sweat));
    }

    /* ---------------- selector-wheel entry ---------------- */

    public static boolean execute(ServerPlayer p, PowerAbility a, int slot) {
        PowerData d = data(p);
        State s = of(p);
        boolean crouch = p.isShiftKeyDown();
        float o = output(d, slot);
        // Crouching picks each pair's alternate move. The dial feeds every move here except
        // stunGrenade, which uses a fixed 0.5.
        return switch (a) {
            case EXP_CLOSE -> crouch ? stunGrenade(p) : hook(p, o);
            case EXP_AP -> crouch ? autoCannon(p, s, o) : apShot(p, o);
            case EXP_GRAPPLE -> crouch ? pointBlank(p, s, o) : pult(p, s, o);
            // The ultimate only opens the choice wheel and yields false; its howitzer and cluster
            // moves start from choose.
            case EXP_ULTIMATE -> {
                GalririaNetwork.openGammaWheel(p, WHEEL);
                yield false;
            }
            default -> false;
        };
    }

    /* ---------------- MOBILITY ---------------- */

    /** Held mobility: a blast behind you launches you along your look and starts
     *  the dash; `down` false ends it. */
    public static void held(ServerPlayer p, PowerData data, int slot, boolean down) {
        State s = of(p);
        // Release clears the slot's toggle and the dash counter, which ends the sustained dash in
        // tick.
        if (!down) {
            data.setToggle(slot, false);
            s.dashChain = -1;
            return;
        }
        // A slot on cooldown ignores the press; held itself never sets a cooldown.
        if (data.getCooldown(slot) > 0) return;
        float o = output(data, slot);
        // The launch costs 0.08 scaled by the dial. Steering afterwards pays its own per-tick cost
        // in tick.
        float pw = spend(p, 0.08F, o);
        if (pw < 0F) return;
        // launch along the look, blast out the back
        Vec3 look = p.getLookAngle();
        // Speed is 1.6 + 1.8 × power, so power 0.34 launches at about 2.21 blocks per tick along
        // the look.
        p.setDeltaMovement(look.scale(1.6 + 1.8 * pw));
        p.hurtMarked = true;
        // Marking hurt and sending the motion packet makes the client take the new velocity at
        // once. tap and the howitzer do the same.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
        // Passes 60 to graceFall; the tap jump passes 160 and the howitzer 300.
        PowerManager.graceFall(p, 60);
        palmBlast(p, look.scale(-1.0), pw);
        ActionFx.send(p, ActionFx.EXP_DASH, 10);
        // Toggle on plus dashChain 0 is what tick reads as an active dash.
        data.setToggle(slot, true);
        s.dashChain = 0;
    }

    /** Crouching tap: a blast underfoot for height, leaving fire where it can burn. */
    public static void tap(ServerPlayer p, PowerData data, int slot) {
        // Only a crouching press acts. The cooldown set below spaces taps 20 ticks apart.
        if (!p.isShiftKeyDown() || data.getCooldown(slot) > 0) return;
        float o = output(data, slot);
        float pw = spend(p, 0.12F, o);
        if (pw < 0F) return;
        ServerLevel level = p.serverLevel();
        BlockPos under = p.blockPosition();
        // Horizontal motion is kept and vertical motion replaced. Power 0.34 gives an upward speed
        // of about 1.49.
        p.setDeltaMovement(p.getDeltaMovement().x, 1.2 + 0.85 * pw, p.getDeltaMovement().z);
        p.hurtMarked = true;
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
        PowerManager.graceFall(p, 160);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                p.getX(), p.getY(), p.getZ(), 2, 0.4, 0.1, 0.4, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                p.getX(), p.getY(), p.getZ(), 30, 0.6, 0.1, 0.6, 0.08);
        // Fire goes only into an air block where fire can survive, and only under the destruction
        // rule.
        if (wreck(level) && level.getBlockState(under).isAir()
                && net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState().canSurvive(level, under))
            level.setBlockAndUpdate(under, net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState());
        level.playSound(null, under, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6F + pw, 1.3F);
        ActionFx.send(p, ActionFx.EXP_JUMP, 12);
        data.setCooldown(slot, 20);
        PowerManager.sync(p);
    }

    /** One palm blast, offset from the body in `dir`. */
    private static void palmBlast(ServerPlayer p, Vec3 dir, float pw) {
        ServerLevel level = p.serverLevel();
        // Sits at chest height, 0.8 blocks out along dir. held passes the reversed look, so the
        // blast lands behind the player.
        Vec3 at = p.position().add(0, 1.0, 0).add(dir.scale(0.8));
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        // Flame count is 10 + 20 × power, with power capped at 1. Power 0.34 gives 16, while power
        // 0.6 gives 22, which passes flame's n > 20 flash threshold under the Singularity.
        flame(level, p, at, 10 + (int) (20 * Math.min(1, pw)), 0.25, 0.06);
        if (!singularity(p))
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 4, 0.2, 0.2, 0.2, 0.02);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.4F + 0.6F * pw, 1.5F);
    }

    /** A blast at a world point: area damage and shove, optional terrain. */
    private static void boom(ServerPlayer p, Vec3 at, float pw, boolean terrain) {
        ServerLevel level = p.serverLevel();
        // Radius is 1.5 + 7 × power. With power 0.34 the radius is 3.88, and damage is 13.2 scaled
        // by 1 − d/4.88: 13.2 at the centre and about 7.8 at 2 blocks.
        float radius = 1.5F + 7.0F * pw;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius), e -> e != p && e.isAlive())) {
            double d = e.position().distanceTo(at);
            if (d > radius) continue;
            // Clearing invulnerableTime lets each blast land even on a target that was just hit;
            // the beam, the cannon lane, the pin, plusUltra and micro-blasts do the same.
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().explosion(p, p), (float) ((3 + 30 * pw) * (1 - d / (radius + 1))));
            Fantastic.shove(e, at, 0.5 + 1.5 * pw, 0.3 + 0.4 * pw);
        }
        // The real explosion, strength 1 + 5 × power, fires only when terrain is asked for, power
        // is above 0.35 and the rule allows it. Otherwise the blast shows only particles and
        // sound. Entity damage above applies in both cases.
        if (terrain && pw > 0.35F && wreck(level)) {
            level.explode(p, at.x, at.y, at.z, 1.0F + 5.0F * pw, Level.ExplosionInteraction.TNT);
        } else {
            level.sendParticles(pw > 0.6F
                    ? net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER
                    : net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    at.x, at.y, at.z, 1 + (int) (3 * pw), radius * 0.2, radius * 0.2, radius * 0.2, 0.0);
            level.playSound(null, BlockPos.containing(at), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.5F + 2.0F * pw, 1.6F - 0.8F * pw);
        }
        // Flame and the cluster hook run in both branches, so every boom scatters micro-blasts
        // while cluster mode is on.
        flame(level, p, at, 15 + (int) (60 * Math.min(1, pw)), radius * 0.35, 0.05);
        cluster(p, at, pw);
    }

    /* ---------------- CLOSE ---------------- */

    /** Aimed blast on a target within 4.5 blocks, or at a point ahead when there is none. */
    private static boolean hook(ServerPlayer p, float o) {
        float pw = spend(p, 0.08F, o);
        if (pw < 0F) return false;
        ActionFx.send(p, ActionFx.EXP_HOOK, 10);
        // When no target is found within 4.5 blocks, the blast goes to a point in the air ahead.
        LivingEntity t = Fantastic.target(p, 4.5);
        // on the target's centre, or 2.5 blocks ahead of the eyes
        Vec3 at = t != null ? t.getBoundingBox().getCenter() : p.getEyePosition().add(p.getLookAngle().scale(2.5));
        // Terrain is requested, so a strong enough hook can break blocks.
        boom(p, at, pw, true);
        return true;
    }

    /** Stun grenade (crouching): blinds and marks everything nearby and clears mob targets. */
    private static boolean stunGrenade(ServerPlayer p) {
        // With a fixed dial of 0.5 the cost is 0.12 × 0.85 = 0.102 sweat. The returned power only
        // serves the affordability check.
        float pw = spend(p, 0.12F, 0.5F);
        if (pw < 0F) return false;
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.EXP_GRENADE, 14);
        Vec3 at = p.getEyePosition().add(p.getLookAngle().scale(1.0)).add(0, -0.3, 0);
        // Reach grows from 15 to 50 blocks under the Singularity. The box is inflated by reach,
        // then trimmed to a sphere by distanceTo.
        float reach = singularity(p) ? 50.0F : 15.0F;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(reach), e -> e != p && e.isAlive() && e.distanceTo(p) <= reach)) {
            // Every living entity in reach, other players included, gets 100 ticks of blindness
            // and glowing, and mobs also drop their current target.
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0));
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
            if (e instanceof Mob m) m.setTarget(null);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, at.x, at.y, at.z, 3, 0.2, 0.2, 0.2, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, at.x, at.y, at.z, 80, 0.2, 0.2, 0.2, 0.4);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_TWINKLE,
                net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 1.2F);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_BLAST,
                net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 0.6F);
        return true;
    }

    /* ---------------- beam core ---------------- */

    /** A straight detonation line: hits everything along it, optional trench. */
    private static void beam(ServerPlayer p, Vec3 from, Vec3 dir, double reach, float dmg, int carve) {
        ServerLevel level = p.serverLevel();
        Vec3 end = from.add(dir.scale(reach));
        // Without carving (or without the destruction rule) the beam stops at the first wall.
        int cut = 0;
        // When carving, the line is sampled every 0.4 blocks from 0.5 out. Each solid block met is
        // destroyed without drops and counts toward carve, and once carve is used up the end stays
        // at full reach.
        if (carve > 0 && wreck(level)) {
            for (double d = 0.5; d < reach && cut < carve; d += 0.4) {
                BlockPos b = BlockPos.containing(from.add(dir.scale(d)));
                BlockState st = level.getBlockState(b);
                if (!st.isAir()) {
                    // unbreakable or very hard blocks stop the beam there
                    float hard = st.getDestroySpeed(level, b);
                    // A destroy speed below 0 marks unbreakable blocks such as bedrock, and 50 or
                    // more covers the hardest blocks such as obsidian. Either one cuts the beam
                    // short at that point.
                    if (hard < 0 || hard >= 50.0F) { end = from.add(dir.scale(d)); break; }
                    level.destroyBlock(b, false, p);
                    cut++;
                }
            }
        } else {
            // A beam without carving ends at the first collider it hits, ignoring fluids.
            var wall = level.clip(new net.minecraft.world.level.ClipContext(from, end,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, p));
            if (wall.getType() != net.minecraft.world.phys.HitResult.Type.MISS) end = wall.getLocation();
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(1.0), e -> e != p && e.isAlive())) {
            // An entity is hit only if the segment crosses its box grown by 0.3. The 1.0 inflation
            // of the search box only gathers candidates near the line.
            var hit = e.getBoundingBox().inflate(0.3).clip(from, end);
            if (hit.isPresent()) {
                e.invulnerableTime = 0;
                // Each entity on the line takes magic damage and burns for 2 seconds.
                e.hurt(p.damageSources().magic(), dmg);
                e.igniteForSeconds(2);
            }
        }
        // Sends the endpoints for the client effect. The last argument is 0 here and 1 for the
        // Detroit Cannon.
        ActionFx.send(p, ActionFx.EXP_BEAM, 6, from, end, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, end.x, end.y, end.z, 1, 0, 0, 0, 0);
    }

    /** AP shot: a long carving beam; under the Singularity, the Detroit Cannon instead. */
    private static boolean apShot(ServerPlayer p, float o) {
        // Base cost is 0.14. The Singularity branch ignores the returned power.
        float pw = spend(p, 0.14F, o);
        if (pw < 0F) return false;
        ActionFx.send(p, ActionFx.EXP_AP, 12);
        var eye = p.getEyePosition();
        if (singularity(p)) {
            detroitCannon(p, eye.add(p.getLookAngle().scale(0.6)), p.getLookAngle());
            return true;
        }
        // A 64-block beam carving up to 5 blocks, with damage 6 + 26 × power; power 0.34 deals
        // about 14.8.
        beam(p, eye.add(p.getLookAngle().scale(0.6)), p.getLookAngle(), 64, 6 + 26 * pw, 5);
        p.serverLevel().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 2.0F);
        // Micro-blasts scatter around a point 8 blocks along the look, not at the beam's end.
        cluster(p, eye.add(p.getLookAngle().scale(8)), pw);
        return true;
    }

    /** The Detroit Cannon: removes a 3x3 tunnel 50 blocks long (when the destruction
     *  rule allows) and hits everything within the lane for heavy damage. */
    private static void detroitCannon(ServerPlayer p, Vec3 from, Vec3 dir) {
        ServerLevel level = p.serverLevel();
        double reach = 50.0;
        Vec3 end = from.add(dir.scale(reach));
        if (wreck(level)) {
            // side and up axes of the tunnel's cross-section
            Vec3 side = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0)
                    : dir.cross(new Vec3(0, 1, 0)).normalize();
            // A near-vertical aim makes the cross product with world up degenerate, hence the
            // fixed x axis. up is then perpendicular to both dir and side.
            Vec3 up = side.cross(dir).normalize();
            // Takes 100 half-block steps, each clearing 9 cells, so neighbouring steps overlap.
            // removeBlock drops nothing, and blocks with destroy speed 0 or more are all removed.
            for (double d = 0.5; d <= reach; d += 0.5) {
                Vec3 c = from.add(dir.scale(d));
                // 3x3 cross-section; only unbreakable blocks survive
                for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
                    BlockPos b = BlockPos.containing(c.add(side.scale(i)).add(up.scale(j)));
                    BlockState st = level.getBlockState(b);
                    if (!st.isAir() && st.getDestroySpeed(level, b) >= 0) level.removeBlock(b, false);
                }
            }
        }
        // everything within 1.8 blocks of the lane's axis
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(2.0), e -> e != p && e.isAlive())) {
            // Projects the entity's centre onto the lane: along is the distance down the axis, and
            // the remainder is the sideways offset. An entity 10 blocks along and 1 to the side is
            // hit; one 2 blocks to the side is not.
            Vec3 to = e.getBoundingBox().getCenter().subtract(from);
            double along = to.dot(dir);
            if (along < 0 || along > reach) continue;
            if (to.subtract(dir.scale(along)).length() > 1.8) continue;
            e.invulnerableTime = 0;
            // Deals a flat 150 magic damage whatever the power, then pushes the entity 2 blocks
            // per tick along the lane.
            e.hurt(p.damageSources().magic(), 150.0F);
            e.setDeltaMovement(dir.scale(2.0));
            e.hurtMarked = true;
        }
        ActionFx.send(p, ActionFx.EXP_BEAM, 14, from, end, 1);
        // Flame puffs every 4 blocks from 2 to 46, twelve in all.
        for (double d = 2; d < reach; d += 4) flame(level, p, from.add(dir.scale(d)), 6, 0.8, 0.05);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 3.0F, 0.6F);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER,
                net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 1.4F);
    }

    /** Auto-cannon (crouching AP): a burst of short beams over 25 ticks. */
    private static boolean autoCannon(ServerPlayer p, State s, float o) {
        // One burst at a time. A press during a burst is refused before anything is paid.
        if (s.cannon >= 0) return false;
        float pw = spend(p, 0.16F, o);
        if (pw < 0F) return false;
        // tickCannon fires from here on, and counter 0 is the first shot.
        s.cannon = 0;
        s.cannonPower = pw;
        return true;
    }

    private static void tickCannon(ServerPlayer p, State s) {
        if (s.cannon < 0) return;
        ActionFx.send(p, ActionFx.EXP_AP, 4);
        // Shots fall on even counts 0 through 24, so a burst is 13 beams over 25 ticks.
        if (s.cannon % 2 == 0) {   // a shot every other tick
            Vec3 look = p.getLookAngle();
            // small cone spread so it reads as a gun, not a line
            Vec3 dir = look.add((p.getRandom().nextDouble() - 0.5) * 0.35,
                    (p.getRandom().nextDouble() - 0.5) * 0.25,
                    (p.getRandom().nextDouble() - 0.5) * 0.35).normalize();
            // Each shot is a 32-block beam that carves nothing and deals 3 + 7 × power. The random
            // offsets, up to ±0.175 sideways and ±0.125 vertically, are added before normalising.
            beam(p, p.getEyePosition().add(look.scale(0.6)), dir, 32, 3 + 7 * s.cannonPower, 0);
            p.serverLevel().playSound(null, p.blockPosition(),
                    net.minecraft.sounds.SoundEvents.FIRECHARGE_USE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.8F);
        }
        // After the shot at 24 the counter passes 24, and the burst returns to idle.
        if (++s.cannon > 24) s.cannon = -1;
    }

    /* ---------------- GRAPPLE ---------------- */

    /** Catapult: grab a target within 4 blocks, spin it around you and throw it
     *  along your look; it detonates on impact. */
    private static boolean pult(ServerPlayer p, State s, float o) {
        // Refused while a catapult is already active.
        if (s.pult != null) return false;
        LivingEntity t = Fantastic.target(p, 4.0);
        if (t == null) {
            say(p, "power.galriria.explosion.no_target");
            return false;
        }
        // Sweat is paid only after a target is found, so a miss costs nothing.
        float pw = spend(p, 0.14F, o);
        if (pw < 0F) return false;
        s.pult = new Pult();
        s.pult.target = t.getId();
        // The throw's power is kept in cannonPower and read back at impact in tickPult.
        s.cannonPower = pw;
        return true;
    }

    private static void tickPult(ServerPlayer p, State s) {
        Pult pu = s.pult;
        if (pu == null) return;
        ServerLevel level = p.serverLevel();
        // Resolved by id each tick. If the target is gone, dead or not living, the grab is dropped
        // with no blast.
        Entity e = level.getEntity(pu.target);
        if (!(e instanceof LivingEntity t) || !t.isAlive()) {
            s.pult = null;
            return;
        }
        if (!pu.thrown) {
            // orbit the target around the player with small blasts, then throw
            ActionFx.send(p, ActionFx.EXP_SPIN, 4);
            // Moves 0.7 radians per tick on a 2-block circle, 0.8 above the feet. 18 ticks cover
            // 12.6 radians, about two turns.
            double a = pu.spin * 0.7;
            Vec3 want = p.position().add(Math.cos(a) * 2.0, 0.8, Math.sin(a) * 2.0);
            // Teleporting every tick, with motion zeroed and fall distance reset, keeps the target
            // on the orbit without building fall damage.
            t.teleportTo(want.x, want.y, want.z);
            t.setDeltaMovement(Vec3.ZERO);
            t.hurtMarked = true;
            t.fallDistance = 0;
            // Every third spin tick, a puff and a fire-charge sound play on the opposite side, 0.8
            // blocks out. These puffs deal no damage.
            if (pu.spin % 3 == 0) {
                Vec3 back = p.position().add(-Math.cos(a) * 0.8, 1.0, -Math.sin(a) * 0.8);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                        back.x, back.y, back.z, 1, 0, 0, 0, 0);
                level.playSound(null, p.blockPosition(),
                        net.minecraft.sounds.SoundEvents.FIRECHARGE_USE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.5F);
            }
            // The 18th tick releases the target at 2.6 along the look, plus 0.4 upward.
            if (++pu.spin >= 18) {
                pu.thrown = true;
                pu.dir = p.getLookAngle().normalize();
                t.setDeltaMovement(pu.dir.scale(2.6).add(0, 0.4, 0));
                t.hurtMarked = true;
            }
            return;
        }
        // in flight: check for impact with anything that isn't the player or the target
        pu.flight++;
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                t.getX(), t.getY() + 0.5, t.getZ(), 3, 0.2, 0.2, 0.2, 0.01);
        // Touching any other living entity within 0.5 blocks counts as impact.
        boolean hitMob = !level.getEntitiesOfClass(LivingEntity.class,
                t.getBoundingBox().inflate(0.5), o -> o != t && o != p && o.isAlive()).isEmpty();
        // Impact means a wall, the ground after more than 4 flight ticks (so the launch ground is
        // ignored), another entity, or 60 ticks in any case.
        if (t.horizontalCollision || (t.onGround() && pu.flight > 4) || hitMob || pu.flight > 60) {
            Vec3 hitAt = t.position().add(0, 0.5, 0);
            // Under the Singularity: an explosion of 6 if allowed, plus a boom at power 1.6
            // without terrain. Otherwise: a boom with terrain at the paid power floored at 0.4,
            // which clears boom's 0.35 terrain threshold.
            if (singularity(p)) {
                if (wreck(level)) level.explode(p, hitAt.x, hitAt.y, hitAt.z, 6.0F,
                        Level.ExplosionInteraction.TNT);
                boom(p, hitAt, 1.6F, false);
            } else {
                boom(p, hitAt, Math.max(0.4F, s.cannonPower), true);
            }
            // Clearing pult ends the move and allows a new grab.
            s.pult = null;
        }
    }

    /** Point blank (crouching grapple): hold the target in front of you for up to
     *  60 ticks and blast it every 5 ticks; each blast costs sweat. */
    private static boolean pointBlank(ServerPlayer p, State s, float o) {
        // Refused while a pin is running.
        if (s.pin >= 0) return false;
        LivingEntity t = Fantastic.target(p, 3.5);
        if (t == null) {
            say(p, "power.galriria.explosion.no_target");
            return false;
        }
        // Start cost is 0.06 scaled by the dial; each later blast pays its own fixed cost.
        float pw = spend(p, 0.06F, o);
        if (pw < 0F) return false;
        s.pin = 0;
        s.pinTarget = t.getId();
        s.pinPower = pw;
        return true;
    }

    private static void tickPin(ServerPlayer p, State s) {
        if (s.pin < 0) return;
        ServerLevel level = p.serverLevel();
        Entity e = level.getEntity(s.pinTarget);
        // pin is incremented before the limit check, so the hold covers ticks 1 to 60. A target
        // that leaves, dies or is not living ends it at once.
        if (!(e instanceof LivingEntity t) || !t.isAlive() || ++s.pin > 60) {
            s.pin = -1;
            return;
        }
        ActionFx.send(p, ActionFx.EXP_PIN, 6);
        // Sets PENANCE_TICKS to 3 on both the player and the target each tick, so the value stays
        // set only while the pin keeps refreshing it.
        p.setData(GalririaAttachments.PENANCE_TICKS.get(), 3);
        t.setData(GalririaAttachments.PENANCE_TICKS.get(), 3);
        // Uses the horizontal look only, placing the target 1.1 blocks ahead at the player's feet
        // height.
        Vec3 at = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(1.1));
        t.teleportTo(at.x, p.getY(), at.z);
        t.setDeltaMovement(Vec3.ZERO);
        t.hurtMarked = true;
        // Blasts at 5, 10 and so on up to 60, at most 12 in all. Each costs 0.015 × 0.85 = 0.01275
        // sweat and deals 2 + 6 × pin power.
        if (s.pin % 5 == 0) {
            if (spend(p, 0.015F, 0.5F) < 0F) {   // out of sweat: let go
                s.pin = -1;
                return;
            }
            t.invulnerableTime = 0;
            t.hurt(p.damageSources().explosion(p, p), 2.0F + 6.0F * s.pinPower);
            Vec3 face = t.getEyePosition();
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    face.x, face.y, face.z, 1, 0.1, 0.1, 0.1, 0.0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    face.x, face.y, face.z, 10, 0.2, 0.2, 0.2, 0.05);
            level.playSound(null, t.blockPosition(),
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.6F);
            // Half the pin power feeds cluster.
            cluster(p, face, s.pinPower * 0.5F);
        }
    }

    /* ---------------- ULTIMATE: howitzer + cluster ---------------- */

    /** Wheel choice: 0 = HOWITZER (uses up all sweat), anything else = CLUSTER. */
    public static void choose(ServerPlayer p, int option) {
        PowerData d = data(p);
        // Finds the ultimate's slot in the player's effective ability list. If it is missing,
        // cooling down, or a howitzer is already running, the choice does nothing.
        int slot = PowerManager.effectiveAbilities(p, Power.EXPLOSION_QUIRK).indexOf(PowerAbility.EXP_ULTIMATE);
        State s = of(p);
        if (slot < 0 || d.getCooldown(slot) > 0 || s.howitzer >= 0) return;
        if (option == 0) {
            // The howitzer needs at least 0.25 sweat and takes all of it as power, so its strength
            // follows the sweat held, not the dial.
            if (d.getSweat() < 0.25F) {
                say(p, "power.galriria.explosion.dry");
                return;
            }
            s.howitzerPower = d.getSweat();   // all the sweat goes in
            d.setSweat(0F);
            s.howitzer = 0;
            // Horizontal speed is cut to a fifth and a 1.7 upward kick starts the rise that
            // tickHowitzer drives.
            p.setDeltaMovement(p.getDeltaMovement().x * 0.2, 1.7, p.getDeltaMovement().z * 0.2);
            p.hurtMarked = true;
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
            PowerManager.graceFall(p, 300);
            d.setCooldown(slot, 1200);
        } else {
            // Cluster mode costs no sweat, and its 2400-tick cooldown is twice the howitzer's.
            s.cluster = 600;   // 30 seconds of cluster mode
            say(p, "power.galriria.explosion.cluster");
            p.serverLevel().playSound(null, p.blockPosition(),
                    net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.6F);
            d.setCooldown(slot, 2400);
        }
        PowerManager.sync(p);
    }

    private static void tickHowitzer(ServerPlayer p, State s) {
        if (s.howitzer < 0) return;
        ServerLevel level = p.serverLevel();
        // The counter advances first, so the rising phase covers ticks 1 to 39 and the dive starts
        // at 39.
        s.howitzer++;
        float pw = s.howitzerPower;
        if (s.howitzer < 40) {
            // rise, then hover over the ground point below
            ActionFx.send(p, ActionFx.EXP_SPIN, 4);
            // From tick 13, horizontal speed halves each tick and upward speed is damped by 0.6,
            // with any downward speed clamped to 0, so the player slows to a hover.
            if (s.howitzer > 12) {
                p.setDeltaMovement(p.getDeltaMovement().x * 0.5,
                        Math.max(0, p.getDeltaMovement().y * 0.6),
                        p.getDeltaMovement().z * 0.5);
                p.hurtMarked = true;
            }
            // pull nearby entities (and, for the Singularity, items and projectiles)
            // toward the point below the player
            net.minecraft.world.phys.BlockHitResult ground = level.clip(new net.minecraft.world.level.ClipContext(
                    p.position(), p.position().subtract(0, 30, 0),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, p));
            // The ground point is where a 30-block downward ray meets a collider. On a miss, the
            // location is the ray's end.
            Vec3 base = ground.getLocation();
            boolean ultra = singularity(p);
            // The pull reaches 80 blocks wide and 40 high for the Singularity, which also pulls
            // items and projectiles. Otherwise it reaches 8 + 8 × power wide and 6 high, so power
            // 0.5 gives 12.
            double r = ultra ? 80 : 8 + 8 * pw;
            for (Entity e : level.getEntities(p, new AABB(base, base).inflate(r, ultra ? 40 : 6, r),
                    e -> e.isAlive() && (e instanceof LivingEntity
                            || (ultra && (e instanceof net.minecraft.world.entity.item.ItemEntity
                                    || e instanceof net.minecraft.world.entity.projectile.Projectile))))) {
                // The pull is horizontal only, plus a small 0.05 lift. Entities within about 0.7
                // blocks of the point (squared distance 0.5) are skipped, so a near-zero vector is
                // never normalised.
                Vec3 in = base.subtract(e.position()).multiply(1, 0, 1);
                if (in.lengthSqr() > 0.5) {
                    e.setDeltaMovement(e.getDeltaMovement().add(in.normalize().scale(ultra ? 0.6 : 0.25))
                            .add(0, 0.05, 0));
                    e.hurtMarked = true;
                }
            }
            // Six arms 60 degrees apart rotate 0.6 radians per tick. Each arm has five points
            // climbing 1.5 blocks apart at radii 1.0 to 6.6; even points are flame and odd points
            // cloud.
            for (int k = 0; k < 6; k++) {
                double a = s.howitzer * 0.6 + k * Math.PI / 3;
                for (int h = 0; h < 5; h++) {
                    double rr = 1.0 + h * 1.4;
                    level.sendParticles(h % 2 == 0
                            ? net.minecraft.core.particles.ParticleTypes.FLAME
                            : net.minecraft.core.particles.ParticleTypes.CLOUD,
                            base.x + Math.cos(a + h) * rr, base.y + h * 1.5, base.z + Math.sin(a + h) * rr,
                            1, 0.05, 0.05, 0.05, 0.0);
                }
            }
            if (s.howitzer == 39) {
                // The dive speed set here is held at -2.5 or faster in the falling phase below.
                p.setDeltaMovement(0, -3.0, 0);   // dive
                p.hurtMarked = true;
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
            }
            return;
        }
        ActionFx.send(p, ActionFx.EXP_SPIN, 4);
        // fall fast until landing, or until 120 ticks have passed
        if (!p.onGround() && s.howitzer < 120) {
            p.setDeltaMovement(p.getDeltaMovement().x,
                    Math.min(p.getDeltaMovement().y, -2.5), p.getDeltaMovement().z);
            p.hurtMarked = true;
            return;
        }
        // Reset before the blast, so a new howitzer can start once the cooldown allows.
        s.howitzer = -1;
        Vec3 at = p.position();
        if (singularity(p)) {
            plusUltra(p, at);
            return;
        }
        // Power is 0.6 + 0.4 × sweat, so a full 1.0 gives a power-1.0 boom and a fire-setting
        // explosion of 10. The boom itself skips terrain and leaves block damage to the explosion
        // below.
        boom(p, at, 0.6F + 0.4F * pw, false);
        if (wreck(level)) level.explode(p, at.x, at.y, at.z, 4.0F + 6.0F * pw, true, Level.ExplosionInteraction.TNT);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 5, 3, 1, 3, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, at.x, at.y + 1, at.z, 300, 6, 2, 6, 0.15);
        level.playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 4.0F, 0.5F);
    }

// Singularity howitzer landing: everything but the user within 30 blocks is hurt
// and thrown, the terrain blown apart (if the rule allows), nearby players whited out.
private static void plusUltra(ServerPlayer p, Vec3 at) {
    ServerLevel level = p.serverLevel();
    double reach = 30;
    // damage falls off with distance from the landing point
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(at, at).inflate(reach), e -> e != p && e.isAlive())) {
        double d = e.position().distanceTo(at);
        if (d > reach) continue;
        e.invulnerableTime = 0;
        // Magic damage of 420 × (1 − d/36): 420 at the centre and 70 at the 30-block edge.
        e.hurt(p.damageSources().magic(), (float)(420 * (1 - d / (reach + 6))));
        Fantastic.shove(e, at, 3.0, 1.2);
    }
    // Explosion strength 14, setting fire, and only if the rule allows.
    if (wreck(level)) level.explode(p, at.x, at.y, at.z, 14.0F, true, Level.ExplosionInteraction.TNT);
    level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
            at.x, at.y, at.z, 10, 6, 2, 6, 0);
    // plusUltra runs only under the Singularity, so this 400-particle burst takes flame's
    // Singularity branch.
    flame(level, p, at.add(0, 2, 0), 400, 10, 0.3);
    level.playSound(null, p.blockPosition(),
            net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
            net.minecraft.sounds.SoundSource.PLAYERS, 8.0F, 0.4F);
    // The 40000 below is 200 squared, and every player in the level within that range gets the
    // white-out, the user included.
    level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER,
            net.minecraft.sounds.SoundSource.PLAYERS, 6.0F, 0.5F);
    // white-out for every player within 200 blocks
    for (ServerPlayer o : level.players())
        if (o.distanceToSqr(at) < 40000)
            ActionFx.send(o, ActionFx.EXP_WHITEOUT, 40, at);
}

    /* ---------------- CLUSTER ---------------- */

    /** While cluster mode is active, each blast scatters delayed micro-blasts around it. */
    private static void cluster(ServerPlayer p, Vec3 at, float pw) {
        // Uses STATES.get rather than of, so a player with no State never gains one here.
        State s = STATES.get(p.getUUID());
        if (s == null || s.cluster <= 0) return;
        // Due times use the owner's level game time; tickMicros compares them with the same
        // dimension's level.
        long now = p.level().getGameTime();
        synchronized (MICROS) {
            int n = 12 + p.getRandom().nextInt(13);   // 12-24
            for (int i = 0; i < n; i++) {
                // Offsets are Gaussian, scaled by 1 + 2.5 × power, with the vertical spread
                // halved.
                Vec3 off = new Vec3(p.getRandom().nextGaussian(),
                        p.getRandom().nextGaussian() * 0.5,
                        p.getRandom().nextGaussian()).scale(1.0 + 2.5 * pw);
                // Each micro is due 18 to 25 ticks out, with power 0.15 + 0.25 × the blast's
                // power. A 0.34 blast queues micros of about 0.235, each dealing about 3.4.
                MICROS.add(new Micro(new ResourceKey(p.level().dimension()),
                        at.add(off), now + 18 + p.getRandom().nextInt(8), 0.15F + 0.25F * pw, p.getUUID()));
            }
        }
    }

    /** Detonates micro-blasts that are due; drops those whose level or owner is gone. */
    public static void tickMicros(MinecraftServer server) {
        synchronized (MICROS) {
            Iterator<Micro> it = MICROS.iterator();
            while (it.hasNext()) {
                Micro m = it.next();
                // Level and owner are resolved again for each entry. If either is missing, the
                // micro is dropped even before it falls due.
                ServerLevel level = server.getLevel(m.dim().key());
                ServerPlayer by = server.getPlayerList().getPlayer(m.by());
                if (level == null || by == null) {
                    it.remove();
                    continue;
                }
                // Not yet due, so it is kept for a later sweep.
                if (level.getGameTime() < m.when()) continue;
                it.remove();
                // Hits within 1.5 blocks of the point for 2 + 6 × power, sparing the owner. Micros
                // never touch terrain.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(m.at(), m.at()).inflate(1.5), e -> e != by && e.isAlive())) {
                    e.invulnerableTime = 0;
                    e.hurt(by.damageSources().explosion(by, by), 2.0F + 6.0F * m.power());
                }
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, m.at().x, m.at().y, m.at().z, 1, 0, 0, 0, 0);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, m.at().x, m.at().y, m.at().z, 4, 0.2, 0.2, 0.2, 0.03);
                level.playSound(null, BlockPos.containing(m.at()),
                        net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_BLAST,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.3F);
            }
        }
    }

    /* ---------------- per-tick ---------------- */

    public static void tick(ServerPlayer p, PowerData data) {
        State s = of(p);
        // First run: every unset slot's output dial starts at 50%.
        {
            String eid = Power.EXPLOSION_QUIRK.id();
            // The flag lives in the player's persistent data, so the dial setup runs once per
            // player. It covers slots 0 to 4 and leaves any dial already above zero unchanged.
            if (!p.getPersistentData().getBoolean("GalririaExplosionDialled")) {
                for (int i = 0; i < 5; i++)
                    if (data.getPercentFor(eid, i) <= 0) data.setPercentFor(eid, i, 50);
                p.getPersistentData().putBoolean("GalririaExplosionDialled", true);
                PowerManager.sync(p);
            }
        }
        // the Singularity keeps sweat topped up
        if (singularity(p) && data.getSweat() < 1.0F) {
            // Topped up every tick, so under the Singularity sweat reads as full and a howitzer
            // would take 1.0.
            data.setSweat(1.0F);
            PowerManager.sync(p);
        }
        // no self-burn: the palms protect their owner
        if (p.tickCount % 40 == 0)
            p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 80, 0, true, false, true));

        // sustained dash: after the first 8 ticks, steer along the look and drain sweat
        if (s.dashChain >= 0 && data.toggleFor(Power.EXPLOSION_QUIRK.id(), SLOT_MOBILITY)) {
            // dashChain rises each tick while the toggle holds. Ticks 1 to 8 coast on held's
            // launch, and steering starts at 9.
            if (++s.dashChain > 8) {
                float o = output(data, SLOT_MOBILITY);
                // Per-tick cost is 0.004 × (0.5 + dial), so a 50% dial drains 0.004 a tick, about
                // 0.08 a second.
                float cost = singularity(p) ? 0F : 0.004F * (0.5F + o);
                if (data.getSweat() < cost) {
                    data.setToggle(SLOT_MOBILITY, false);
                    s.dashChain = -1;
                    say(p, "power.galriria.explosion.dry");
                } else {
                    data.setSweat(data.getSweat() - cost);
                    Vec3 look = p.getLookAngle();
                    boolean meteor = singularity(p);
                    // the Singularity flies faster and rams what it meets
                    Vec3 want = look.scale(meteor ? 1.8 + 1.0 * o : 0.8 + 0.9 * o);
                    if (meteor) {
                        ServerLevel ml = p.serverLevel();
                        // The ram deals 18 explosion damage only to entities within 1.5 blocks
                        // whose invulnerableTime is 0, so the usual hurt cooldown limits how often
                        // the same entity is rammed.
                        for (LivingEntity e : ml.getEntitiesOfClass(LivingEntity.class,
                                p.getBoundingBox().inflate(1.5), e -> e != p && e.isAlive() && e.invulnerableTime == 0)) {
                            e.hurt(p.damageSources().explosion(p, p), 18.0F);
                            e.setDeltaMovement(look.scale(2.0).add(0, 0.5, 0));
                            e.hurtMarked = true;
                        }
                        flame(ml, p, p.position().add(0, 1, 0), 8, 0.5, 0.02);
                        // A Singularity dash that meets a wall ends in a power-1.4 boom with
                        // terrain, one block ahead.
                        if (p.horizontalCollision) {
                            // hitting a wall ends the dash in a blast
                            boom(p, p.position().add(look), 1.4F, true);
                            data.setToggle(SLOT_MOBILITY, false);
                            s.dashChain = -1;
                        }
                    }
                    // ease the velocity toward the wanted heading rather than setting it
                    p.setDeltaMovement(p.getDeltaMovement().lerp(want, 0.4));
                    // The velocity closes 40% of the gap to want each tick. hasImpulse and the
                    // motion packet carry it to the client, and the fallDistance reset keeps the
                    // dash from building fall damage.
                    p.hasImpulse = true;
                    p.fallDistance = 0;
                    p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
                    if (p.tickCount % 3 == 0) {
                        // Every third tick, a rear palm blast at 0.4 × dial: particles and sound
                        // only.
                        palmBlast(p, look.scale(-1.0), o * 0.4F);
                    }
                    ActionFx.send(p, ActionFx.EXP_DASH, 4);
                    // During the dash, sweat is synced every 10 ticks rather than every tick.
                    if (p.tickCount % 10 == 0) PowerManager.sync(p);
                }
            }
        }

        // The move tickers run in this fixed order every tick, and each returns at once when its
        // move is idle.
        tickCannon(p, s);
        tickPult(p, s);
        tickPin(p, s);
        tickHowitzer(p, s);

        // cluster mode; when it runs out the user drops to 1 health and is slowed and weakened
        if (s.cluster > 0) {
            if (p.tickCount % 4 == 0)
                p.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        p.getX(), p.getY() + 1, p.getZ(), 3, 0.3, 0.5, 0.3, 0.01);
            // The last tick of cluster mode sets health to 1 and applies 600 ticks of level-four
            // slowness and weakness.
            if (--s.cluster == 0) {
                p.setHealth(1.0F);
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 3));
                p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 3));
                say(p, "power.galriria.explosion.cluster_spent");
                p.serverLevel().playSound(null, p.blockPosition(),
                        net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.5F, 0.5F);
            }
        }
    }

    public static void forget(ServerPlayer p) {
        // Drops the player's State only. Micro-blasts they queued are left in MICROS for
        // tickMicros.
        STATES.remove(p.getUUID());
    }
}
