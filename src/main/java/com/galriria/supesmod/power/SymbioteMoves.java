package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The symbiote press-commands (crouch + slot), executed server-side.
 */
public final class SymbioteMoves {
    private SymbioteMoves() {}

    // ring slot of the defense toggle
    public static final int SLOT_DEFENSE = 3;

    private static final class State {
        Pull pull;                       // tendril snare in progress
        final List<Spear> spears = new ArrayList<>();
        final List<Spikes> spikes = new ArrayList<>();
        boolean useDown;                 // held the use key (only matters while the shield is grown)
        boolean guarding;
    }

    private static final class Pull {
        /**
         * An entity id, looked up each tick. Once it no longer resolves to a living entity, the
         * snare ends.
         */
        final int target;
        int tick;
        Pull(int target) { this.target = target; }
    }

    /** A thrown spear: flies to {@code end}, optionally pinning the target at {@code pinAt}. */
    private record Spear(Vec3 from, Vec3 dir, Vec3 end, int target, Vec3 pinAt, long arrives) {}

    private static final class Spikes {
        final Vec3 centre;
        final long start;
        final Set<Integer> struck = new HashSet<>();
        Spikes(Vec3 centre, long start) { this.centre = centre; this.start = start; }
    }

    private static final double SPEAR_SPEED = 2.5;     // blocks/tick flight
    /**
     * Holds one entry per player UUID, made on first use of a move and kept until forget. Spears,
     * spikes and snares in progress live only here.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private static State of(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }

    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }

    /** True for the abilities this class executes. */
    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.TENDRIL_TRAVERSAL
                || ability == PowerAbility.BIOMASS_PROJECTION;
    }

    /** Runs {@code ability}; crouching picks the alternate move. Always returns false. */
    public static boolean execute(ServerPlayer player, PowerAbility ability) {
        State s = of(player);
        boolean crouch = player.isShiftKeyDown();
        switch (ability) {
            case TENDRIL_TRAVERSAL -> {
                if (!crouch) {
                    // the web-zip, only when it's available to this player
                    if (GalririaAbilities.webZipFor(player)) {
                        ActionFx.send(player, ActionFx.SY_REACH, 8);
                        PowerManager.startCooldown(player, ability, 15);
                    }
                    return false;
                }
                LivingEntity target = Fantastic.target(player, 24.0);
                if (target == null) {
                    say(player, "power.galriria.symbiote.no_target");
                    return false;
                }
                // A new snare replaces any pull already running.
                s.pull = new Pull(target.getId());
                ActionFx.send(player, ActionFx.SY_LINE, 10, target.getId());
                ActionFx.send(player, ActionFx.SY_REACH, 10, 1);
                player.level().playSound(null, player.blockPosition(), SoundEvents.SLIME_ATTACK,
                        SoundSource.PLAYERS, 1.2F, 0.5F);
                PowerManager.startCooldown(player, ability, 40);
            }
            case BIOMASS_PROJECTION -> {
                if (crouch) {
                    // Several eruptions can run at once, each as its own list entry.
                    s.spikes.add(new Spikes(player.position(), player.level().getGameTime()));
                    ActionFx.send(player, ActionFx.SY_SPIKES, 30,
                            player.position(), Vec3.ZERO, PowerManager.symbioteColor(player) == null ? 0 : 1);
                    ActionFx.send(player, ActionFx.SY_PLUNGE, 20);
                    player.level().playSound(null, player.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK,
                            SoundSource.PLAYERS, 0.8F, 1.4F);
                    player.level().playSound(null, player.blockPosition(), SoundEvents.SLIME_BLOCK_BREAK,
                            SoundSource.PLAYERS, 1.4F, 0.5F);
                    PowerManager.startCooldown(player, ability, 120);
                } else {
                    javelin(player, s);
                    PowerManager.startCooldown(player, ability, 30);
                }
            }
            default -> {}
        }
        return false;
    }

    /**
     * Throws a spear along the look direction. Walls stop it; the first body
     * on the line is hit, and a small one is pinned to the block behind it or
     * the ground below it. The hit lands after the flight time.
     */
    private static void javelin(ServerPlayer player, State s) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 far = eye.add(look.scale(40.0));
        // walls stop it
        BlockHitResult wall = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // stop is either the wall hit or the full 40-block end, so a body behind a wall is never
        // hit.
        Vec3 stop = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation() : far;
        // the first body along the line
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, stop).inflate(1.0), e1 -> e1 != player && e1.isAlive())) {
            // The 0.3 margin widens each body. Of all bodies crossed, the nearest entry point
            // wins.
            Optional<Vec3> clip = e.getBoundingBox().inflate(0.3).clip(eye, stop);
            if (clip.isPresent() && clip.get().distanceTo(eye) < best) {
                best = clip.get().distanceTo(eye);
                hit = e;
            }
        }
        // look is a unit vector, so scaling by the clip distance puts end on the aim line at the
        // body's widened box.
        Vec3 end = hit != null ? eye.add(look.scale(best)) : stop;
        Vec3 pinAt = null;
        if (hit != null && small(hit)) {
            // a block just behind the body is the pin; otherwise pin to the
            // ground below the impact, if there is any within reach
            Vec3 through = end.add(look.scale(4.0));
            BlockHitResult behind = level.clip(new ClipContext(end, through, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, hit));
            if (behind.getType() == HitResult.Type.BLOCK) {
                pinAt = behind.getLocation();        // wall/ceiling behind the target
            } else {
                BlockHitResult floor = level.clip(new ClipContext(end, end.subtract(0, 6, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hit));
                // With no ground within 6 blocks, pinAt stays null and the target is knocked back
                // instead.
                pinAt = floor.getType() == HitResult.Type.BLOCK ? floor.getLocation() : null;
            }
        }
        // Flight time rounds up and is at least one tick. For example, 20 blocks at 2.5 per tick
        // is 8 ticks, and 0.4 blocks is 1 tick. So a spear never lands in the game tick it is
        // thrown.
        long arrives = level.getGameTime() + Math.max(1,
                (long) Math.ceil(eye.distanceTo(end) / SPEAR_SPEED));
        s.spears.add(new Spear(eye, look, end, hit == null ? -1 : hit.getId(), pinAt, arrives));
        // render to the pin if there is one, else to the impact point
        Vec3 shown = pinAt != null ? pinAt : end;
        // The effect lasts the flight plus 60 ticks when pinned, matching the 60-tick hold in
        // land, or plus 30 otherwise.
        ActionFx.send(player, ActionFx.SY_JAVELIN,
                (int) (arrives - level.getGameTime()) + (pinAt != null ? 60 : 30),
                eye.add(look.scale(0.6)), shown, hit == null ? -1 : hit.getId());
        ActionFx.send(player, ActionFx.SY_THROW, 10);
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS,
                1.2F, 0.6F);
        level.playSound(null, player.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS,
                1.0F, 0.5F);
    }

    /** Small enough to be pinned: not a wither, not tall/wide. */
    private static boolean small(LivingEntity e) {
        // A body can be pinned only if it is at most 2.2 high and 1.2 wide. A wither never can,
        // whatever its size.
        return e.getBbHeight() <= 2.2F && e.getBbWidth() <= 1.2F && !(e instanceof WitherBoss);
    }

    /** Impact: damage and pin or knock back the target, or hit the ground. */
    private static void land(ServerPlayer player, Spear sp) {
        ServerLevel level = player.serverLevel();
        // A target id of -1, or a target that is missing or dead, falls through to the
        // world-impact effects at end.
        Entity e = sp.target() < 0 ? null : level.getEntity(sp.target());
        if (e instanceof LivingEntity target && target.isAlive()) {
            // Cleared so the spear damages even a target hit moments ago.
            target.invulnerableTime = 0;
            target.hurt(player.damageSources().trident(player, player), 16.0F);
            if (sp.pinAt() != null) {
                // back off from the pin along the flight axis by half the body width
                Vec3 to = sp.pinAt().subtract(sp.dir().scale(target.getBbWidth() * 0.5 + 0.05));
                // never sink the body more than its height below the pin
                target.teleportTo(to.x, Math.max(to.y - target.getBbHeight() * 0.5,
                        sp.pinAt().y - target.getBbHeight()), to.z);
                target.setDeltaMovement(Vec3.ZERO);
                target.hurtMarked = true;
                // held in place for 60 ticks
                target.setData(GalririaAttachments.PENANCE_TICKS.get(), 60);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 9, false, false, true));
                if (target instanceof Mob m) m.setTarget(null);
            } else {
                target.setDeltaMovement(target.getDeltaMovement().add(sp.dir().scale(0.8)));
                target.hurtMarked = true;
            }
            level.sendParticles(ParticleTypes.SQUID_INK, target.getX(),
                    target.getY() + target.getBbHeight() * 0.5, target.getZ(), 20, 0.2, 0.3, 0.2, 0.05);
            level.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_HIT,
                    SoundSource.PLAYERS, 1.2F, 0.6F);
        } else {
            // struck the world
            level.sendParticles(ParticleTypes.SQUID_INK, sp.end().x, sp.end().y, sp.end().z,
                    12, 0.15, 0.15, 0.15, 0.05);
            level.playSound(null, BlockPos.containing(sp.end()),
                    SoundEvents.TRIDENT_HIT_GROUND, SoundSource.PLAYERS, 1.0F, 0.6F);
        }
    }

    /** Client input: held use key = brace the shield (only while it's grown). */
    public static void use(ServerPlayer player, boolean down) {
        of(player).useDown = down;
    }

    private static boolean shieldGrown(ServerPlayer player) {
        // symbiote power with the defense toggle and slot 0 toggle both on
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Both the defense slot and slot 0 must be toggled on, and only while the power is
        // Symbiote.
        return data.getPower().orElse(null) == Power.SYMBIOTE
                && data.toggleFor(Power.SYMBIOTE.id(), SLOT_DEFENSE)
                && data.toggleFor(Power.SYMBIOTE.id(), 0);
    }

    public static boolean guarding(Player player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.guarding;
    }

    /**
     * Shield-braced blocking of hits from the front (horizontal dot product with
     * the facing of at least 0.2); damage that bypasses shields still lands.
     */
    public static void incoming(LivingIncomingDamageEvent event) {
        // guarding is recomputed in tick, so it can lag the use key by one tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || !guarding(player)) return;
        DamageSource src = event.getSource();
        Vec3 from = src.getSourcePosition();
        // A hit with no source position cannot be judged front or back, so it always lands.
        if (from == null || src.is(DamageTypeTags.BYPASSES_SHIELD)) return;
        Vec3 to = from.subtract(player.position()).multiply(1, 0, 1);
        Vec3 facing = player.getLookAngle().multiply(1, 0, 1);
        // If the source is straight above or below, or the player looks straight up or down, the
        // flattened vector is near zero and the hit is not blocked.
        if (to.lengthSqr() < 1.0e-4 || facing.lengthSqr() < 1.0e-4) return;
        // A dot product of 0.2 blocks hits from within about 78 degrees either side of the facing.
        // Anything wider lands.
        if (to.normalize().dot(facing.normalize()) < 0.2) return;
        event.setCanceled(true);
        Vec3 face = facing.normalize();
        player.serverLevel().sendParticles(ParticleTypes.SQUID_INK,
                player.getX() + face.x * 0.7, player.getY() + 1.2, player.getZ() + face.z * 0.7,
                8, 0.25, 0.3, 0.25, 0.05);
        player.level().playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS, 1.0F, 0.6F);
        player.level().playSound(null, player.blockPosition(), SoundEvents.SLIME_BLOCK_HIT,
                SoundSource.PLAYERS, 1.0F, 0.5F);
        if (src.getDirectEntity() instanceof LivingEntity attacker) {
            // Pushes the attacker away from the player. Only a living direct attacker is pushed,
            // so a projectile is not.
            attacker.knockback(0.5, player.getX() - attacker.getX(), player.getZ() - attacker.getZ());
        }
    }

    /** Per-tick update of the shield, snare, spears and spikes. */
    public static void tick(ServerPlayer player) {
        // Uses get rather than of, so ticking never creates state for a player who has not used a
        // move.
        State s = STATES.get(player.getUUID());
        boolean grown = shieldGrown(player);
        if (s == null) {
            // no state yet: still keep the grown shield shown
            if (grown && player.tickCount % 5 == 0) {
                ActionFx.send(player, ActionFx.SY_BULWARK, 8, 0);
            }
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Guarding needs both the grown shield and the held use key. It is recomputed each tick,
        // so releasing either drops it at once.
        s.guarding = grown && s.useDown;
        if (grown && player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.SY_BULWARK, 8, s.guarding ? 1 : 0);
        }
        if (s.guarding) {
            // The effect lasts five ticks and is renewed every tick, so it ends shortly after
            // guarding stops.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 1, false, false, false));
        }

        // pull snare: drag the target to a point in front of the player over 6 ticks
        if (s.pull != null) {
            Entity e = level.getEntity(s.pull.target);
            if (e instanceof LivingEntity t && t.isAlive()) {
                s.pull.tick++;
                Vec3 front = player.position().add(
                        player.getLookAngle().multiply(1, 0, 1).normalize().scale(1.5));
                // k runs 1/6, 2/6 … up to 1 at tick 6, and each tick closes fraction k of the
                // remaining gap. At tick 6 the target sits on the front point and the arc term
                // sin(π) is zero. The peak lift of 1.2 comes at tick 3.
                double k = Math.min(1.0, s.pull.tick / 6.0);
                // interpolated pull with an arc
                Vec3 pos = t.position().lerp(front, k)
                        .add(0.0, Math.sin(k * Math.PI) * 1.2, 0.0);
                t.teleportTo(pos.x, pos.y, pos.z);
                // Cleared every tick so the lift does not turn into fall damage.
                t.fallDistance = 0;
                if (s.pull.tick >= 6) {
                    // arrived: stop, hit and slow the target
                    t.setDeltaMovement(Vec3.ZERO);
                    t.hurtMarked = true;
                    t.hurt(player.damageSources().playerAttack(player), 4.0F);
                    t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2));
                    level.playSound(null, t.blockPosition(), SoundEvents.SLIME_ATTACK,
                            SoundSource.PLAYERS, 1.0F, 0.7F);
                    s.pull = null;
                }
            } else s.pull = null;                         // target gone
        }

        // in-flight javelins
        Iterator<Spear> it = s.spears.iterator();
        while (it.hasNext()) {
            Spear sp = it.next();
            if (now >= sp.arrives()) {
                land(player, sp);
                it.remove();
            }
        }

        // ground spikes: a ring growing outward from the centre, hitting each
        // foe once and launching it up and away
        Iterator<Spikes> it1 = s.spikes.iterator();
        while (it1.hasNext()) {
            Spikes sk = it1.next();
            long age = now - sk.start;
            // Ages 0 to 12 run, which is 13 ticks in all.
            if (age > 12) {                               // eruption over
                it1.remove();
                continue;
            }
            // The radius grows 0.5 per tick from 0.5: age 0 gives 0.5, age 4 gives 2.5, and it
            // caps at 5.0 from age 9.
            double reach = Math.min(5.0, age * 0.5 + 0.5);    // current ring radius
            var foes = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(sk.centre, sk.centre).inflate(5.0, 2.5, 5.0),
                    e -> e != player && e.isAlive());
            for (LivingEntity e : foes) {
                double d = e.position().subtract(sk.centre).multiply(1, 0, 1).length();
                // add returns false for an id already struck, so each foe is hit at most once per
                // eruption.
                if (d <= reach && sk.struck.add(e.getId())) {
                    // Cleared so a recent hit does not absorb the 10 damage.
                    e.invulnerableTime = 0;
                    e.hurt(player.damageSources().playerAttack(player), 10.0F);
                    // fling up and away from the centre
                    com.galriria.supesmod.power.Fantastic.fling(e,
                            new Vec3(e.getX() - sk.centre.x, 0,
                                            e.getZ() - sk.centre.z)
                                    .normalize().scale(0.25).add(0, 1.15, 0));
                    // dust from the block under the foe, particles only
                    BlockPos under = e.blockPosition().below();
                    level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    ParticleTypes.BLOCK, level.getBlockState(under)),
                            e.getX(), e.getY() + 0.1, e.getZ(), 20, 0.3, 0.1, 0.3, 0.15);
                }
            }
            // ring of block particles at the current radius, every other tick
            if (age % 2 == 0) {
                // 16 points, 22.5 degrees apart, sampled half a block below the centre height.
                for (int i = 0; i < 16; i++) {
                    double a = (Math.PI * 2.0 * i) / 16.0;
                    BlockPos under = BlockPos.containing(sk.centre.x + Math.cos(a) * reach,
                            sk.centre.y - 0.5, sk.centre.z + Math.sin(a) * reach);
                    level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    ParticleTypes.BLOCK, level.getBlockState(under)),
                            under.getX() + 0.5, sk.centre.y + 0.1, under.getZ() + 0.5,
                            3, 0.2, 0.05, 0.2, 0.1);
                }
            }
        }
    }

    public static void forget(ServerPlayer player) {
        // Drops any unlanded spears, spikes and snare without resolving them. Without this call,
        // the entry stays in STATES.
        STATES.remove(player.getUUID());
    }
}
