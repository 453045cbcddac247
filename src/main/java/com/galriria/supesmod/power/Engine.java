/*
 * Runs a server-side engine power for each player: execute turns an ability press into a starter
 * that sets a progress counter in that player's State, and tick, called once per player per tick,
 * advances the stall and reciprocity timers, heat, and every active move in a fixed order, then
 * applies the speed effect and sends the heat gauge. Heat rises while sprinting by gear and with
 * most moves, and reaching 1 triggers blowout, which stalls the player. The ultimate opens a
 * wheel, and choose applies the option picked from it. tickWorld advances meteors shared by all
 * players and must be called once per server tick, and forget drops a player's State.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.ActionFxS2C;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * THE ENGINE: a three-gear sprint with a heat gauge that blows out into a
 * stall, plus muffler kick, jet dive, torque dash, spin shield, exhaust blind
 * and the gamma wheel ultimate (ignition burst or extend). With One For All
 * (the singularity) heat never builds up.
 */
public final class Engine {
    private Engine() {}

    public static final int COLOR = 0xFF5A9BD8;
    /**
     * Wheel identifier passed to GalririaNetwork.openGammaWheel when ENG_ULTIMATE is pressed.
     */
    public static final int WHEEL = 10;

    /**
     * Used both as the stall length and as the Slowness duration in blowout, so the slowdown lasts
     * exactly as long as the stall.
     */
    private static final int BLOWOUT_TICKS = 200;   // 10s stall
    private static final int BURST_TICKS = 200;     // 10s reciprocity
    private static final int EXTEND_TICKS = 600;    // 30s ultimate extend
    private static final int SPIN_TICKS = 60;       // 3s gamma shield
    /**
     * Both ultimate options set their cooldown on the same ENG_ULTIMATE slot, so using either one
     * blocks the other until the cooldown runs out.
     */
    private static final int BURST_COOLDOWN = 900;  // 45s
    private static final int EXTEND_COOLDOWN = 1200;

    /** Heat added per tick sprinting, by gear. Idle heat decays. */
    private static final float[] GEAR_HEAT = {0f, 0.0008f, 0.0022f, 0.0045f};

    /**
     * Dust particle used only on singularity paths: kick impacts, meteors, flash step and exhaust.
     */
    private static final DustParticleOptions OFA_GREEN =
            new DustParticleOptions(new Vector3f(0.17f, 1f, 0.43f), 1.3f);
    /**
     * Larger dust particle shared by the torque dash trail and the exhaust blind screen.
     */
    private static final DustParticleOptions SOOT =
            new DustParticleOptions(new Vector3f(0.06f, 0.06f, 0.07f), 2.2f);

    /**
     * Transient per-player data that lives only in STATES. Progress counters use -1 for idle and
     * count up from 0 while active, and most starters refuse while their counter is at 0 or above.
     * Stall and reciprocity timers are kept on PowerData instead.
     */
    private static final class State {
        float heat;
        /**
         * Ranges 1 to 3 and indexes GEAR_HEAT. Upshift wraps and downshift floors at 1, so index 0
         * is never read.
         */
        int gear = 1;
        /**
         * Counts down once per tick in tick, and while it is above zero heat is pinned at 0.
         */
        int extend;            // ultimate extend ticks (no heat build-up)
        int spin = -1;         // spin shield progress
        int kick = -1;         // muffler kick progress
        /**
         * Stays true from the dive start until tickDrop sees the player on the ground or in water.
         */
        boolean jet;           // jet-dive active
        int slide = -1;        // engine slide progress
        int dash = -1;         // torque-dash progress
        /**
         * Fixed when the dash starts, so the whole dash follows the initial look even if the
         * player turns.
         */
        Vec3 dashDir = Vec3.ZERO;
        int blind = -1;        // exhaust-blind progress
        /**
         * Pruned in sonicBoom once it holds more than 64 entries.
         */
        final Map<Integer, Long> boomed = new HashMap<>(); // last sonic-boom hit time per entity id
    }

    /**
     * Entries are created lazily by of and removed only by forget, so State survives death and
     * dimension changes but not a server restart.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Shared by every player and level and advanced by tickWorld rather than by per-player ticks.
     */
    private static final List<Meteor> METEORS = new ArrayList<>();

    /**
     * Creates the State on first access, so callers never get null. spinning reads STATES directly
     * so that a query does not create state.
     */
    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    private static PowerData data(Player p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    /**
     * The true flag shows the translated key in the action bar, above the hotbar, not in chat.
     */
    private static void say(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable("power.galriria.engine." + key), true);
    }

    /** Does the Engine see a singularity (with One For All)? */
    public static boolean singularity(Player p) {
        // True only when the player holds both One For All and Engine and
        // OneForAllWielder.isEmbers rejects the One For All variant.
        PowerData d = data(p);
        return d.hasPowerId(Power.ONE_FOR_ALL.id()) && d.hasPowerId(Power.ENGINE.id())
                && !OneForAllWielder.isEmbers(d.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(""));
    }

    public static boolean stalled(PowerData data) {
        return data.getEngineStall() > 0;
    }

    /**
     * Lists exactly the five abilities that execute dispatches.
     */
    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.ENG_GEAR || a == PowerAbility.ENG_EXHAUST
                || a == PowerAbility.ENG_DASH || a == PowerAbility.ENG_CROWD
                || a == PowerAbility.ENG_ULTIMATE;
    }

    /**
     * Reciprocity ticks are set by Ignition Burst in choose and count down in tick.
     */
    private static boolean burning(PowerData d) {
        return d.getReciproTicks() > 0;
    }

    // ================================================================ heat

    private static void heat(ServerPlayer p, float by) {
        // Singularity or extend pins heat to 0, so both gains and cooling are ignored. Otherwise
        // heat is clamped to 0..1, for example 0.95 + 0.08 = 1.03, which clamps to 1 and triggers
        // blowout. Negative amounts cool the engine.
        State s = of(p);
        if (singularity(p) || s.extend > 0) {
            s.heat = 0f;
            return;
        }
        s.heat = Math.max(0f, Math.min(1f, s.heat + by));
        if (s.heat >= 1f) blowout(p);
    }

    private static void blowout(ServerPlayer p) {
        PowerData d = data(p);
        // Returning early while already stalled keeps repeated heat hits during a stall from
        // restarting the 200-tick timer.
        if (stalled(d)) return;
        State s = of(p);
        d.setEngineStall(BLOWOUT_TICKS);
        // Ends Ignition Burst at once. tick only forces a blowout when its own decrement reaches
        // 0, so this does not trigger a second blowout.
        d.setReciproTicks(0);
        // Cancels spin and dash only. Kick, slide, jet dive and blind keep running through the
        // stall.
        s.spin = -1;
        s.dash = -1;
        // Amplifier 4 is Slowness V. Heat is left at 1 and cools during the stall in tick.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, BLOWOUT_TICKS, 4, false, true, true));
        ServerLevel level = p.serverLevel();
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                p.getX(), p.getY() + 0.3, p.getZ(), 60, 0.4, 0.3, 0.4, 0.04);
        level.sendParticles(ParticleTypes.LAVA, p.getX(), p.getY() + 0.3, p.getZ(), 12, 0.3, 0.2, 0.3, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.6f, 1.6f);
        level.playSound(null, p.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1f, 0.6f);
        say(p, "blowout");
        PowerManager.sync(p);
    }

    // ============================================================ abilities

    public static boolean execute(ServerPlayer p, PowerAbility a, int slot) {
        PowerData d = data(p);
        State s = of(p);
        boolean crouch = p.isShiftKeyDown();
        return switch (a) {
            case ENG_GEAR -> crouch ? downshift(p, s) : upshift(p, s);
            case ENG_EXHAUST -> crouch ? jetDrop(p, s) : mufflerKick(p, s);
            // Flash step needs both an active Ignition Burst and the singularity. Otherwise the
            // press is a normal torque dash.
            case ENG_DASH -> burning(d) && singularity(p) ? flash(p) : torqueDash(p, s);
            case ENG_CROWD -> crouch ? exhaustBlind(p, s) : spin(p, s);
            case ENG_ULTIMATE -> { GalririaNetwork.openGammaWheel(p, WHEEL); yield false; }
            default -> false;
        };
    }

    private static boolean upshift(ServerPlayer p, State s) { // ENG_GEAR
        // Cycles 1→2→3→1. The click pitch rises 0.25 per gear, so gear 2 plays at 1.2.
        s.gear = s.gear >= 3 ? 1 : s.gear + 1;
        p.serverLevel().playSound(null, p.blockPosition(),
                SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.PLAYERS, 0.7f, 0.7f + s.gear * 0.25f);
        p.displayClientMessage(Component.translatable("power.galriria.engine.gear", s.gear), true);
        sendGauge(p);
        return true;
    }

    private static boolean downshift(ServerPlayer p, State s) { // ENG_GEAR while sneaking
        // Sprinting in third gear, a downshift starts an engine slide.
        if (p.isSprinting() && s.gear == 3 && s.slide < 0) {
            s.slide = 0;
            heat(p, -0.15f);
            ActionFx.send(p, ActionFx.ENG_SLIDE, 12);
            p.serverLevel().playSound(null, p.blockPosition(),
                    SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 1f, 0.6f);
        }
        // Floors at 1 rather than wrapping, unlike upshift.
        s.gear = Math.max(1, s.gear - 1);
        p.displayClientMessage(Component.translatable("power.galriria.engine.gear", s.gear), true);
        sendGauge(p);
        return true;
    }

    // --- ENGINE SLIDE: slowing forward coast that rams entities ahead ----------
    private static void tickSlide(ServerPlayer p, State s) {
        // Runs for 9 ticks (slide 0..8). The speed factor k = 1 - slide/8 gives 0.9 blocks per
        // tick at tick 0, 0.45 at tick 4 and 0 at tick 8. Horizontal motion follows yaw only, and
        // vertical motion is kept.
        if (s.slide < 0) return;
        ServerLevel level = p.serverLevel();
        Vec3 v = p.getDeltaMovement();
        float k = Math.max(0f, 1f - s.slide / 8f);
        Vec3 fwd = Vec3.directionFromRotation(0, p.getYRot());
        p.setDeltaMovement(fwd.x * 0.9 * k, v.y, fwd.z * 0.9 * k);
        // hurtMarked makes the server send the new velocity to the client, which is needed because
        // the player's own client controls its movement.
        p.hurtMarked = true;
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                p.getX(), p.getY() + 0.1, p.getZ(), 2, 0.3, 0.05, 0.3, 0.01);
        level.sendParticles(ParticleTypes.LAVA, p.getX(), p.getY() + 0.1, p.getZ(), 1, 0.2, 0, 0.2, 0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(0.8, 0, 0.8).move(fwd.scale(0.6)), e -> e != p && e.isAlive())) {
            // Skips entities still in the upper half of their hurt-immunity window, which keeps
            // one slide from hitting the same entity every tick.
            if (e.invulnerableTime > 10) continue;
            e.hurt(p.damageSources().playerAttack(p), 6f);
            // knockback pushes away from the given direction, so passing the negated forward
            // vector throws targets along the slide.
            e.knockback(1.2, -fwd.x, -fwd.z);
        }
        // After the ninth tick, horizontal motion and sprinting are cut so the slide ends in a
        // dead stop.
        if (++s.slide >= 9) {
            p.setDeltaMovement(0, p.getDeltaMovement().y, 0);
            p.hurtMarked = true;
            p.setSprinting(false);
            s.slide = -1;
        }
    }

    /** ENG_EXHAUST standing: muffler kick (tick below). */
    private static boolean mufflerKick(ServerPlayer p, State s) {
        // Only one kick at a time. A second press while the kick probe is still active does
        // nothing and returns false.
        if (s.kick >= 0) return false;
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        // Launches 1.3 blocks per tick horizontally (1.8 with the singularity) plus a 0.1 lift,
        // using the flattened look so pitch does not change the speed.
        p.setDeltaMovement(flat.scale(singularity(p) ? 1.8 : 1.3).add(0, 0.1, 0));
        p.hurtMarked = true;
        // Sends the motion packet immediately as well as setting hurtMarked, so the client applies
        // the launch this tick.
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
        s.kick = 0;
        heat(p, 0.08f);
        ActionFx.send(p, ActionFx.ENG_KICK, 10);
        p.serverLevel().playSound(null, p.blockPosition(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8f, 0.7f);
        return true;
    }

    private static void tickKick(ServerPlayer p, State s) {
        // Probes each tick at a point 0.9 blocks ahead along the current look and 0.6 up. The
        // first entity found within 1.1 takes the kick and ends it. With no hit, the probe runs on
        // kick values 0 through 8, nine ticks, and then gives up.
        if (s.kick < 0) return;
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        Vec3 foot = p.position().add(look.x * 0.9, 0.6, look.z * 0.9);
        exhaustPuff(level, p, foot, 2);
        LivingEntity hit = null;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(foot, foot).inflate(1.1),
                e -> e != p && e.isAlive())) {
            hit = e;
            break;
        }
        if (hit != null) {
            kickLands(p, hit, look);
            s.kick = -1;
        } else if (++s.kick > 8) {
            s.kick = -1;
        }
    }

    /**
     * Deals 9 damage, or 14 with the singularity. During Ignition Burst the damage is magic, which
     * ignores armor, instead of a player attack.
     */
    private static void kickLands(ServerPlayer p, LivingEntity t, Vec3 look) {
        ServerLevel level = p.serverLevel();
        PowerData d = data(p);
        boolean ofa = singularity(p);
        boolean burst = burning(d);
        float dmg = ofa ? 14f : 9f;
        t.hurt(burst ? p.damageSources().magic() : p.damageSources().playerAttack(p), dmg);
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        // Only singularity plus burst turns the target into a meteor. Otherwise it is thrown 2.6
        // (or 6) blocks per tick horizontally with a 0.45 lift.
        if (ofa && burst) {
            // Singularity + ignition: the target is hurled along the ground as
            // a meteor (see tickMeteors).
            METEORS.add(new Meteor(t.getId(), flat, level, new int[]{0}));
            level.playSound(null, t.blockPosition(),
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2f, 0.6f);
        } else {
            double kb = ofa ? 6.0 : 2.6;
            t.setDeltaMovement(flat.scale(kb).add(0, 0.45, 0));
            t.hurtMarked = true;
        }
        exhaustPuff(level, p, t.position().add(0, t.getBbHeight() * 0.5, 0), 20);
        level.sendParticles(ParticleTypes.EXPLOSION,
                t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 1, 0, 0, 0, 0);
        if (ofa) {
            level.sendParticles(OFA_GREEN, t.getX(), t.getY() + 1, t.getZ(), 20, 0.6, 0.6, 0.6, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, t.getX(), t.getY() + 1, t.getZ(), 16, 0.5, 0.5, 0.5, 0.3);
        }
        level.playSound(null, t.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    /**
     * Each world tick moves every meteor 15 blocks along its direction, keeping its Y. A meteor is
     * dropped when its entity is gone or dead, or once travelled reaches 1000. With 66 steps
     * giving 990 and 67 giving 1005, a meteor makes 67 jumps.
     */
    private static void tickMeteors() {
        Iterator<Meteor> it = METEORS.iterator();
        while (it.hasNext()) {
            Meteor m = it.next();
            Entity e = m.level().getEntity(m.id());
            if (e == null || !e.isAlive() || m.travelled()[0] >= 1000) { it.remove(); continue; }
            Vec3 next = e.position().add(m.dir().scale(15));
            // Stop at unloaded chunks and leave the entity with plain momentum.
            if (!m.level().hasChunkAt(BlockPos.containing(next))) {
                e.setDeltaMovement(m.dir().scale(3.0));
                e.hurtMarked = true;
                it.remove();
                continue;
            }
            e.teleportTo(next.x, e.getY(), next.z);
            e.setDeltaMovement(m.dir().scale(3.0));
            e.hurtMarked = true;
            // Resetting fall distance on each jump keeps the long flight from adding up fall
            // damage.
            e.fallDistance = 0;
            m.travelled()[0] += 15;
            m.level().sendParticles(ParticleTypes.CLOUD,
                    e.getX(), e.getY() + 0.5, e.getZ(), 4, 0.3, 0.3, 0.3, 0.02);
            m.level().sendParticles(OFA_GREEN,
                    e.getX(), e.getY() + 0.5, e.getZ(), 4, 0.3, 0.3, 0.3, 0);
        }
    }

    /** Jet dive: boots drive downward mid-air, then a shockwave on impact. */
    private static boolean jetDrop(ServerPlayer p, State s) {
        // Refuses on the ground or during a dive and shows the airborne message.
        if (p.onGround() || s.jet) { say(p, "airborne"); return false; }
        s.jet = true;
        // Keeps 20% of horizontal speed and forces a steep -3.2 vertical speed.
        p.setDeltaMovement(p.getDeltaMovement().x * 0.2, -3.2, p.getDeltaMovement().z * 0.2);
        p.hurtMarked = true;
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
        // The slam must survive its own fall.
        PowerManager.graceFall(p, 80);
        heat(p, 0.15f);
        ActionFx.send(p, ActionFx.ENG_DROP, 40);
        p.serverLevel().playSound(null, p.blockPosition(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1f, 0.5f);
        return true;
    }

    private static void tickDrop(ServerPlayer p, State s) {
        // The wake particles run every tick of the dive, and the impact waits until the player is
        // on the ground or in water.
        if (!s.jet) return;
        ServerLevel level = p.serverLevel();
        // dive wake
        level.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + 0.9, p.getZ(), 4, 0.15, 0.3, 0.15, 0.05);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() + 1.2, p.getZ(), 2, 0.15, 0.3, 0.15, 0.03);
        if (!p.onGround() && !p.isInWater()) return;
        s.jet = false;
        ActionFx.stop(p, ActionFx.ENG_DROP);
        boolean ofa = singularity(p);
        double r = ofa ? 6 : 4;
        boolean burst = burning(data(p));
        // The shockwave box reaches r horizontally (4, or 6 with the singularity) and 1.5
        // vertically.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(r, 1.5, r), e -> e != p && e.isAlive())) {
            double dist = Math.max(0.5, e.distanceTo(p));
            // Damage falls off with distance but keeps at least 20%. With r = 4 and base 8, a
            // target 2 blocks away takes 8 × (1 - 0.4) = 4.8, and one 4.5 away takes 8 × 0.2 =
            // 1.6. Distance is floored at 0.5.
            float dmg = (float) ((ofa ? 14.0 : 8.0) * (1.0 - Math.min(0.8, dist / (r + 1))));
            e.hurt(burst ? p.damageSources().magic() : p.damageSources().playerAttack(p), dmg);
            // Pushes outward horizontally from the landing point at 1.2 blocks per tick with a 0.6
            // lift.
            Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
            e.setDeltaMovement(out.scale(1.2).add(0, 0.6, 0));
            e.hurtMarked = true;
        }
        for (int i = 0; i < 24; i++) {
            double a = i / 24.0 * Math.PI * 2.0;
            // A particle count of 0 makes the offset arguments act as a velocity direction with
            // speed 0.6, so the 24 clouds fly outward in a ring.
            level.sendParticles(ParticleTypes.CLOUD,
                    p.getX() + Math.cos(a) * 1.2, p.getY() + 0.1, p.getZ() + Math.sin(a) * 1.2,
                    0, Math.cos(a), 0.05, Math.sin(a), 0.6);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 0.2, p.getZ(), 2, 0.6, 0.1, 0.6, 0);
        level.playSound(null, p.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1f, 0.9f);
    }

    /** ENG_DASH: Torque Dash. */
    private static boolean torqueDash(ServerPlayer p, State s) {
        // Clamping vertical look to ±0.2 before normalizing keeps the dash nearly flat. A look of
        // (0.6, -0.8, 0) becomes (0.6, -0.2, 0), which normalizes to about (0.95, -0.32, 0).
        if (s.dash >= 0) return false;
        Vec3 look = p.getLookAngle();
        s.dashDir = new Vec3(look.x, Math.max(-0.2, Math.min(0.2, look.y)), look.z).normalize();
        s.dash = 0;
        // At 0.2, this is the largest single heat cost of any move.
        heat(p, 0.2f);
        ActionFx.send(p, ActionFx.ENG_DASH, 8);
        p.serverLevel().playSound(null, p.blockPosition(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1f, 0.6f);
        return true;
    }

    private static void tickDash(ServerPlayer p, State s) {
        if (s.dash < 0) return;
        ServerLevel level = p.serverLevel();
        Vec3 from = p.position();
        // Moves 3 blocks per tick for 5 ticks, up to 15 blocks in total.
        Vec3 to = from.add(s.dashDir.scale(3.0));
        // stop short of the first obstacle and end the dash
        BlockHitResult hit = level.clip(new ClipContext(from.add(0, 0.5, 0),
                to.add(0, 0.5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (hit.getType() == HitResult.Type.BLOCK) {
            // On a block hit, stops 0.6 short of the wall. Setting dash to 99 makes the increment
            // below end the dash this same tick.
            to = hit.getLocation().subtract(s.dashDir.scale(0.6)).subtract(0, 0.5, 0);
            s.dash = 99;
        }
        p.teleportTo(to.x, to.y, to.z);
        // Leaves 0.6 blocks per tick of momentum along the dash direction, so the dash does not
        // end in a dead stop.
        p.setDeltaMovement(s.dashDir.scale(0.6));
        p.hurtMarked = true;
        p.fallDistance = 0;
        for (int i = 0; i < 6; i++) {
            // The trail fills fractions 0 to 5/6 of this tick's path between the old and new
            // positions.
            Vec3 at = from.lerp(to, i / 6.0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.3, at.z, 2, 0.1, 0.1, 0.1, 0);
            level.sendParticles(SOOT, at.x, at.y + 0.3, at.z, 2, 0.15, 0.15, 0.15, 0);
        }
        if (++s.dash >= 5) s.dash = -1;
    }

    /** ENG_DASH while burning with the singularity: flash step. */
    private static boolean flash(ServerPlayer p) {
        // Casts up to 50 blocks from the eye and stops 0.8 before any block hit. It costs no heat
        // and sets no cooldown here.
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(50));
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 to = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().subtract(p.getLookAngle().scale(0.8)) : end;
        // Converts the eye-level target back to feet height and adds 0.2 so the player lands
        // slightly above the surface.
        to = new Vec3(to.x, to.y - p.getEyeHeight() + 0.2, to.z);
        Vec3 from = p.position();
        // Uses two trail points per block, with a minimum of 4. A full 50-block flash gives 100
        // steps and 101 points.
        int steps = (int) Math.max(4, from.distanceTo(to) * 2);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.lerp(to, i / (double) steps);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    at.x, at.y + 0.5, at.z, 2, 0.15, 0.3, 0.15, 0.01);
            if (i % 2 == 0) {
                level.sendParticles(OFA_GREEN, at.x, at.y + 0.9, at.z, 1, 0.2, 0.3, 0.2, 0);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.9, at.z, 1, 0.2, 0.3, 0.2, 0.1);
            }
        }
        p.teleportTo(to.x, to.y, to.z);
        p.fallDistance = 0;
        level.playSound(null, p.blockPosition(),
                SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS, 1f, 1.6f);
        return true;
    }

    // --- CROWD control -------------------------------------------------------

    /** ENG_CROWD standing: spin shield. */
    private static boolean spin(ServerPlayer p, State s) {
        // Starts only when idle. The spin then lasts SPIN_TICKS unless a stall ends it early.
        if (s.spin >= 0) return false;
        s.spin = 0;
        ActionFx.send(p, ActionFx.ENG_SPIN, SPIN_TICKS);
        return true;
    }

    /** Is the entity in an active spin? (projectile deflection) */
    public static boolean spinning(Entity e) {
        // Only players can spin, so any other entity returns false.
        if (!(e instanceof Player p)) return false;
        State s = STATES.get(p.getUUID());
        return s != null && s.spin >= 0;
    }

    /** Deflect a projectile off a spinning entity. */
    public static boolean deflect(Projectile proj, Entity target) {
        // Reverses horizontal speed, sends the projectile upward at 0.3 × |vy| + 0.1, jitters each
        // horizontal axis by up to ±0.3, and scales by 0.8. For example, v = (1, -0.5, 0) becomes
        // about (-0.8, 0.2, 0) before jitter.
        if (!spinning(target)) return false;
        Vec3 v = proj.getDeltaMovement();
        Vec3 out = new Vec3(-v.x, Math.abs(v.y) * 0.3 + 0.1, -v.z)
                .add((target.getRandom().nextDouble() - 0.5) * 0.6, 0,
                        (target.getRandom().nextDouble() - 0.5) * 0.6);
        proj.setDeltaMovement(out.scale(0.8));
        proj.hurtMarked = true;
        target.level().playSound(null, target.blockPosition(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.8f, 1.4f);
        return true;
    }

    private static void tickSpin(ServerPlayer p, State s) {
        if (s.spin < 0) return;
        ServerLevel level = p.serverLevel();
        // Adds 0.012 heat per tick, so a full 60-tick spin adds 0.72 on top of any sprint heat.
        heat(p, 0.012f);
        p.setDeltaMovement(0, p.getDeltaMovement().y, 0);
        p.hurtMarked = true;
        // Two flame points opposite each other rotate 0.9 radians per tick around the player.
        double a = s.spin * 0.9;
        for (int i = 0; i < 2; i++) {
            double b = a + i * Math.PI;
            level.sendParticles(ParticleTypes.FLAME, p.getX() + Math.cos(b) * 1.1, p.getY() + 0.4,
                    p.getZ() + Math.sin(b) * 1.1, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, p.getX() + Math.cos(b) * 1.6, p.getY() + 0.4,
                    p.getZ() + Math.sin(b) * 1.6, 1, 0, 0, 0, 0.01);
        }
        // sweep nearby enemies every 5 ticks
        if (s.spin % 5 == 0) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(3.0, 0.5, 3.0), e -> e != p && e.isAlive() && e.distanceTo(p) <= 3.2)) {
                e.hurt(p.damageSources().playerAttack(p), 3f);
                Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                e.setDeltaMovement(out.scale(0.9).add(0, 0.25, 0));
                e.hurtMarked = true;
            }
            level.playSound(null, p.blockPosition(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 1.3f);
        }
        // Also checks the stall flag so that a stall starting elsewhere cuts the spin and its
        // client effect.
        if (++s.spin >= SPIN_TICKS || stalled(data(p))) {
            s.spin = -1;
            ActionFx.stop(p, ActionFx.ENG_SPIN);
        }
    }

    /** ENG_CROWD sneaking: exhaust blind, a smoke screen while standing still. */
    private static boolean exhaustBlind(ServerPlayer p, State s) {
        // Needs horizontal speed squared of at most 0.01, about 0.1 blocks per tick, and ground
        // contact. A repeat press during a screen restarts it from 0.
        if (p.getDeltaMovement().horizontalDistanceSqr() > 0.01 || !p.onGround()) {
            say(p, "stand_still"); return false;
        }
        s.blind = 0;
        // Starting the screen cools the engine by 0.1.
        heat(p, -0.1f);
        ActionFx.send(p, ActionFx.ENG_REV, 40);
        p.serverLevel().playSound(null, p.blockPosition(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1f, 0.4f);
        return true;
    }

    private static void tickBlind(ServerPlayer p, State s) {
        if (s.blind < 0) return;
        ServerLevel level = p.serverLevel();
        // The screen widens by 0.12 per tick, from radius 1.5 at tick 0 to about 6.2 at tick 39.
        double r = 1.5 + s.blind * 0.12;
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() + 0.6, p.getZ(), 14, r * 0.6, 0.8, r * 0.6, 0.02);
        level.sendParticles(SOOT, p.getX(), p.getY() + 1.0, p.getZ(), 18, r * 0.7, 1.0, r * 0.7, 0);
        level.sendParticles(ParticleTypes.SQUID_INK, p.getX(), p.getY() + 0.4, p.getZ(), 4, r * 0.5, 0.3, r * 0.5, 0.02);
        // Every 5 ticks, each living entity within r + 1 gets 120 ticks of Blindness and 80 of
        // Darkness, so the effects outlast the 40-tick screen.
        if (s.blind % 5 == 0) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(r + 1, 2, r + 1), e -> e != p && e.isAlive())) {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 120, 0, false, false, true));
                e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false, true));
                if (e instanceof Mob m && m.getTarget() == p)
                    m.setTarget(null); // mobs lose track of the user
            }
        }
        // Ends after 40 ticks.
        if (++s.blind >= 40) s.blind = -1;
    }

    /** Gamma wheel option pick. 0 = Ignition Burst, otherwise Extend. */
    public static void choose(ServerPlayer p, int option) {
        PowerData d = data(p);
        // This is the slot index of ENG_ULTIMATE in the player's current Engine ability list. It
        // is -1 when absent, which makes the pick fail quietly.
        int slot = PowerManager.effectiveAbilities(p, Power.ENGINE).indexOf(PowerAbility.ENG_ULTIMATE);
        State s = of(p);
        // Refuses while the ultimate slot is cooling down or the engine is stalled.
        if (slot < 0 || d.getCooldown(slot) > 0 || stalled(d)) return;
        ServerLevel level = p.serverLevel();
        if (option == 0) { // Ignition Burst: the reciprocity window
            // Opens a 200-tick reciprocity window. Without the singularity, tick forces a blowout
            // when it expires.
            d.setReciproTicks(BURST_TICKS);
            d.setCooldown(slot, BURST_COOLDOWN);
            level.playSound(null, p.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2f, 0.5f);
            level.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + 0.3, p.getZ(), 40, 0.4, 0.2, 0.4, 0.1);
            say(p, singularity(p) ? "flash" : "burst");
        } else { // Gamma Extend: no heat build-up, no blowouts
            // Extend costs 4 magic damage to the user, pins heat to 0 for 600 ticks, and sets a
            // 1200-tick cooldown.
            p.hurt(p.damageSources().magic(), 4f);
            s.extend = EXTEND_TICKS;
            s.heat = 0f;
            d.setCooldown(slot, EXTEND_COOLDOWN);
            level.playSound(null, p.blockPosition(), SoundEvents.ANVIL_BREAK, SoundSource.PLAYERS, 0.9f, 0.7f);
            level.sendParticles(ParticleTypes.CRIT, p.getX(), p.getY() + 0.4, p.getZ(), 20, 0.3, 0.2, 0.3, 0.2);
            say(p, "extend");
        }
        PowerManager.sync(p);
        sendGauge(p);
    }

    // ====================================================================== tick

    public static void tick(ServerPlayer p, PowerData d) {
        // Runs once per tick for each Engine player, in order: timers, heat, move ticks, exhaust,
        // sonic boom, speed effect, gauge.
        State s = of(p);
        ServerLevel level = p.serverLevel();
        boolean ofa = singularity(p);

        // Stall / burst timers.
        if (d.getEngineStall() > 0) {
            d.setEngineStall(d.getEngineStall() - 1);
            // Cooling of 0.004 over a 200-tick stall removes 0.8, so a blowout from full heat
            // restarts at 0.2.
            s.heat = Math.max(0f, s.heat - 0.004f); // stalled engine cools slowly
            if (p.tickCount % 4 == 0)
                level.sendParticles(ParticleTypes.SMOKE, p.getX(), p.getY() + 0.3, p.getZ(), 3, 0.2, 0.1, 0.2, 0.02);
            // The restart message and sync fire only on the tick the stall reaches 0.
            if (d.getEngineStall() == 0) { say(p, "restarted"); PowerManager.sync(p); }
        }
        if (d.getReciproTicks() > 0) {
            d.setReciproTicks(d.getReciproTicks() - 1);
            exhaust(level, p, ofa, 3);
            // Only the tick that counts reciprocity down to 0 can force this blowout. Ending the
            // burst by setting it to 0 directly, as blowout does, skips it.
            if (d.getReciproTicks() == 0 && !ofa) {
                s.heat = 1f; // ignition ends in a blowout without the singularity
                blowout(p);
            }
        }
        if (s.extend > 0) {
            s.extend--;
            s.heat = 0f;
        }

        // Heat: zero with the singularity, untouched while extended or
        // stalled, otherwise rises with the sprint gear and cools when not
        // sprinting (twice as fast when wet).
        if (ofa) {
            s.heat = 0f;
        } else if (s.extend > 0 || d.getEngineStall() > 0) {
            // no heat change here while extended or stalled
        } else {
            // Below 0.0004 squared, about 0.02 blocks per tick, the player counts as standing
            // still for faster cooling.
            boolean still = p.getDeltaMovement().horizontalDistanceSqr() < 0.0004;
            // Rain, water or bubbles double the cooling rate. Standing still while wet removes
            // 0.012 per tick.
            float wet = p.isInWaterRainOrBubble() ? 2.0f : 1.0f;
            if (p.isSprinting()) {
                // Per-tick heat by gear. Third gear at 0.0045 goes from 0 to full in about 223
                // ticks, and first gear at 0.0008 takes 1250.
                heat(p, GEAR_HEAT[s.gear]);
            } else {
                // decay; faster when standing still
                s.heat = Math.max(0f, s.heat - (still ? 0.006f : 0.003f) * wet);
            }
        }

        // The move ticks run after heat, so a sprint blowout this tick has already cancelled spin
        // and dash before they would advance.
        tickSlide(p, s);
        tickKick(p, s);
        tickDrop(p, s);
        tickDash(p, s);
        tickSpin(p, s);
        tickBlind(p, s);

        // Exhaust while sprinting in second or third gear.
        if (p.isSprinting() && s.gear >= 2 && p.tickCount % (s.gear == 3 ? 1 : 3) == 0)
            exhaust(level, p, ofa, 1);

        // Sonic boom while sprinting in third gear with the singularity.
        if (ofa && p.isSprinting() && s.gear == 3) sonicBoom(p, s);

        // Re-evaluated every tick, so Speed follows gear, sprinting and burst changes within one
        // tick.
        applyState(p, d);
        // A periodic gauge update every 4 ticks. Gear changes and ultimate picks also send one at
        // once.
        if (p.tickCount % 4 == 0) sendGauge(p);
    }

    /** Singularity third gear: shoves entities within 3 blocks aside, each
     *  at most once every 30 ticks. */
    private static void sonicBoom(ServerPlayer p, State s) {
        // Uses actual horizontal velocity, not look, as forward, and does nothing when its squared
        // length is under 0.01.
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        Vec3 fwd = p.getDeltaMovement().multiply(1, 0, 1);
        if (fwd.lengthSqr() < 0.01) return;
        fwd = fwd.normalize();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(3.0, 1.0, 3.0), e -> e != p && e.isAlive())) {
            Long last = s.boomed.get(e.getId());
            // Each entity can be hit at most once per 30 game ticks, tracked by entity id in
            // boomed.
            if (last != null && now - last < 30) continue;
            s.boomed.put(e.getId(), now);
            e.hurt(p.damageSources().playerAttack(p), 4f);
            Vec3 rel = e.position().subtract(p.position());
            // Push to the side the entity is on, relative to the motion vector.
            double side = rel.x * -fwd.z + rel.z * fwd.x;
            Vec3 push = new Vec3(-fwd.z, 0, fwd.x).scale(side >= 0 ? 1.4 : -1.4);
            e.setDeltaMovement(push.add(0, 0.35, 0));
            e.hurtMarked = true;
            level.sendParticles(ParticleTypes.SONIC_BOOM,
                    e.getX(), e.getY() + 1.0, e.getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, e.blockPosition(),
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.5f, 1.6f);
        }
        // Pruning drops only entries older than 40 ticks, past the 30-tick rule, so pruning never
        // lets an entity be hit early.
        if (s.boomed.size() > 64) s.boomed.entrySet().removeIf(en -> now - en.getValue() > 40);
    }

    // ================================================================= visuals

    private static void exhaust(ServerLevel level, ServerPlayer p, boolean ofa, int n) {
        // The exhaust point is 0.35 blocks behind the flattened look direction and 0.25 above the
        // feet.
        Vec3 back = p.getLookAngle().multiply(1, 0, 1).normalize().scale(-0.35);
        double x = p.getX() + back.x, y = p.getY() + 0.25, z = p.getZ() + back.z;
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z, n, 0.15, 0.05, 0.15, 0.01);
        level.sendParticles(ofa ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                x, y, z, n, 0.12, 0.05, 0.12, 0.01);
        if (ofa && p.tickCount % 3 == 0)
            level.sendParticles(OFA_GREEN, x, y + 0.3, z, 1, 0.2, 0.2, 0.2, 0);
    }

    private static void exhaustPuff(ServerLevel level, ServerPlayer p, Vec3 at, int n) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, n, 0.3, 0.3, 0.3, 0.05);
        // Emits half as many flames as smoke, with a minimum of 1: n = 2 gives 1 and n = 20 gives
        // 10.
        level.sendParticles(singularity(p) ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                at.x, at.y, at.z, Math.max(1, n / 2), 0.25, 0.25, 0.25, 0.05);
    }

    /** Heat gauge state: heat 0-1000 | gear << 10 | flags << 12
     *  (burning, extend, stalled, singularity). */
    private static void sendGauge(ServerPlayer p) {
        // Packs heat ×1000 into bits 0–9 (max 1000 fits in 1023), gear into bits 10–11, and flags
        // from bit 12. For example, heat 0.5, gear 3, burning with the singularity gives 500 +
        // 3072 + 36864 = 40436. It is sent only to this player.
        State s = of(p);
        PowerData d = data(p);
        int flags = (burning(d) ? 1 : 0) | (s.extend > 0 ? 2 : 0)
                | (stalled(d) ? 4 : 0) | (singularity(p) ? 8 : 0);
        int code = Math.round(s.heat * 1000f) | (s.gear << 10) | (flags << 12);
        p.connection.send(new ActionFxS2C(p.getId(), ActionFx.ENG_HEAT, 30, 0, 0, 0, 0, 0, 0, code));
    }

    /** Engine speed: Speed by gear while sprinting, amplifier 5 while
     *  burning, nothing when stalled. */
    public static void applyState(ServerPlayer p, PowerData d) {
        // Clears the attribute modifiers first, then returns early with no Speed when the player
        // lacks Engine or is stalled.
        clear(p);
        if (!d.hasPowerId(Power.ENGINE.id()) || stalled(d)) return;
        State s = of(p);
        int amp = 0;
        // Burning gives amplifier 5 (Speed VI). Sprinting gives amplifier equal to the gear (Speed
        // II to IV). Otherwise no new effect is added, and the last one lapses within 25 ticks.
        if (burning(d)) amp = 5;
        else if (p.isSprinting()) amp = s.gear;
        else return;
        MobEffectInstance had = p.getEffect(MobEffects.MOVEMENT_SPEED);
        // The ambient flag marks Speed added here. A non-ambient Speed from any other source is
        // left untouched.
        boolean ours = had == null || had.isAmbient();
        // The effect is replaced only when the amplifier changes or fewer than 10 ticks remain, so
        // it is re-added about every 15 ticks rather than every tick.
        if (ours && (had == null || had.getAmplifier() != amp || had.getDuration() < 10)) {
            p.removeEffect(MobEffects.MOVEMENT_SPEED);
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 25, amp, true, false, false));
        }
    }

    public static void clear(ServerPlayer p) {
        var inst = p.getAttribute(Attributes.MOVEMENT_SPEED);
        // Removes the modifiers by identifier for both movement speed and attack damage.
        if (inst != null) inst.removeModifier(ResourceLocation.fromNamespaceAndPath("galriria", "engine_speed"));
        var atk = p.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.removeModifier(ResourceLocation.fromNamespaceAndPath("galriria", "engine_attack"));
    }

    /** Engine users take half fall damage. */
    public static float fallMultiplier(LivingEntity e) {
        // Halves fall damage for any player holding Engine, whether or not a move is active.
        if (e instanceof Player p && data(p).hasPowerId(Power.ENGINE.id())) return 0.5f;
        return 1f;
    }

    public static boolean burst(ServerPlayer player, PowerData data) {
        return false;
    }

    public static void tickWorld() {
        // Call once per server tick, not once per player, because meteors are shared across all
        // players.
        tickMeteors();
    }

    /**
     * The entity is looked up by id in its level every tick, so a removed entity simply drops the
     * meteor.
     */
    private record Meteor(int id, Vec3 dir, ServerLevel level, int[] travelled) {}

    public static void forget(ServerPlayer p) {
        // The next access starts fresh at gear 1 with zero heat. Meteors launched by this player
        // keep flying because they are not keyed by player.
        STATES.remove(p.getUUID());
    }
}
