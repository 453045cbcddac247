/*
 * Runs the server-side special attacks of the Lex suit: a dive slam, a held beam, a homing missile
 * swarm and a timed axe mode with a wide cleave. Per-player state sits in three concurrent maps
 * keyed by UUID. `drop`, `missiles` and `axe` seed that state, `tick` advances it every server
 * tick, and `forget` clears it. `beam` keeps no state and does its work on each call. Hits routed
 * through `kHit` triple the damage and add poison and weakness when `kryptonian` recognizes the
 * victim.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.AlienEntity;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.network.GalririaNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Специальные удары Лекс-брони: падение, лазер, ракетный рой и топор.
 */
public final class LexSuit {

    private LexSuit() {}

    /**
     * Passed as the colour argument to `broadcastSuitFire` while the beam is held.
     */
    public static final int GREEN = 0x39FF6A;

    /** Пыль Лекс: лаймово-зелёная искра. */
    private static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(0.22f, 1.0f, 0.42f), 1.1f);

    public static final int MISSILE_COOLDOWN = 240;
    /**
     * Axe lifetime in game ticks, used both for the expiry time and for the `ActionFx` duration;
     * 200 ticks is ten seconds at the standard 20 ticks per second.
     */
    private static final int AXE_TICKS = 200;
    /**
     * Radius in blocks checked by `auraOn`.
     */
    private static final double AURA = 5.0;

    // ── кто есть кто ───────────────────────────────────────────

    public static boolean wearing(LivingEntity e) {
        IronSuit s = IronSuit.worn(e);
        // Counts as wearing only when a suit is worn and that suit reports `lex()`.
        return s != null && s.lex();
    }

    /**
     * Players are checked by granted power and aliens by species; any other entity falls back to
     * its mob power, where an empty optional becomes null and so compares false.
     */
    public static boolean kryptonian(LivingEntity e) {
        if (e instanceof Player p) return PowerManager.hasPower(p, Power.KRYPTONIAN);
        if (e instanceof AlienEntity a && a.species() == AlienEntity.Species.KRYPTONIAN) return true;
        return MobPowers.of(e).orElse(null) == Power.KRYPTONIAN;
    }

    public static boolean auraOn(LivingEntity by) {
        // Scans every player in the same level, skipping `by` itself; true as soon as one suit
        // wearer stands within 5 blocks.
        for (Player p : by.level().players()) {
            if (p != by && p.distanceTo(by) <= AURA && wearing(p)) return true;
        }
        return false;
    }

    /** Удар Лекс: криптонцу — тройной урон, яд и слабость. */
    private static void kHit(ServerPlayer by, LivingEntity e, float base) {
        boolean k = kryptonian(e);
        // Clears invulnerability frames so repeated hits, such as the beam every 4 ticks, are not
        // swallowed; for example, a base of 5 deals 15 to a Kryptonian.
        e.invulnerableTime = 0;
        e.hurt(by.damageSources().playerAttack(by), k ? base * 3.0f : base);
        if (k) {
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 1));
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1));
        }
    }

    // ── падение ────────────────────────────────────────────────

    private static final Map<UUID, Boolean> DROPPING = new ConcurrentHashMap<>();

    /** В воздухе — камнем вниз, в кратер. На земле — только сообщение. */
    public static boolean drop(ServerPlayer p) {
        // On the ground nothing changes and false is returned; no state is recorded.
        if (p.onGround()) {
            p.displayClientMessage(Component.translatable("suit.galriria.lex.drop_ground"), true);
            return false;
        }
        // Flight is switched off and synced so hovering cannot cancel the downward push.
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        p.setDeltaMovement(0, -3.2, 0);
        // Forces the new velocity to be sent to the client.
        p.hurtMarked = true;
        PowerManager.graceFall(p, 400);
        // Only the presence of the key matters; `tickDrop` polls it every tick.
        DROPPING.put(p.getUUID(), true);

        p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        return true;
    }

    private static void tickDrop(ServerPlayer p) {
        if (!DROPPING.containsKey(p.getUUID())) return;
        // Fall distance is zeroed each tick while diving, so height built up during the dive is
        // not counted.
        p.fallDistance = 0;
        ServerLevel l = p.serverLevel();

        if (!p.onGround() && !p.isInWater()) {
            // Horizontal speed halves each tick, and `Math.min` keeps the more negative vertical
            // speed; for example, -3.2 stays -3.2, while -1.0 is forced to -2.4.
            p.setDeltaMovement(p.getDeltaMovement().x * 0.5,
                    Math.min(p.getDeltaMovement().y, -2.4), p.getDeltaMovement().z * 0.5);
            p.hurtMarked = true;
            l.sendParticles(DUST, p.getX(), p.getY(), p.getZ(), 4, 0.2, 0.1, 0.2, 0.0);
            return;
        }

        // Landing or entering water ends the dive; removing the key first means the impact runs
        // exactly once.
        DROPPING.remove(p.getUUID());
        Vec3 c = p.position();
        double r = 7.0;
        for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r),
                e -> e != p && e.isAlive() && e.position().distanceTo(c) < r)) {
            double d = e.position().distanceTo(c);
            // Damage falls off linearly with distance: 14 at the centre, 7.875 at 3.5 blocks, and
            // 1.75 near the 7-block edge.
            float dmg = (float) (14.0 * (1.0 - d / (r + 1.0)));
            e.hurt(p.damageSources().playerAttack(p), dmg);
            Vec3 out = e.position().subtract(c).normalize()
                    .scale(1.8 * (1.0 - d / (r + 2.0)));
            // Velocity is replaced, not added to: the horizontal push shrinks with distance (0.9
            // at 4.5 blocks) and the upward kick stays fixed at 0.9.
            e.setDeltaMovement(out.x, 0.9, out.z);
            e.hurtMarked = true;
        }

        l.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.5, c.z, 1, 0, 0, 0, 0);
        // 48 evenly spaced points on a 2.5-block ring around the landing spot.
        for (int i = 0; i < 48; i++) {
            double a = i / 48.0 * Math.PI * 2;
            l.sendParticles(DUST, c.x + Math.cos(a) * 2.5, c.y + 0.2, c.z + Math.sin(a) * 2.5, 2,
                    0.4, 0.05, 0.4, 0.0);
        }
        l.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.6f, 0.6f);
        l.playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 1.2f, 0.5f);
        PowerManager.graceFall(p, 20);
    }

    // ── лазер (пока кнопка зажата) ─────────────────────────────

    public static boolean beam(ServerPlayer p) {
        // Meant to be called each tick while the button is held; it always returns true.
        ServerLevel l = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 dir = p.getLookAngle();
        double range = 32.0;

        Vec3 end = eye.add(dir.scale(range));
        BlockHitResult bh = l.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The ray stops at the first solid block, so targets behind walls are not hit.
        if (bh.getType() != HitResult.Type.MISS) end = bh.getLocation();

        // урон раз в 4 тика.
        if (p.tickCount % 4 == 0) {
            LivingEntity hit = null;
            double best = Double.MAX_VALUE;
            // The box around the whole ray is only a coarse filter; the real test is whether the
            // ray enters each entity's box, padded by 0.3, and the entry point nearest the eye
            // wins.
            for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class,
                    new AABB(eye, end).inflate(1.0),
                    e -> e != p && e.isAlive())) {
                var cl = e.getBoundingBox().inflate(0.3).clip(eye, end);
                if (cl.isPresent()) {
                    double d = cl.get().distanceToSqr(eye);
                    if (d < best) { best = d; hit = e; }
                }
            }
            if (hit != null) {
                kHit(p, hit, 5.0f);
                end = hit.getBoundingBox().getCenter();
            }
            l.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 0.6f, 1.8f);
        }

        if (p.tickCount % 3 == 0) {
            GalririaNetwork.broadcastSuitFire(p, 0, GREEN, 3, true);
        }
        return true;
    }

    // ── ракетный рой (5 самонаводящихся) ───────────────────────

    private static final class Missile {
        Vec3 pos, vel;
        final UUID target;
        int age;
        Missile(Vec3 pos, Vec3 vel, UUID target) { this.pos = pos; this.vel = vel; this.target = target; }
    }

    /**
     * `computeIfAbsent` reuses the existing list, so a new volley joins missiles still in flight.
     */
    private static final Map<UUID, List<Missile>> MISSILES = new ConcurrentHashMap<>();

    public static boolean missiles(ServerPlayer p) {
        ServerLevel l = p.serverLevel();

        // цели — в прямой видимости, в радиусе.
        List<LivingEntity> list = new ArrayList<>(
                l.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(30),
                        e -> e != p && e.isAlive() && p.hasLineOfSight(e)
                                && !(e instanceof Player pl && pl.isCreative())
                                && e.distanceTo(p) <= 30 && !Fantastic.friend(p, e)));
        // With no valid target, nothing launches and false is returned.
        if (list.isEmpty()) {
            p.displayClientMessage(Component.translatable("suit.galriria.lex.no_targets"), true);
            return false;
        }
        // Nearest first. The five missiles cycle through this order, so with two targets they go
        // to the first, second, first, second and first.
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));

        List<Missile> m = MISSILES.computeIfAbsent(p.getUUID(), u -> new ArrayList<>());
        // пять штук с плеч, с разбросом.
        float yy = p.getYRot() * 0.017453292f;
        Vec3 side = new Vec3(-Math.cos(yy), 0, -Math.sin(yy));
        for (int i = 0; i < 5; i++) {
            LivingEntity t = list.get(i % list.size());
            Vec3 from = p.position().add(0, 1.55, 0).add(side.scale(i % 2 == 0 ? 0.45 : -0.45));
            // Each missile starts rising at 0.55, with up to ±0.15 random horizontal drift.
            Vec3 vel = new Vec3(
                    (p.getRandom().nextDouble() - 0.5) * 0.3, 0.55,
                    (p.getRandom().nextDouble() - 0.5) * 0.3);
            m.add(new Missile(from, vel, t.getUUID()));
        }
        l.playSound(null, p.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 1.4f, 0.8f);
        return true;
    }

    /**
     * Called before the wearing check in `tick`, so missiles keep flying after the suit comes off.
     */
    private static void tickMissiles(ServerPlayer p) {
        List<Missile> list = MISSILES.get(p.getUUID());
        if (list == null || list.isEmpty()) return;
        ServerLevel l = p.serverLevel();

        Iterator<Missile> it = list.iterator();
        while (it.hasNext()) {
            Missile m = it.next();
            m.age++;
            // The target is looked up by UUID every tick; if it is gone or dead, the missile
            // coasts on its current velocity.
            Entity target = l.getEntity(m.target);
            Vec3 seek = null;
            if (target instanceof LivingEntity le && le.isAlive()) {
                seek = le.getBoundingBox().getCenter().subtract(m.pos).normalize().scale(1.3);
                // поворот круче с возрастом ракеты.
                double turn = Math.min(0.35, 0.08 + m.age * 0.02);
                m.vel = m.vel.lerp(seek, turn);
            }
            Vec3 next = m.pos.add(m.vel);

            // A missile that hits nothing detonates once it is older than 80 ticks.
            boolean boom = m.age > 80;
            BlockHitResult bh = l.clip(new ClipContext(m.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (bh.getType() != HitResult.Type.MISS) { boom = true; next = bh.getLocation(); }
            // The first living entity in the swept box, not only the target, triggers detonation
            // at that entity's centre.
            for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class,
                    new AABB(m.pos, next).inflate(0.6), e -> e != p && e.isAlive())) {
                boom = true;
                next = e.getBoundingBox().getCenter();
                break;
            }

            // хвост.
            l.sendParticles(ParticleTypes.SMOKE, m.pos.x, m.pos.y, m.pos.z, 1, 0, 0, 0, 0);
            l.sendParticles(DUST, m.pos.x, m.pos.y, m.pos.z, 1, 0, 0, 0, 0);
            // The position advances after the trail particles, so the trail marks the previous
            // spot.
            m.pos = next;

            if (boom) {
                explode(p, l, m.pos);
                // Removal goes through the iterator, so the list can shrink while it is being
                // walked.
                it.remove();
            }
        }
    }

    /**
     * The filter measures from an entity's feet, but damage uses its box centre: 11 × (1 - d/4.0),
     * for example 8.25 at one block. The push is added to the current velocity.
     */
    private static void explode(ServerPlayer by, ServerLevel l, Vec3 c) {
        double r = 2.8;
        for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r), e -> e != by && e.isAlive() && e.position().distanceTo(c) < r)) {
            double d = e.getBoundingBox().getCenter().distanceTo(c);
            e.hurt(l.damageSources().explosion(by, by), (float) (11.0 * (1.0 - d / (r + 1.2))));
            Vec3 out = e.position().subtract(c).normalize().scale(0.6);
            e.setDeltaMovement(e.getDeltaMovement().add(out.x, 0.35, out.z));
            e.hurtMarked = true;
        }
        l.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        l.sendParticles(DUST, c.x, c.y, c.z, 10, 0.4, 0.4, 0.4, 0.0);
        l.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    // ── топор ──────────────────────────────────────────────────

    private static final Map<UUID, Long> AXE = new ConcurrentHashMap<>();

    public static boolean axe(ServerPlayer p) {
        // Stores the absolute expiry time, so calling again restarts the full 200 ticks.
        AXE.put(p.getUUID(), p.level().getGameTime() + AXE_TICKS);
        ActionFx.send(p, ActionFx.LEX_AXE, AXE_TICKS);
        p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.2f, 1.6f);
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        return true;
    }

    public static boolean axeOut(Player p) {
        Long t = AXE.get(p.getUUID());
        // True only before expiry and only while the suit is still worn.
        return t != null && p.level().getGameTime() < t && wearing(p);
    }

    /**
     * Удар топором в ближнем бою. Он рассекает широкую дугу перед игроком.
     */
    public static void cleave(ServerPlayer p, LivingEntity primary) {
        ServerLevel l = p.serverLevel();
        Vec3 look = p.getLookAngle();
        Vec3 c = p.position().add(0, 1.0, 0);
        double r = 3.8;
        for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(r), e -> e != p && e.isAlive())) {
            Vec3 dFromC = e.getBoundingBox().getCenter().subtract(c);
            boolean inArc = e == primary
                    || (dFromC.length() <= r && dFromC.normalize().dot(look) >= 0.2);
            if (!inArc) continue;
            kHit(p, e, 16.0f);
            Vec3 out = dFromC.normalize().scale(0.9);
            e.setDeltaMovement(e.getDeltaMovement().add(out.x, 0.3, out.z));
            e.hurtMarked = true;
        }

        // дуга перед игроком — лезвие горит.
        for (int i = -6; i <= 6; i++) {
            double a = Math.atan2(-look.x, look.z) + i * 0.16;
            Vec3 p2 = c.add(-Math.sin(a) * 2.6, 0.2, Math.cos(a) * 2.6);
            l.sendParticles(DUST, p2.x, p2.y, p2.z, 2, 0.05, 0.1, 0.05, 0.0);
        }
        l.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x + look.x * 1.6, c.y, c.z + look.z * 1.6,
                1, 0, 0, 0, 0);
        l.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.2f, 0.7f);
    }

    // ── тик ────────────────────────────────────────────────────

    public static void tick(ServerPlayer p) {
        tickMissiles(p);
        // Without the suit, dive and axe state are dropped and the axe effect is stopped; missiles
        // already in flight are left alone.
        if (!wearing(p)) {
            DROPPING.remove(p.getUUID());
            if (AXE.remove(p.getUUID()) != null)
                ActionFx.stop(p, ActionFx.LEX_AXE);
            return;
        }
        tickDrop(p);
        Long t = AXE.get(p.getUUID());
        // Expired axe entries are removed here, after `tickDrop`.
        if (t != null && p.level().getGameTime() >= t) AXE.remove(p.getUUID());

        // искры вокруг брони.
        if (p.tickCount % 10 == 0) {
            p.serverLevel().sendParticles(DUST, p.getX(), p.getY() + 1.0, p.getZ(), 2,
                    0.5, 0.6, 0.5, 0.0);
        }
    }

    /**
     * Clears all three per-player maps for the given id.
     */
    public static void forget(UUID id) { DROPPING.remove(id); AXE.remove(id); MISSILES.remove(id); }
}
