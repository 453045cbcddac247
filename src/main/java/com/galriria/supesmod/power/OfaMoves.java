package com.galriria.supesmod.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * One For All's move set: the tap moves (beam, forward sweep / falling slam,
 * upward wind blast, vortex spin), the charged leap, and the held United States
 * of Smash with its aftermath. Per-player move state lives here and is advanced
 * by {@link #tick}.
 */
public final class OfaMoves {
    private OfaMoves() {}

    /**
     * Each counter is -1 when idle. The moves are independent, so several can run at once.
     */
    private static final class State {
        int slam = -1;              // pending falling slam (ticks since start, -1 idle)
        float slamPower;
        int leap = -1;              // charged-leap airborne phase (ticks since launch, -1 idle)
        float leapOut;
        int spin = -1;              // vortex spin
        float spinOut;
        final Map<Integer, Integer> caught = new HashMap<>(); // entityId -> ticks in spin
        int smash = -1;             // United States of Smash phase: 0 = rising, 1 = diving, -1 idle
        int smashTicks;
        float smashCharge;
        int charging = -1;          // ticks of held charge (-1 idle)
        int dustTicks = -1;         // vortex and settling dust after the smash
        int skyTicks = -1;          // countdown after an Embers-form smash
        Vec3 dustAt;
        double dustReach;
    }

    /**
     * Per-player move state keyed by UUID. It is created on first use by of() and removed only by
     * forget().
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private static final int CHARGE_TICKS = 60; // held this long to unleash

    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.LINEAR_PRESSURE || a == PowerAbility.SYMBOL_MOBILITY
                || a == PowerAbility.SMASH_CONTROL || a == PowerAbility.UNITED_STATES_SMASH;
    }

    /** Tell the wielder what happened, on the action bar. */
    private static void say(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(key), true);
    }

    /** Terrain-wrecking moves (beam, slam) only act when impacts are allowed. */
    private static boolean wreck(net.minecraft.world.level.Level level) {
        return GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level);
    }

    /**
     * Fires an OFA tap move; crouching picks the alternate move. Returns true when
     * the move actually fires.
     */
    public static boolean execute(ServerPlayer p, PowerAbility a, float output) {
        State s = of(p);
        boolean crouch = p.isShiftKeyDown();
        // Output is floored at 0.05, so zero or negative output still fires a weak move. It never
        // fires a null one.
        float o = Math.max(0.05f, output);
        return switch (a) {
            case LINEAR_PRESSURE -> crouch ? groundSlam(p, s, o) : beam(p, o);
            case SMASH_CONTROL -> crouch ? startSpin(p, s, o) : windBlast(p, o);
            // The mobility ability and United States of Smash never fire from a tap; they return
            // false.
            default -> false; // mobility and United States of Smash do not fire from a tap
        };
    }

    /** A forward beam that hits, deflects and pushes along its lane. Charge widens it. */
    private static boolean beam(ServerPlayer p, float o) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double reach = 25.0;
        ActionFx.send(p, ActionFx.OFA_TEXAS, 12);

        // Hit, deflect or push everything inside the beam's lane.
        for (Entity e : level.getEntities(p, p.getBoundingBox()
                .expandTowards(look.scale(reach)).inflate(2.5))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double along = to.dot(look);
            // The lane test projects each entity onto the look line. It must lie ahead and within
            // reach, and no farther off-axis than 2 + o: 2.05 at minimum charge, 3 at full.
            if (along < 0 || along > reach) continue;
            if (to.subtract(look.scale(along)).length() > 2.0 + o) continue;
            if (e instanceof net.minecraft.world.entity.projectile.Projectile pr) {
                // Deflect, don't delete: turn it around at the wielder's will.
                pr.setDeltaMovement(look.scale(Math.max(1.5, pr.getDeltaMovement().length())));
                // Re-owning the projectile makes whatever it hits next count as the wielder's hit.
                pr.setOwner(p);
                pr.hurtMarked = true;
            } else if (e instanceof LivingEntity le) {
                // Clearing the hurt-immunity window stops a recent hit from swallowing this
                // damage. Every hit in this class does the same.
                le.invulnerableTime = 0; // let it really connect
                le.hurt(p.damageSources().playerAttack(p), 4f + 16f * o);
                le.setDeltaMovement(look.scale(0.8 + 2.6 * o).add(0, 0.25, 0));
                le.hurtMarked = true;
            } else if (e instanceof net.minecraft.world.entity.item.ItemEntity) {
                e.setDeltaMovement(look.scale(1.5 * o));
                e.hurtMarked = true;
            }
        }

        // A full-charge beam also bores a real tunnel through the stone along its lane.
        if (o >= 0.999f && wreck(level)) {
            // Looking nearly straight up or down, look × up collapses toward zero. World X is used
            // as the side axis instead.
            Vec3 side = Math.abs(look.y) > 0.95 ? new Vec3(1, 0, 0) : look.cross(new Vec3(0, 1, 0)).normalize();
            Vec3 up = side.cross(look).normalize();
            // A 3×3 cross-section every half block, from 1 to 25 blocks ahead. The first block
            // ahead of the eye is never bored.
            for (double d = 1.0; d <= reach; d += 0.5) {
                Vec3 c = eye.add(look.scale(d));
                for (int i = -1; i <= 1; i++)
                    for (int j = -1; j <= 1; j++) {
                        BlockPos b = BlockPos.containing(c.add(side.scale(i)).add(up.scale(j)));
                        net.minecraft.world.level.block.state.BlockState st = level.getBlockState(b);
                        float hard = st.getDestroySpeed(level, b);
                        if (!st.isAir() && hard >= 0 && hard < 50.0f) level.destroyBlock(b, false, p);
                    }
            }
        }

        // Cloud trail down the lane.
        for (double d = 1; d < reach; d += 1.0) {
            Vec3 pt = eye.add(look.scale(d));
            // The wind column broadens with charge.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    pt.x, pt.y - 0.2, pt.z, 3, 0.4 + o * 0.6, 0.4 + o * 0.6, 0.4 + o * 0.6, 0.05);
        }
        // Muzzle burst in front of the wielder.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                eye.x + look.x * 1.5, eye.y + look.y * 1.5 - 0.3, eye.z + look.z * 1.5,
                1, 0, 0, 0, 0);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f + o, 1.4f - o * 0.5f);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.5f, 0.6f);
        return true;
    }

    /**
     * Crouch move: while airborne and falling, dives into a slam that detonates on
     * landing; otherwise a wide forward arc that hits everything close in front.
     */
    private static boolean groundSlam(ServerPlayer p, State s, float o) {
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.OFA_CAROLINA, 14);
        // Mid-air and falling: start the downward slam.
        if (!p.onGround() && p.getDeltaMovement().y < 0.0) {
            s.slam = 0;
            s.slamPower = o;
            p.setDeltaMovement(p.getDeltaMovement().x * 0.3, -2.4, p.getDeltaMovement().z * 0.3);
            p.hurtMarked = true;
            // Sends the new velocity straight to the wielder's own client so the move takes effect
            // at once.
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
            com.galriria.supesmod.power.PowerManager.graceFall(p, 100);
            return true;
        }
        // A wide forward arc.
        Vec3 look = p.getLookAngle();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(4.0), e -> e != p && e.isAlive())) {
            Vec3 to = e.position().subtract(p.position());
            if (to.length() > 4.5) continue;
            if (to.normalize().dot(look) < 0.3) continue; // forward ~70° cone
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 4f + 14f * o);
            e.setDeltaMovement(look.scale(0.6 + 1.2 * o).add(0, -0.5, 0));
            e.hurtMarked = true;
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
                p.getX() + look.x * 2.0, p.getY() + 1.0, p.getZ() + look.z * 2.0, 2, 0.5, 0.3, 0.5, 0);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.5f);
        return true;
    }

    /** Ticks a pending airborne slam toward impact and detonates on landing. */
    private static void tickGroundSlam(ServerPlayer p, State s) {
        if (s.slam < 0) return;
        // After 100 ticks without landing, the slam is dropped silently with no detonation. This
        // matches the 100-tick fall grace given at the start.
        if (++s.slam > 100) { s.slam = -1; return; } // safety cap
        ActionFx.send(p, ActionFx.OFA_CAROLINA, 4);
        if (!p.onGround()) return;
        // Cleared before the effects so the detonation happens exactly once.
        s.slam = -1;
        ServerLevel level = p.serverLevel();
        float o = s.slamPower;
        // The hit box reaches 3 + 3o blocks sideways (6 at full charge) but only 2 up and down.
        double r = 3.0 + 3.0 * o;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(r, 2.0, r), e -> e != p && e.isAlive())) {
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 6f + 14f * o);
            e.setDeltaMovement(0, -1.0, 0);
            e.hurtMarked = true;
            // The slam pins them: Penance, heavy slowness and weakness.
            e.setData(com.galriria.supesmod.registry.GalririaAttachments.PENANCE_TICKS.get(), 60);
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 60, 9, false, false, true));
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WEAKNESS, 60, 2, false, false, true));
        }
        // A shallow crater under the landing; its radius grows with charge.
        crater(p, p.blockPosition(), Math.round(1.0f + 2.0f * o), 1);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                p.getX(), p.getY(), p.getZ(), 1, 0, 0, 0, 0);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.8f);
    }

    /**
     * Charged leap release — launch toward the look direction with momentum scaled
     * by {@code charge}, float (grace) in the air, then hit around the landing spot.
     * {@code o} is the normal held-output charge.
     */
    public static void chargedLeap(ServerPlayer p, float charge, float o) {
        State s = of(p);
        Vec3 look = p.getLookAngle();
        Vec3 dir = look.multiply(1, 0, 1);
        // Looking straight up or down leaves no horizontal heading, so the leap defaults to +Z.
        dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : dir.normalize();
        float c = Math.max(0.1f, charge);
        // distance is 100c and the horizontal speed is distance / 10.5. At c = 1 that is 9.52 per
        // tick; at the 0.1 floor it is about 0.95.
        double distance = 100.0 * c;
        double h = distance / 10.5;
        // Lift is 0.6 + 1.6c, plus up to 1.2 more when looking upward; looking down adds nothing.
        // At c = 1, looking level, it is 2.2.
        double v = 0.6 + 1.6 * c + Math.max(0, look.y) * 1.2;
        p.setDeltaMovement(dir.x * h, v, dir.z * h);
        p.hurtMarked = true;
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
        com.galriria.supesmod.power.PowerManager.graceFall(p, 400); // no fall damage for the flight
        p.getData(com.galriria.supesmod.registry.GalririaAttachments.POWER.get()).setLeapState(1);
        s.leap = 0;
        // Landing damage and crater size use the held output o, not the leap charge.
        s.leapOut = Math.max(0.05f, o);
        ServerLevel level = p.serverLevel();
        // Launch burst at the take-off point: dust of the ground you kicked off
        // plus a wind cloud.
        level.sendParticles(
                new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK,
                        level.getBlockState(p.blockPosition().below())),
                p.getX(), p.getY(), p.getZ(), 40, 1.0, 0.1, 1.0, 0.3);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                p.getX(), p.getY() + 0.2, p.getZ(), 30, 1.0, 0.1, 1.0, 0.15);
        ActionFx.send(p, ActionFx.OFA_LEAP, 12);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f + c, 1.2f);
    }

    /** Asks clients to draw a ground decal at {@code at} with the given radius. */
    private static void decal(ServerPlayer p, Vec3 at, double radius) {
        ActionFx.send(p, ActionFx.OFA_CRATER, 100, new Vec3(at.x, Math.floor(at.y + 0.01), at.z), new Vec3(radius, 0, 0), 0);
    }

    /**
     * After launching, wait in the air for either a ground landing or a timeout.
     * On landing (or timeout) hit and shove everything close; crouching also
     * breaks a crater.
     */
    private static void tickLeap(ServerPlayer p, State s) {
        if (s.leap < 0) return;
        s.leap++;
        // Wait a few ticks so we don't immediately detonate at launch.
        if (s.leap < 4) return;
        // Detect landing: onGround true, or timeout after ~15 seconds
        if (p.onGround() || s.leap > 300) {
            s.leap = -1;
            // Crouching on landing breaks a crater that grows with output.
            if (p.isShiftKeyDown()) {
                // The crater is radius 2 + 3o and depth 1 + 3o. At full output that is 5 and 4; at
                // the 0.05 floor, 2 and 1.
                crater(p, p.blockPosition(),
                        Math.round(2.0f + 3.0f * s.leapOut), Math.round(1.0f + 3.0f * s.leapOut));
            }
            // Apply a short AoE hit and knockback at landing
            ServerLevel level = p.serverLevel();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(4.0), e -> e != p && e.isAlive())) {
                e.invulnerableTime = 0;
                e.hurt(p.damageSources().playerAttack(p), 4f + 8f * s.leapOut);
                Fantastic.shove(e, p.position(), 1.0 * 1.0, 0.4);
            }
            level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f + s.leapOut, 0.9f);
        }
    }


    /** A column of wind that clears the sky and throws everything in front upward. */
    private static boolean windBlast(ServerPlayer p, float o) {
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.OFA_DETROIT, 16);
        // Clear the sky in a burst: stop rain/thunder for a long stretch.
        if (level.isRaining() || level.isThundering()) {
            // 12000 clear-weather ticks with rain and thunder off.
            level.setWeatherParameters(12000, 0, false, false);
            say(p, "power.galriria.ofa.sky_cleared");
        }
        Vec3 look = p.getLookAngle().multiply(1, 0, 1).normalize();
        // A directional column up and out in front of the wielder.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(8.0, 4.0, 8.0), e -> e != p && e.isAlive())) {
            Vec3 to = e.position().subtract(p.position()).multiply(1, 0, 1);
            // Anything within 3 horizontal blocks is hit whatever its direction. Farther entities
            // must be roughly in front (dot ≥ 0.2).
            if (to.length() > 3.0 && to.normalize().dot(look) < 0.2) continue; // mostly behind
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 4f + 12f * o);
            // Horizontal momentum is cut to 20% and the vertical speed is set, not added, so
            // launches are consistent.
            e.setDeltaMovement(e.getDeltaMovement().x * 0.2, 1.0 + 1.6 * o, e.getDeltaMovement().z * 0.2);
            e.hurtMarked = true;
        }
        // A rising wind column.
        for (int y = 0; y < 40; y += 2) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    p.getX() + look.x * 2.0, p.getY() + y, p.getZ() + look.z * 2.0,
                    4, 1.0 + y * 0.08, 0.5, 1.0 + y * 0.08, 0.05);
        }
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f + o, 0.7f);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 2.0f, 0.5f);
        return true;
    }

    /** Starts the vortex spin, which gathers nearby mobs and items and then flings them. */
    private static boolean startSpin(ServerPlayer p, State s, float o) {
        // Refusing returns false, so execute reports that nothing fired.
        if (s.spin >= 0) return false; // already spinning; cannot reactivate
        s.spin = 0;
        s.spinOut = o;
        s.caught.clear();
        p.serverLevel().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.ELYTRA_FLYING, net.minecraft.sounds.SoundSource.PLAYERS, 1.5f, 0.7f);
        return true;
    }

    private static void tickSpin(ServerPlayer p, State s) {
        if (s.spin < 0) return;
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.OFA_SPIN, 4);
        s.spin++;
        double radius = 15.0;
        Vec3 c = p.position();
        // Draw in everything within reach and carry it along the spin.
        for (Entity e : level.getEntities(p, p.getBoundingBox().inflate(radius),
                e -> (e instanceof LivingEntity || e instanceof net.minecraft.world.entity.item.ItemEntity)
                        && e.isAlive() && e.distanceTo(p) <= radius)) {
            // Pull toward a point on the spin circle at the current angle...
            Vec3 off = e.position().subtract(c);
            double flat = Math.sqrt(off.x * off.x + off.z * off.z);
            // n counts the ticks each entity has spent in the vortex. It drives the carry height
            // and the 10-tick damage rhythm. Entries stay in caught even after an entity leaves
            // the radius.
            int n = s.caught.merge(e.getId(), 1, Integer::sum);
            // The target point sits 0.6 rad (about 34°) further round the circle than the entity,
            // so chasing it moves the entity along the orbit.
            double a = Math.atan2(off.z, off.x) + 0.6;          // orbit direction
            // The orbit radius shrinks 0.8 per tick but never below 2, so caught entities spiral
            // in without piling onto the wielder.
            double rr = Math.max(2.0, flat - 0.8);              // contract inward
            // Carry height is 0.5 + 0.08n, reaching its cap of 4 after 44 ticks.
            Vec3 want = new Vec3(c.x + Math.cos(a) * rr, c.y + Math.min(4.0, 0.5 + n * 0.08),
                    c.z + Math.sin(a) * rr);
            // Velocity is 40% of the remaining gap each tick, so entities ease toward the target
            // instead of snapping.
            e.setDeltaMovement(want.subtract(e.position()).scale(0.4));
            e.hurtMarked = true;
            // Fall distance is reset while carried, so the lift does not build up fall damage.
            // After the fling it counts again.
            e.fallDistance = 0;
            if (e instanceof LivingEntity le && n % 10 == 0) {
                le.invulnerableTime = 0;
                le.hurt(p.damageSources().playerAttack(p), 2f + 3f * s.spinOut);
            }
        }
        // Spinning vortex of wind.
        for (int k = 0; k < 6; k++) {
            double a = s.spin * 0.7 + k * Math.PI / 3;
            for (int h = 0; h < 4; h++) {
                double rr = 1.5 + h * 1.2;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                        c.x + Math.cos(a + h) * rr, c.y + h * 1.1, c.z + Math.sin(a + h) * rr,
                        1, 0.05, 0.05, 0.05, 0);
            }
        }
        if (s.spin % 10 == 0) {
            level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.ELYTRA_FLYING,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.6f);
        }
        // Auto-release after ~2.5 seconds: fling the gathered mass outward and up.
        if (s.spin >= 50) {
            // Everything ever caught is flung, including entities that have since drifted out. Ids
            // that no longer resolve (despawned or unloaded) come back null and are skipped.
            for (int id : s.caught.keySet()) {
                Entity e = level.getEntity(id);
                if (e == null) continue;
                Vec3 out = e.position().subtract(c).multiply(1, 0, 1);
                // An entity sitting on the centre has no outward direction, so it is sent along
                // +X.
                out = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
                e.setDeltaMovement(out.scale(1.2 + 2.0 * s.spinOut).add(0, 0.6 + 0.6 * s.spinOut, 0));
                e.hurtMarked = true;
            }
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, c.x, c.y + 1, c.z,
                    3, 1, 0.5, 1, 0);
            level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.2f);
            s.spin = -1;
            s.caught.clear();
        }
    }

    // ===== United States of Smash — held to charge for CHARGE_TICKS, released to
    // launch straight up, dive and detonate. ==========

    /** United States of Smash is the only held OFA ability. */
    public static boolean ownsHeld(PowerAbility a) {
        return a == PowerAbility.UNITED_STATES_SMASH;
    }

    /** Hotbar-key hold/release. {@code down=true} starts charging; {@code down=false}
     * releases it. A release short of full charge only warns and costs nothing; a
     * full one sets the slot's cooldown and fires the smash. */
    public static void held(ServerPlayer p, PowerData data, int slot, boolean down) {
        State s = of(p);
        if (down) {
            // A press is ignored while already charging or smashing, on cooldown, with OFA's first
            // toggle off, or when Embers form blocks the smash.
            if (s.smash < 0 && s.charging < 0 && data.getCooldown(slot) <= 0
                    // Only while OFA's first toggle is on and Embers form doesn't block it.
                    && data.toggleFor(Power.ONE_FOR_ALL.id(), 0)
                    && !OneForAll.embersBlocked(data, PowerAbility.UNITED_STATES_SMASH)) {
                s.charging = 0; // start charging
                p.serverLevel().playSound(null, p.blockPosition(),
                        net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.6f);
            }
            return;
        }
        // A release with no charge running, such as after a refused press, does nothing.
        if (s.charging < 0) return;
        int held = s.charging;
        s.charging = -1;
        // tickCharge caps charging at CHARGE_TICKS, so only a hold of exactly CHARGE_TICKS gets
        // past this check. The charge handed to finalSmash is therefore always 1.
        if (held < CHARGE_TICKS) {
            p.displayClientMessage(Component.translatable("power.galriria.ofa.not_charged"), true);
            return;
        }
        // The cooldown is set only for a full release; a short one costs nothing.
        data.setCooldown(slot, PowerAbility.UNITED_STATES_SMASH.cooldownTicks());
        finalSmash(p, s, Math.min(1f, held / (float) CHARGE_TICKS));
    }

    /**
     * Countdown after a smash in Embers form: smoke drifts off the wielder, then
     * OFA's first toggle switches off, embers reset and the true form is announced.
     */
    private static void tickSky(ServerPlayer p, State s) {
        if (s.skyTicks < 0) return;
        if (s.skyTicks % 4 == 0) ActionFx.send(p, ActionFx.OFA_SKY, 8);
        if (s.skyTicks % 10 == 0)
            p.serverLevel().sendParticles(
                    net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    p.getX(), p.getY() + 1.5, p.getZ(), 4, 0.3, 0.6, 0.3, 0.02);
        // The countdown ends on the tick skyTicks passes below 0. A start of 60 therefore runs 61
        // ticks.
        if (--s.skyTicks < 0) {
            PowerData data = p.getData(com.galriria.supesmod.registry.GalririaAttachments.POWER.get());
            data.setToggleFor(Power.ONE_FOR_ALL.id(), 0, false);
            data.setEmberTicks(0);
            // The changed data is written back and refreshed, the same as the non-Embers path in
            // tickFinalSmash.
            p.setData(com.galriria.supesmod.registry.GalririaAttachments.POWER.get(), data);
            com.galriria.supesmod.power.PowerManager.refresh(p);
            p.displayClientMessage(Component.translatable("power.galriria.ofa.true_form"), true);
        }
    }

    /**
     * The vortex over the crater after the smash: for a few seconds the wind spins
     * everything loose near it in an updraft, then the dust settles. Force only —
     * no damage and no blocks broken.
     */
    private static void tickDust(ServerPlayer p, State s) {
        if (s.dustTicks < 0) return;
        // The aftermath lasts 160 ticks. The spiral and its pull run for the first 120, then only
        // the settling cloud remains.
        if (++s.dustTicks > 160) { s.dustTicks = -1; return; }
        ServerLevel level = p.serverLevel();
        float fade = 1f - s.dustTicks / 160f;
        // ~6s of rotating wind spiral, widening with height.
        if (s.dustTicks < 120) {
            float life = 1f - s.dustTicks / 120f;            // spiral wind-down
            double spin = s.dustTicks * 0.45;                // rotation (rad/tick)
            // Three interleaved spiral arms: rising, with height the swirl widens.
            for (int arm = 0; arm < 3; arm++)
                for (int h = 0; h < 32; h += 2) {
                    // The spiral radius is 1.2 + 0.28h at full life and shrinks to 60% of that as
                    // life runs out. At h = 30 it goes from 9.6 down to about 5.8.
                    double rad = (1.2 + h * 0.28) * (0.6 + 0.4 * life);
                    double a = spin + arm * (Math.PI * 2 / 3) + h * 0.35;
                    double x = s.dustAt.x + Math.cos(a) * rad;
                    double z = s.dustAt.z + Math.sin(a) * rad;
                    // Velocity tangent to the spiral → the PARTICLES swirl in the air.
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            x, s.dustAt.y + h, z, 0, -Math.sin(a) * 0.35, 0.12, Math.cos(a) * 0.35, 1);
                    if (h % 6 == 0) // grey dust shears off as it rises
                        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                                x, s.dustAt.y + h, z, 0, -Math.sin(a) * 0.1, 0.05, Math.cos(a) * 0.1, 1);
                }
            // Whirlwind gust puffs along the rising column.
            if (s.dustTicks % 3 == 0)
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.GUST,
                        s.dustAt.x, s.dustAt.y + 1, s.dustAt.z, 2, 1.5, 0.5, 1.5, 0);
            // The wind itself: a tangential spin on everything loose inside the
            // reach, plus a slow pull to the crater.
            double catchR = s.dustReach * 0.7;
            for (Entity e : level.getEntities(p, new net.minecraft.world.phys.AABB(s.dustAt, s.dustAt)
                    .inflate(catchR, 6, catchR),
                    en -> en.isAlive() && (en instanceof LivingEntity || en instanceof net.minecraft.world.entity.item.ItemEntity))) {
                Vec3 rel = e.position().subtract(s.dustAt).multiply(1, 0, 1);
                double r = rel.length();
                if (r < 0.3 || r > catchR) continue;
                // A unit vector at right angles to rel in the horizontal plane. The r < 0.3 skip
                // above keeps this division away from zero.
                Vec3 tangent = new Vec3(-rel.z / r, 0, rel.x / r); // CCW
                // The pull term rel * (-0.04 / r) is always 0.04 long, whatever the distance. Only
                // the spin and lift fade with life.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.85)
                        .add(tangent.scale(0.35 * life))            // the tornado spin
                        .add(rel.scale(-0.04 / r))                  // gentle pull in
                        .add(0, 0.09 * life, 0));                   // and up
                e.hurtMarked = true;
                e.fallDistance = 0;
            }
            if (s.dustTicks % 20 == 0)
                level.playSound(null, net.minecraft.core.BlockPos.containing(s.dustAt),
                        net.minecraft.sounds.SoundEvents.ELYTRA_FLYING,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.5f * life, 0.6f);
        }
        // The settling cloud: ash, smoke and a faint breeze rolling outward
        // across the whole scar, thinning as it fades.
        int n = (int) (10 * fade) + 2;
        for (int i = 0; i < n; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc instead of bunching them at the
            // centre.
            double rr = Math.sqrt(level.random.nextDouble()) * s.dustReach;
            double x = s.dustAt.x + Math.cos(a) * rr;
            double z = s.dustAt.z + Math.sin(a) * rr;
            double y = s.dustAt.y + 0.2 + level.random.nextDouble() * 2.5;
            // Grey smoke curls lifting off the pulverised ground.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    x, y, z, 0, Math.cos(a) * 0.02, 0.01, Math.sin(a) * 0.02, 1);
            // Settling ash.
            if (i % 3 == 0)
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
                        x, y, z, 4, 1.0, 0.6, 1.0, 0);
            // Faint outward breeze puffs (CLOUD shows its delta).
            if (i % 2 == 0)
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                        x, y, z, 0, Math.cos(a) * 0.05, 0.0, Math.sin(a) * 0.05, 1);
        }
    }

    /**
     * Charge stage: while held, ticks {@code charging} toward {@link #CHARGE_TICKS}.
     * Clouds are drawn inward from a shell around the wielder onto the hand, with
     * sparks, a rising hum and, at full charge, a flash.
     */
    private static void tickCharge(ServerPlayer p, State s) {
        if (s.charging < 0) return;
        s.charging = Math.min(CHARGE_TICKS, s.charging + 1);
        float c = s.charging / (float) CHARGE_TICKS;
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.OFA_CHARGE, 6, 0);
        Vec3 look = p.getLookAngle();
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        // The hand offset scales with the player's scale, so the effect follows resized players.
        Vec3 hand = p.position().add(0, 1.1 * p.getScale(), 0)
                .add(right.scale(0.45 * p.getScale())).subtract(look.scale(0.3));
        // Converging particles — drawn FROM a shell around you INTO the hands.
        for (int i = 0; i < 3 + (int) (5 * c); i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double b = (level.random.nextDouble() - 0.5) * Math.PI;
            double r = 3.0 + level.random.nextDouble() * 2.0;
            Vec3 from = hand.add(Math.cos(a) * Math.cos(b) * r,
                    Math.sin(b) * r, Math.sin(a) * Math.cos(b) * r);
            Vec3 vel = hand.subtract(from).scale(0.12); // fly toward the hands
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    from.x, from.y, from.z, 0, vel.x, vel.y, vel.z, 1);
        }
        // Crackling energy gathering at the fists.
        if (s.charging % 4 == 0)
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    hand.x, hand.y, hand.z, 2 + (int) (6 * c), 0.15, 0.15, 0.15, 0.1);
        // A charging hum building to a whine.
        if (s.charging % 20 == 0)
            level.playSound(null, p.blockPosition(),
                    net.minecraft.sounds.SoundEvents.BEACON_AMBIENT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.6f + 0.5f * c);
        // Full charge: a steady bright glow at the fists, ready to release.
        if (s.charging == CHARGE_TICKS && p.tickCount % 10 == 0)
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                    hand.x, hand.y, hand.z, 1, 0, 0, 0, 0);
    }

    /**
     * Release (handed over by {@link #held}): launches the wielder straight up and
     * announces "Plus Ultra"; {@link #tickFinalSmash} handles the dive and impact.
     */
    private static boolean finalSmash(ServerPlayer p, State s, float charge) {
        // A smash already under way cannot be restarted.
        if (s.smash >= 0) return false;           // already mid-blast — cannot reactivate
        s.smash = 0;
        s.smashTicks = 0;
        s.smashCharge = charge;                   // held charge shapes the blast
        // Damp horizontal velocity and launch STRAIGHT UP.
        p.setDeltaMovement(p.getDeltaMovement().x * 0.2, 2.6,
                p.getDeltaMovement().z * 0.2);
        p.hurtMarked = true;
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
        // The 400-tick grace covers both the rise and the dive.
        com.galriria.supesmod.power.PowerManager.graceFall(p, 400); // long grace — slam comes later
        ActionFx.send(p, ActionFx.OFA_UNITED, 30, 0);
        p.serverLevel().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.6f);
        p.displayClientMessage(Component.translatable("power.galriria.ofa.plus_ultra"), true);
        return true;
    }

    /** Rise, then dive; on landing explode, crater, hurt, push the crowd out and leave a vortex. */
    private static void tickFinalSmash(ServerPlayer p, State s) {
        if (s.smash < 0) return;
        s.smashTicks++;
        ServerLevel level = p.serverLevel();
        // Current phase and the charge glow for nearby clients.
        ActionFx.send(p, ActionFx.OFA_UNITED, 6, s.smash);
        ActionFx.send(p, ActionFx.OFA_CHARGE, 6, 1);
        // Cloud trail, thicker on the way down.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                p.getX(), p.getY() + 1.0, p.getZ(), s.smash == 0 ? 4 : 10, 0.4, 0.8, 0.4, 0.02);
        // During the dive, a swirl of cloud thrown out and up above the head.
        if (s.smash == 1)
            for (int k = 0; k < 6; k++) {
                double a = s.smashTicks * 0.5 + k * Math.PI / 3.0;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                        p.getX() + Math.cos(a) * 1.4, p.getY() + 2.5, p.getZ() + Math.sin(a) * 1.4,
                        0, Math.cos(a) * 0.3, 0.6, Math.sin(a) * 0.3, 1);
            }
        // Phase 0 — rise until the climb stalls (or 3 s), then dive.
        if (s.smash == 0) {
            // The dive begins once upward speed drops to 0.05 or below, or after 60 ticks.
            if (p.getDeltaMovement().y <= 0.05 || s.smashTicks > 60) {
                s.smash = 1;
                p.setDeltaMovement(p.getDeltaMovement().x * 0.2, -3.5, p.getDeltaMovement().z * 0.2);
                p.hurtMarked = true;
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
            }
            return;
        }
        // Phase 1 — keep the dive falling fast until landing (or a 10 s cap).
        if (!p.onGround() && s.smashTicks < 200) {
            p.setDeltaMovement(p.getDeltaMovement().x, Math.min(p.getDeltaMovement().y, -2.5),
                    p.getDeltaMovement().z);
            p.hurtMarked = true;
            return;
        }

        // Cleared before the blast so the impact runs exactly once.
        s.smash = -1;
        Vec3 at = p.position();
        float c = s.smashCharge;
        // Held charge shapes the blast: bigger crater + reach, harder damage.
        double reach = 10.0 + 10.0 * c;

        ActionFx.send(p, ActionFx.OFA_UNITED, 14, 2);
        // The explosion only breaks terrain when impacts are allowed.
        level.explode(p, at.x, at.y, at.z, 5.0f + 3.0f * c,
                wreck(level) ? net.minecraft.world.level.Level.ExplosionInteraction.TNT
                             : net.minecraft.world.level.Level.ExplosionInteraction.NONE);
        // The crater is radius 6 + 9c and depth 3 + 6c: 15 and 9 at full charge.
        crater(p, p.blockPosition(),
                Math.round(6.0f + 9.0f * c), Math.round(3.0f + 6.0f * c));

        // Everything inside the reach: damage falling off with distance, then shoved outward.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(reach), e -> e != p && e.isAlive())) {
            double d = e.distanceTo(p);
            if (d > reach) continue;
            e.invulnerableTime = 0;
            // Damage falls off linearly with distance: (30 + 50c) * (1 - d / (reach + 2)). With c
            // = 1 and reach 20, d = 10 gives 80 * 12/22 ≈ 43.6. At the edge, d = 20 gives about
            // 7.3. The +2 keeps damage above zero even at the full reach.
            e.hurt(p.damageSources().magic(), (float) ((30.0 + 50.0 * c) * (1.0 - d / (reach + 2.0))));
            Fantastic.shove(e, at, 2.5, 1.0);
        }

        // The shockwave beyond the reach pushes everything outward and up, weaker further out.
        double wave = reach * 2.8;
        for (Entity e : level.getEntities(p, p.getBoundingBox().inflate(wave, 8.0, wave),
                e -> e.isAlive() && !(e instanceof net.minecraft.world.entity.decoration.HangingEntity))) {
            double d = e.distanceTo(p);
            if (d <= reach || d > wave) continue;
            Vec3 out = e.position().subtract(at).multiply(1, 0, 1);
            out = out.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : out.normalize();
            // k is 1 at the inner edge of the ring and falls to 0 at its outer edge.
            double k = 1.0 - (d - reach) / (wave - reach);
            // The push is added to the entity's current motion, not set in its place.
            e.setDeltaMovement(e.getDeltaMovement().add(out.scale(1.2 + 2.6 * k * (0.6 + c)))
                    .add(0, 0.35 + 0.4 * k, 0));
            e.hurtMarked = true;
        }

        // Gust ring at the edge of the reach.
        for (int k = 0; k < 96; k++) {
            double a = (k / 96.0) * Math.PI * 2;
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.GUST,
                    at.x + Math.cos(a) * reach, at.y + 0.6, at.z + Math.sin(a) * reach, 1, 0.2, 0.2, 0.2, 0);
        }
        level.playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 4.0f, 0.4f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                at.x, at.y, at.z, 6, 4, 1, 4, 0);
        // The wind fans OUTWARD as rings rolling across the whole blasted scar.
        for (int ring = 0; ring < 3; ring++) {
            for (int k = 0; k < 64; k++) {
                double a = (k / 64.0) * Math.PI * 2;
                double speed = 0.9 + ring * 0.5;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                        at.x + Math.cos(a) * 2.0, at.y + 0.3 + ring * 0.4, at.z + Math.sin(a) * 2.0,
                        0, Math.cos(a) * speed, 0.05, Math.sin(a) * speed, 1);
            }
        }
        // Rising funnel cloud over the crater.
        for (int y = 0; y < 30; y += 2) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    at.x, at.y + y, at.z, 6, 1.5, 0.5, 1.5, 0.05);
        }
        // Dust puffed up from the shattered ground.
        for (int k = 0; k < 120; k++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double rr = level.random.nextDouble() * reach;
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                    at.x + Math.cos(a) * rr, at.y + 0.3 + level.random.nextDouble() * 2.0,
                    at.z + Math.sin(a) * rr, 0, Math.cos(a) * 0.4, 0.05, Math.sin(a) * 0.4, 1);
        }

        // Hand over to the vortex and settling dust (tickDust).
        s.dustTicks = 0;
        s.dustAt = at;
        s.dustReach = reach;
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 4.0f, 0.5f);

        // The smash empties the wielder's food. In Embers form OneForAll takes over
        // and the sky countdown starts; otherwise OFA's first toggle switches off
        // with a long cooldown on slot 0.
        PowerData data = p.getData(com.galriria.supesmod.registry.GalririaAttachments.POWER.get());
        p.getFoodData().setFoodLevel(0);
        p.getFoodData().setSaturation(0);
        // With no variant set, the empty string is passed, which is then checked for Embers form.
        String variant = data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
        if (OneForAllWielder.isEmbers(variant)) {
            OneForAll.embersUnited(p, data);
            // Embers form starts the 61-tick sky countdown. tickSky later clears the toggle and
            // the embers.
            s.skyTicks = 60;
        } else {
            data.setToggleFor(Power.ONE_FOR_ALL.id(), 0, false);
            // The non-Embers path puts slot 0 on a 2400-tick cooldown.
            data.setCooldown(0, 2400);
            p.setData(com.galriria.supesmod.registry.GalririaAttachments.POWER.get(), data);
            com.galriria.supesmod.power.PowerManager.refresh(p);
            p.displayClientMessage(Component.translatable("power.galriria.ofa.true_form"), true);
        }
        // Both paths end with a sync.
        com.galriria.supesmod.power.PowerManager.sync(p);
    }

    /**
     * Crater under {@code centre}: always throws dust of the block underfoot; when
     * impacts are allowed and {@code depth > 0}, breaks a round bowl that is
     * deepest in the middle and shallower toward the rim.
     */
    private static void crater(ServerPlayer p, BlockPos centre, int radius, int depth) {
        ServerLevel level = p.serverLevel();
        net.minecraft.world.level.block.state.BlockState under = level.getBlockState(centre.below());
        // Dust of the block underfoot.
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, under),
                centre.getX() + 0.5, centre.getY(), centre.getZ() + 0.5,
                40 + radius * 15, radius * 0.5, 0.2, radius * 0.5, 0.3);
        // Dust is always shown. Blocks are broken only when depth is positive and impacts are
        // allowed.
        if (depth <= 0 || !wreck(level)) return;
        // Skips air, unbreakable and very hard blocks, and blocks with block entities.
        for (int x = -radius; x <= radius; x++)
        for (int z = -radius; z <= radius; z++) {
            // f is 1 at the centre and reaches 0 at radius + 0.5, so cells exactly radius away
            // still count. With radius 15 and depth 9, the centre goes 9 deep and x = 10 goes
            // ceil(9 * 0.355) = 4 deep. With depth 1 the whole disc is one block deep.
            double f = 1.0 - Math.sqrt(x * x + z * z) / (radius + 0.5);
            if (f <= 0) continue;  // OUTSIDE the disc — never a square
            int deep = (int) Math.ceil(depth * f);
            // Starts at y = 1, so only blocks below centre are broken and the level the wielder
            // stands in is left alone.
            for (int y = 1; y <= deep; y++) {
                BlockPos b = centre.offset(x, -y, z);
                net.minecraft.world.level.block.state.BlockState st = level.getBlockState(b);
                float hard = st.getDestroySpeed(level, b);
                // This cutoff (destroy speed 30) is lower than the beam's (50). Negative speed
                // means unbreakable.
                if (st.isAir() || hard < 0 || hard >= 30.0f || st.hasBlockEntity()) continue;
                level.destroyBlock(b, false, p);   // no drops
            }
        }
    }

    /**
     * Per-player tick. Advances the charge, the smash's aftermath, and every
     * pending move.
     */
    public static void tick(ServerPlayer p) {
        // Uses get, not of(), so ticking never creates state. Players who have never used a move
        // are skipped.
        State s = STATES.get(p.getUUID());
        if (s == null) return;
        // Order matters. tickFinalSmash runs last, so the dustTicks and skyTicks it sets on impact
        // are first advanced by tickDust and tickSky on the next tick, not this one.
        tickCharge(p, s);    // hold-to-charge
        tickDust(p, s);      // vortex and settling dust after the smash
        tickSky(p, s);       // Embers-form countdown after the smash
        tickGroundSlam(p, s);
        tickLeap(p, s);
        tickSpin(p, s);
        tickFinalSmash(p, s);
    }

    /**
     * Drops every pending move and charge for the player. Nothing else removes entries from
     * STATES.
     */
    public static void forget(ServerPlayer p) {
        STATES.remove(p.getUUID());
    }

    @SuppressWarnings("unused") static List<Integer> unused() { return new ArrayList<>(); }
}
