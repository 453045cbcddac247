package com.galriria.supesmod.power;

import java.util.Map;
import java.util.UUID;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;

/**
 * The Kree hybrid power. The rage meter is Kree's charge: it fills a little
 * every tick, faster under open sky, and pays for his abilities.
 *
 * <h2>The kit</h2>
 * PHOTON BLAST (held): bolts fired from alternating sides of the eyes; held
 * while sneaking, it winds up a beam that fires on release.
 * COSMIC VELOCITY (press): dash up to {@link #DASH_RANGE} blocks along the
 * look, hurting and shoving what is in the path.
 * COSMIC VELOCITY (sneak + press): launch straight up, throwing everything
 * nearby away.
 * PHOTON SHOCKWAVE: fling everything nearby away.
 * BINARY: at full charge, enter binary form for {@link #BINARY_TICKS} ticks —
 * abilities are free, strikes hit harder, resistance and faster flight. Pressed
 * again while binary, it throws the Vulcan missile, which ends the form.
 *
 * Above 0.30 charge a light block follows the player's eyes, brighter with
 * more charge.
 */
public final class Kree {
    private Kree() { }

    /** Length of binary form, in ticks. */
    public static final int BINARY_TICKS = 600;


    /** Distance the Vulcan missile flies, in blocks. */
    private static final double MISSILE_REACH = 50;
    // missile distance per tick, in blocks
    private static final double MISSILE_STEP = 2.5;
    // beam reach, in blocks
    private static final double BEAM_REACH = 28;

    /** A photon bolt in flight. */
    private static final class Shot {
        net.minecraft.world.phys.Vec3 pos;
        net.minecraft.world.phys.Vec3 vel;
        /**
         * Ticks of flight left.
         */
        int left;
    }

    /**
     * Per-player state. winding counts up from 1 during a sneak hold; beam and binary are ticks
     * left; missile is blocks left. The light fields describe the single light block placed, with
     * light null when there is none.
     */
    private static final class State {
        // bolt fire while the key is held
        boolean firing; int fireClock; int bolts;
        final java.util.List<Shot> shots = new java.util.ArrayList<>();
        // beam: sneak-hold winds up, release fires it
        int winding; int beam;
        int binary;
        // vulcan missile: set to MISSILE_REACH when thrown, counts down
        double missile; net.minecraft.world.phys.Vec3 missileDir = net.minecraft.world.phys.Vec3.ZERO;
        net.minecraft.server.level.ServerLevel lightLevel;
        net.minecraft.core.BlockPos light;
        int lightPower;
        boolean fast;
    }

    /**
     * Keyed by player UUID. Entries are made by of() and removed by forget, or by tick once the
     * power is gone.
     */
    private static final Map<UUID, State> STATES = new java.util.concurrent.ConcurrentHashMap<>();

    private static State of(net.minecraft.world.entity.player.Player player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }

    /** Looks up a player's state without creating one. */
    private static State peek(net.minecraft.world.entity.player.Player player) {
        return STATES.get(player.getUUID());
    }

    private static com.galriria.supesmod.power.PowerData data(net.minecraft.server.level.ServerPlayer player) {
        return player.getData(com.galriria.supesmod.registry.GalririaAttachments.POWER.get());
    }

    /** Whether the player currently has the Kree hybrid power. */
    private static boolean is(net.minecraft.server.level.ServerPlayer player) {
        return data(player).getPower().orElse(null)
                == com.galriria.supesmod.power.Power.KREE_HYBRID;
    }

    /** Kree's charge is his rage meter. */
    private static float charge(net.minecraft.server.level.ServerPlayer player) {
        return data(player).getRage();
    }

    private static void add(net.minecraft.server.level.ServerPlayer player, float by) {
        var data = data(player);
        data.setRage(data.getRage() + by);
    }

    /**
     * Reports whether the ability may go ahead. Charge is taken only when enough is there;
     * otherwise the no-charge message shows on the action bar.
     */
    private static boolean spend(net.minecraft.server.level.ServerPlayer player,
                                 State s, float cost) {
        if (s.binary > 0) return true; // binary form costs nothing
        if (charge(player) < cost) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable(
                            "power.galriria.kree.no_charge"), true);
            return false;
        }
        add(player, -cost);
        return true;
    }

    /** Strength multiplier: three times in binary form. */
    private static float might(State s) {
        return s.binary > 0 ? 3f : 1f;
    }

    // ── owned abilities ──

    /** Pressed abilities handled here. */
    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.COSMIC_VELOCITY
                || ability == PowerAbility.PHOTON_SHOCKWAVE
                || ability == PowerAbility.BINARY;
    }

    /** Held abilities handled here. */
    public static boolean ownsHeld(PowerAbility ability) {
        return ability == PowerAbility.PHOTON_BLAST;
    }

    public static boolean execute(net.minecraft.server.level.ServerPlayer player,
                                  PowerAbility ability) {
        State s = of(player);
        if (s.missile > 0) return false; // flying
        boolean crouch = player.isShiftKeyDown();
        boolean ok = switch (ability) {
            case COSMIC_VELOCITY -> crouch ? launch(player, s) : dash(player, s);
            case PHOTON_SHOCKWAVE -> shockwave(player, s);
            case BINARY -> binary(player, s); // press again: throw it
            default -> false;
        };
        // Only a successful sneaking launch gets here. It is given a fixed 100-tick cooldown and
        // the method then reports false, so a true result never comes from a launch.
        if (ok && crouch && ability == PowerAbility.COSMIC_VELOCITY) {
            PowerManager.startCooldown(player, ability, 100);
            ok = false; // the launch sets its own cooldown
        }
        return ok;
    }

    // ── blast & beam (held) ──

    /** Held key: a plain hold fires bolts; a sneaking hold winds up the beam,
     *  which fires on release if the wind-up lasted long enough. */
    public static void held(net.minecraft.server.level.ServerPlayer player,
                            PowerData data, int slot, boolean down) {
        State s = of(player);
        if (s.missile > 0) return;
        if (down) {
            // A sneaking press starts the wind-up that tickBeam counts up, and cancels bolts. A
            // plain press zeroes the clock so the first bolt fires on the next tick.
            if (player.isShiftKeyDown()) { s.winding = 1; s.firing = false; }
            else { s.firing = true; s.fireClock = 0; }
        } else {
            s.firing = false;
            if (s.winding > 0) {
                // The wind-up counts from 1 and is capped at 60. Below 8 the release does nothing
                // and spends nothing. The beam lasts 20 ticks plus the wind-up: 8 gives 28, and 60
                // or more gives 80.
                int held = Math.min(60, s.winding);
                s.winding = 0;
                // close the wind-up effect on the client
                com.galriria.supesmod.power.ActionFx.stop(player, ActionFx.K_CHARGE);
                if (held >= 8 && spend(player, s, 0.05f)) {
                    s.beam = 20 + held;
                    com.galriria.supesmod.power.Fantastic.sound(player,
                            net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 0.8f, 1.6f);
                }
            }
        }
    }

    /** Yellow dust used for photon effects. */
    private static final net.minecraft.core.particles.DustParticleOptions PHOTON =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(1.0f, 0.80f, 0.22f), 1.3f);

    /** Each tick: while firing, a bolt every five ticks from alternating sides
     *  just below the eyes, flying along the look; then move the bolts in
     *  flight and resolve hits. */
    private static void tickBlast(net.minecraft.server.level.ServerPlayer player,
                                   State s, net.minecraft.server.level.ServerLevel level) {
        // Bolts pause while the beam runs; shots already in flight still move below.
        if (s.firing && s.beam <= 0) {
            // Post-decrement: a fresh press leaves the clock at 0, so the first bolt leaves on the
            // next tick. Resetting to 4 then gives one bolt every five ticks (0, 5, 10...).
            if (s.fireClock-- <= 0 && spend(player, s, 0.012f)) {
                s.fireClock = 4;
                net.minecraft.world.phys.Vec3 look = player.getLookAngle();
                net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(
                        -look.z, 0, look.x);
                side = side.lengthSqr() < 1e-4 ? net.minecraft.world.phys.Vec3.ZERO
                        : side.normalize();
                boolean right = (s.bolts & 1) == 0;
                Shot shot = new Shot();
                shot.pos = player.getEyePosition().add(0, -0.3, 0).add(look.scale(0.7))
                        .add(side.scale(right ? -0.35 : 0.35));
                shot.vel = look.scale(3.0);
                // the shot lives until it reaches the first wall along its path
                net.minecraft.world.phys.BlockHitResult wall = level.clip(
                        new net.minecraft.world.level.ClipContext(shot.pos,
                                shot.pos.add(look.scale(48)),
                                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
                double dist = wall.getLocation().distanceTo(shot.pos);
                // Lifetime in ticks at three blocks a tick, never below one. A wall 10 blocks off
                // gives ceil(10/3) = 4 ticks; with no wall the clip ends at 48 blocks, giving 16.
                shot.left = Math.max(1, (int) Math.ceil(dist / 3.0));
                s.shots.add(shot);
                // The client effect id cycles through 50 to 53 using the low two bits of the bolt
                // count.
                com.galriria.supesmod.power.ActionFx.send(player,
                        ActionFx.K_BOLT0 + (s.bolts & 3), shot.left, shot.pos, shot.vel, 0);
                s.bolts++;
                level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.BLAZE_SHOOT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.7f);
            } else if (s.fireClock < -1) {
                s.firing = false;
            }
        }
        // move the shots three blocks a tick, sweeping for entities along the way
        java.util.Iterator<Shot> it = s.shots.iterator();
        while (it.hasNext()) {
            Shot shot = it.next();
            net.minecraft.world.phys.Vec3 next = shot.pos.add(shot.vel);
            net.minecraft.world.entity.LivingEntity struck = null;
            for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.LivingEntity.class,
                    new net.minecraft.world.phys.AABB(shot.pos, next).inflate(1.0),
                    e -> e != player && e.isAlive())) {
                // The query box is the swept segment widened by 1; this test checks the exact
                // segment against the target box widened by 0.45. contains also counts a bolt
                // whose segment begins inside that box. Only the first match is struck.
                if (e.getBoundingBox().inflate(0.45).clip(shot.pos, next).isPresent()
                        || e.getBoundingBox().inflate(0.45).contains(shot.pos)) {
                    struck = e;
                    break;
                }
            }
            if (struck != null) {
                struck.invulnerableTime = 0; // clear i-frames so every bolt lands
                struck.hurt(player.damageSources().playerAttack(player), 4f); // two hearts a bolt
                net.minecraft.world.phys.Vec3 push = shot.vel.normalize().scale(2.2);
                com.galriria.supesmod.power.Fantastic.fling(struck,
                        new net.minecraft.world.phys.Vec3(push.x, 0.4, push.z));
                // hit feedback: a burst of photon dust on the target
                level.sendParticles(PHOTON, struck.getX(),
                        struck.getY() + struck.getBbHeight() * 0.5, struck.getZ(),
                        12, 0.3, 0.3, 0.3, 0);
            }
            shot.pos = next;
            // The bolt is advanced before this check, so the end particles show at its new
            // position.
            if (struck != null || --shot.left <= 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        shot.pos.x, shot.pos.y, shot.pos.z, 4, 0.1, 0.1, 0.1, 0.05);
                it.remove();
            }
        }
    }

    /** The beam: advances the wind-up, and while the beam runs, burns every
     *  living thing on the line out to {@link #BEAM_REACH} and melts the block
     *  it ends on. */
    private static void tickBeam(net.minecraft.server.level.ServerPlayer player,
                                  State s, net.minecraft.server.level.ServerLevel level) {
        if (s.winding > 0) {
            s.winding++;
            // wind-up progress to the client every four ticks, a rising hum every ten
            if (s.winding % 4 == 1) {
                com.galriria.supesmod.power.ActionFx.send(player, ActionFx.K_CHARGE, 10,
                        new net.minecraft.world.phys.Vec3(Math.min(1, s.winding / 60.0), 0, 0));
            }
            // The pitch rises 0.015 per tick; at a winding of 41 it is 1.615.
            if (s.winding % 10 == 1)
                com.galriria.supesmod.power.Fantastic.sound(player,
                        net.minecraft.sounds.SoundEvents.BEACON_AMBIENT, 1f, 1f + s.winding * 0.015f);
        }
        if (s.beam <= 0) return;
        // The tick is counted down before paying. Outside binary each beam tick costs 0.004, and
        // one refused payment ends the beam at once. An 80-tick beam costs 0.32 on top of the 0.05
        // to fire it.
        s.beam--;
        if (!spend(player, s, 0.004f)) { s.beam = 0; return; }

        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        net.minecraft.world.phys.BlockHitResult wall = com.galriria.supesmod.power.Fantastic.sight(
                player, BEAM_REACH);
        // A miss ends the ray at full reach in open air; only a block hit can melt.
        net.minecraft.world.phys.Vec3 end = wall.getType()
                == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? wall.getLocation() : eye.add(look.scale(BEAM_REACH));
        // burn everything on the line, every fourth tick
        if (player.tickCount % 4 == 0) {
            for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.LivingEntity.class,
                    new net.minecraft.world.phys.AABB(eye, end).inflate(1.2),
                    e -> e != player && e.isAlive())) {
                if (e.getBoundingBox().inflate(0.6).clip(eye, end).isPresent()) {
                    e.invulnerableTime = 0; // clear i-frames so every pulse lands
                    e.hurt(player.damageSources().playerAttack(player), 6f);
                    e.igniteForSeconds(3);
                }
            }
        }
        // melt the block the beam ends on, unless it is unbreakable, very hard
        // or holds a block entity
        if (wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && player.tickCount % 2 == 0) {
            net.minecraft.core.BlockPos bp = wall.getBlockPos();
            net.minecraft.world.level.block.state.BlockState bs = level.getBlockState(bp);
            float h = bs.getDestroySpeed(level, bp);
            // A destroy speed of -1 marks unbreakable blocks, and the bound of 50 also spares
            // obsidian-hard ones. Melting runs every second tick, burning every fourth.
            if (h >= 0 && h < 50 && !bs.hasBlockEntity()) {
                level.setBlock(bp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                        bp.getX() + .5, bp.getY() + .5, bp.getZ() + .5, 4, 0.3, 0.3, 0.3, 0);
            }
        }
        // the ray glows at its END
        level.sendParticles(PHOTON, end.x, end.y, end.z, 4, .15, .15, .15, 0);
    }

    /** Whether the player's beam is currently firing. */
    public static boolean beaming(net.minecraft.server.level.ServerPlayer player) {
        State s = peek(player);
        return s != null && s.beam > 0;
    }

    // ── cosmic velocity ──

    /** The boom-dash: teleport along the look to the last spot before
     *  something would block us, damaging and shoving whatever is in the path. */
    private static float DASH_COST = 0.1f; // ten dashes on a full charge

    private static boolean dash(net.minecraft.server.level.ServerPlayer player, State s) {
        if (!spend(player, s, DASH_COST)) return false;
        net.minecraft.server.level.ServerLevel level =
                (net.minecraft.server.level.ServerLevel) player.level();
        net.minecraft.world.phys.Vec3 from = player.position();
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        // walk forward to the first block that would embed us
        net.minecraft.world.phys.Vec3 to = from;
        // Samples every half block from 1 to DASH_RANGE and stops at the first colliding pose, so
        // the dash never crosses a wall, however thin. If the first sample is already blocked, the
        // charge is still spent and the player is teleported onto the same spot.
        for (double d = 1.0; d <= DASH_RANGE; d += 0.5) {
            net.minecraft.world.phys.Vec3 at = from.add(look.scale(d));
            if (!level.noCollision(player, player.getBoundingBox().move(at.subtract(from)))) break;
            to = at;
        }
        // the path: damage + shove everything along it
        java.util.Set<Integer> hit = new java.util.HashSet<>();
        // The path is tested at mid-body height, from the start of the dash to its end.
        net.minecraft.world.phys.Vec3 mid = new net.minecraft.world.phys.Vec3(0,
                player.getBbHeight() * 0.5, 0);
        for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(from, to).inflate(1.5, 2.0, 1.5),
                e -> e != player && e.isAlive())) {
            // hit.add rejects a repeated entity id, so each target takes the 16 damage and the
            // shove only once.
            if (e.getBoundingBox().inflate(0.9).clip(from.add(mid), to.add(mid)).isPresent()
                    && hit.add(e.getId())) {
                e.hurt(player.damageSources().playerAttack(player), 16f);
                com.galriria.supesmod.power.Fantastic.shove(e, from, 1.4, 0.5);
            }
        }
        player.teleportTo(to.x, to.y, to.z);
        player.fallDistance = 0;
        com.galriria.supesmod.power.Fantastic.fling(player,
                look.scale(0.6));
        com.galriria.supesmod.power.ActionFx.send(player,
                ActionFx.K_DASH, 10, from.add(mid), to.add(mid), 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                to.x, to.y + 1, to.z, 30, 0.3, 0.6, 0.3, 0.15);
        com.galriria.supesmod.power.Fantastic.sound(player,
                net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.4f, 1.4f);
        return true;
    }

    /**
     * Read by dash above: 1 to 20 blocks in half-block steps is 39 positions checked.
     */
    private static final double DASH_RANGE = 20;

    /** The launch: everything within eight blocks is shoved and hurt, and Kree
     *  rockets straight up with a long fall grace. */
    private static boolean launch(net.minecraft.server.level.ServerPlayer player, State s) {
        if (!spend(player, s, 0.15f)) return false;
        net.minecraft.server.level.ServerLevel level =
                (net.minecraft.server.level.ServerLevel) player.level();
        net.minecraft.world.phys.Vec3 from = player.position();
        // everything around is thrown away
        for (net.minecraft.world.entity.Entity e : level.getEntities(player,
                player.getBoundingBox().inflate(8),
                e -> e.isAlive() && (e instanceof net.minecraft.world.entity.LivingEntity
                        || e instanceof net.minecraft.world.entity.item.ItemEntity))) {
            com.galriria.supesmod.power.Fantastic.shove(e, from, 2.0, 0.7);
            if (e instanceof net.minecraft.world.entity.LivingEntity living)
                living.hurt(player.damageSources().playerAttack(player), 4f);
        }
        com.galriria.supesmod.power.Fantastic.fling(player,
                new net.minecraft.world.phys.Vec3(0, 5.0, 0));
        com.galriria.supesmod.power.PowerManager.graceFall(player, 300); // a long soft landing

        com.galriria.supesmod.power.ActionFx.send(player, ActionFx.K_BOOM, 14, from);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                from.x, from.y + 0.5, from.z, 1, 0, 0, 0, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                from.x, from.y + 0.2, from.z, 80, 2.5, 0.1, 2.5, 0.1);
        com.galriria.supesmod.power.Fantastic.sound(player,
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 1.3f);
        com.galriria.supesmod.power.Fantastic.sound(player,
                net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LAUNCH, 2.0f, 0.6f);
        return true;
    }

    // ── photon shockwave ──

    /** Fling everything within nine blocks away from you. */
    private static boolean shockwave(net.minecraft.server.level.ServerPlayer player, State s) {
        if (!spend(player, s, 0.25f)) return false;
        net.minecraft.server.level.ServerLevel level =
                (net.minecraft.server.level.ServerLevel) player.level();
        net.minecraft.world.phys.Vec3 from = player.position();
        // living things and dropped items alike
        for (net.minecraft.world.entity.Entity e : level.getEntities(player,
                player.getBoundingBox().inflate(9),
                e -> e.isAlive() && !e.isSpectator()
                        && (e instanceof net.minecraft.world.entity.LivingEntity
                                || e instanceof net.minecraft.world.entity.item.ItemEntity))) {
            net.minecraft.world.phys.Vec3 away = e.position().subtract(from);
            net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(
                    away.x, 0, away.z);
            // An entity straight above or below has no horizontal direction, so it is thrown along
            // +x. The shockwave deals no damage.
            flat = flat.lengthSqr() < 1e-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0)
                    : flat.normalize();
            com.galriria.supesmod.power.Fantastic.fling(e,
                    new net.minecraft.world.phys.Vec3(flat.x * 2.1, 0.65, flat.z * 2.1));
        }
        com.galriria.supesmod.power.ActionFx.send(player, ActionFx.K_WAVE, 12);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                from.x, from.y + 1, from.z, 1, 0, 0, 0, 0);
        level.sendParticles(PHOTON,
                from.x, from.y + 1, from.z, 120, 3.0, 1.0, 3.0, 0);
        com.galriria.supesmod.power.Fantastic.sound(player,
                net.minecraft.sounds.SoundEvents.WIND_CHARGE_BURST.value(), 1.6f, 0.9f);
        return true;
    }

    // ── binary form ──

    /** Pull binary form at full charge; press again to throw the missile. */
    private static boolean binary(net.minecraft.server.level.ServerPlayer player, State s) {
        // The reach and direction are fixed at the throw, so turning afterwards does not steer the
        // missile. Both branches report false, so BINARY never returns success.
        if (s.binary > 0) {
            // the throw costs nothing and stops the other attacks
            net.minecraft.world.phys.Vec3 look = player.getLookAngle();
            s.missile = MISSILE_REACH;
            s.missileDir = look;
            s.firing = false; s.beam = 0; s.winding = 0;
            com.galriria.supesmod.power.Fantastic.sound(player,
                    net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 2.0f, 0.6f);
            com.galriria.supesmod.power.Fantastic.sound(player,
                    net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 1.4f, 1.2f);
            return false;
        }
        // Any charge of 0.999 or more counts as full.
        if (charge(player) < 0.999f) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "power.galriria.kree.not_full"), true);
            return false;
        }
        s.binary = BINARY_TICKS;
        net.minecraft.server.level.ServerLevel level =
                (net.minecraft.server.level.ServerLevel) player.level();
        com.galriria.supesmod.power.ActionFx.send(player, ActionFx.K_BINARY, 30);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                player.getX(), player.getY() + 1, player.getZ(), 2, 0.2, 0.2, 0.2, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                player.getX(), player.getY() + 1, player.getZ(), 120, 0.3, 0.6, 0.3, 0.4);
        com.galriria.supesmod.power.Fantastic.sound(player,
                net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 2f, 1.6f);
        com.galriria.supesmod.power.Fantastic.sound(player,
                net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, 1.6f, 0.5f);
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "power.galriria.kree.binary"), true);
        return false;
    }

    /** Ends binary form: stops the missile, empties the charge, and starts the
     *  cooldown and a fall grace. */
    private static void endBinary(net.minecraft.server.level.ServerPlayer player, State s) {
        s.binary = 0;
        s.missile = 0;
        data(player).setRage(0f); // the cape goes dark with the form
        com.galriria.supesmod.power.ActionFx.stop(player, ActionFx.K_MISSILE);
        com.galriria.supesmod.power.PowerManager.startCooldown(player, PowerAbility.BINARY, 1200);
        com.galriria.supesmod.power.PowerManager.graceFall(player, 200);
        com.galriria.supesmod.power.Fantastic.sound(player,
                net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, 1.6f, 1.4f);
    }

    /** What counts as big: players, bosses, and anything tanky enough to be a
     *  threat. */
    private static boolean boss(net.minecraft.world.entity.LivingEntity e) {
        // Max health of 150 or more counts as big, so a high-health mob without the boss tag takes
        // 80 rather than the killing 100000.
        return e instanceof net.minecraft.world.entity.player.Player
                || e.getType().is(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES)
                || e.getMaxHealth() >= 150f;
    }

    /** Fly the missile: erase the path, strike what stands in it, and stop at
     *  the end of the reach or against a solid unbreakable block. */
    private static void tickMissile(net.minecraft.server.level.ServerPlayer player,
                                     State s, net.minecraft.server.level.ServerLevel level) {
        net.minecraft.world.phys.Vec3 dir = s.missileDir;
        boolean stopped = false;
        // Five half-block passes per tick for MISSILE_STEP 2.5. Each pass starts from where the
        // player actually is. MISSILE_REACH 50 therefore lasts 100 passes, or 20 ticks, if nothing
        // stops it.
        for (double done = 0; done < MISSILE_STEP && !stopped; done += 0.5) {
            net.minecraft.world.phys.Vec3 at = player.position().add(dir.scale(0.5));
            net.minecraft.world.phys.AABB box = player.getBoundingBox().move(dir.scale(0.5))
                    .inflate(0.6);
            // erase the path
            for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
                    net.minecraft.core.BlockPos.containing(box.minX, box.minY, box.minZ),
                    net.minecraft.core.BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                net.minecraft.world.level.block.state.BlockState bs = level.getBlockState(p);
                if (bs.isAir()) continue;
                // unbreakable blocks survive; solid ones stop the missile
                if (bs.getDestroySpeed(level, p) < 0) {
                    if (!bs.getCollisionShape(level, p).isEmpty()) stopped = true;
                    continue;
                }
                level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
            // A stop skips this pass's damage and teleport, so the player stays short of the
            // blocking block.
            if (stopped) break;
            // bosses take 80 damage, anything lesser dies outright
            for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.LivingEntity.class,
                    box.inflate(0.8), e -> e != player && e.isAlive())) {
                // Cleared i-frames let every pass land, so a target still inside the box on the
                // next pass is hit again.
                e.invulnerableTime = 0;
                e.hurt(player.damageSources().playerAttack(player),
                        boss(e) ? 80f : 100000f);
            }
            player.teleportTo(at.x, at.y, at.z);
            s.missile -= 0.5;
            if (s.missile <= 0) { stopped = true; break; }
        }
        player.fallDistance = 0;
        // While flying, a full tick's travel (dir × 2.5) is passed to fling; once stopped, zero is
        // passed.
        com.galriria.supesmod.power.Fantastic.fling(player,
                stopped ? net.minecraft.world.phys.Vec3.ZERO
                        : dir.scale(MISSILE_STEP)); // sustained thrust
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                player.getX(), player.getY() + 1, player.getZ(), 20, 0.4, 0.4, 0.4, 0.1);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                player.getX(), player.getY() + 1, player.getZ(), 20, 0.4, 0.4, 0.4, 0.05);
        if (player.tickCount % 2 == 0)
            com.galriria.supesmod.power.ActionFx.send(player, ActionFx.K_MISSILE, 6, dir,
                    net.minecraft.world.phys.Vec3.ZERO, 0);
        if (stopped) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                    player.getX(), player.getY() + 1, player.getZ(), 2, 0.5, 0.5, 0.5, 0);
            com.galriria.supesmod.power.Fantastic.sound(player,
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.8f);
            endBinary(player, s);
        }
    }

    /** Per-tick update: charge, binary form, missile, attacks, fly speed, the
     *  cape light and the rage sync. */
    public static void tick(net.minecraft.server.level.ServerPlayer player,
                            com.galriria.supesmod.power.PowerData data) {
        boolean her = data.getPower().orElse(null)
                == com.galriria.supesmod.power.Power.KREE_HYBRID;
        // peek rather than of, so players without the power never get an entry.
        State s = peek(player);
        if (s == null) {
            if (!her) return;  // nothing held, nothing to clean
            s = of(player);
        }
        net.minecraft.server.level.ServerLevel level =
                (net.minecraft.server.level.ServerLevel) player.level();

        // The power is gone but state is still held. The light comes down, fly speed returns to
        // 0.05 only if this class raised it, and the entry is dropped.
        if (!her) {
            // the power is gone: clean up what we left behind
            dropLight(s);
            if (s.fast) {
                player.getAbilities().setFlyingSpeed(0.05f);
                player.onUpdateAbilities();
            }
            STATES.remove(player.getUUID());
            return;
        }

        // While the missile flies, the binary countdown and the pinned charge both pause and the
        // charge does not build. The missile's own stop is what ends the form.
        if (s.missile > 0) {
            tickMissile(player, s, level);
        } else if (s.binary > 0) {
            // 600 ticks of form. Running out calls endBinary just as the missile does, emptying
            // the charge and starting the 1200-tick cooldown.
            if (--s.binary <= 0) endBinary(player, s);
            else {
                // binary charge is pinned to full every tick
                data.setRage(1f);
                // Amplifier 3 is Resistance IV. It is re-applied every tick for 40 ticks, so it
                // can linger up to two seconds after the form ends.
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 40, 3, false, false, false));
            }
        } else {
            // charge builds every tick, faster under open sky
            boolean open = level.canSeeSky(player.blockPosition().above());
            // Under open sky an empty meter fills in about 556 ticks (1 / 0.0018); elsewhere it
            // takes 1000. The sky test is made one block above the feet.
            data.setRage(data.getRage() + (open ? 0.0018f : 0.00100f));
        }
        tickBlast(player, s, level);
        tickBeam(player, s, level);

        // binary flies faster
        boolean fast = s.binary > 0;
        // s.fast records what was last applied. Creative and spectator speeds are left alone, and
        // a change made during those modes is applied once the player leaves them.
        if (fast != s.fast && !player.isCreative() && !player.isSpectator()) {
            s.fast = fast;
            player.getAbilities().setFlyingSpeed(fast ? 0.15f : 0.05f);
            player.onUpdateAbilities();
        }

        // ── the cape glow: a light block at the eyes, from level 1 just above
        // 0.30 charge up to 15 at full
        float charge = data.getRage();
        // Linear from 1 just above 0.30 to 15 at full. For example, 0.72 gives 15 × 0.42 / 0.70 =
        // 9. The max keeps a charge like 0.31, which rounds to 0, at level 1.
        int power = charge <= 0.30f ? 0 : Math.max(1, Math.round(15 * (charge - 0.30f) / 0.70f));
        net.minecraft.core.BlockPos head = net.minecraft.core.BlockPos.containing(player.getEyePosition());
        // The light is rebuilt whenever the eye block, the world or the brightness changes, with
        // the old block removed first. A new one goes only into air, so with the head inside water
        // or a block none is placed, and it is retried next tick.
        if (s.light != null && (power == 0 || s.lightLevel != level
                || !s.light.equals(head) || s.lightPower != power)) dropLight(s);
        if (power > 0 && s.light == null && level.getBlockState(head).isAir()) {
            level.setBlock(head, net.minecraft.world.level.block.Blocks.LIGHT.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.LightBlock.LEVEL, power), 3);
            s.light = head;
            // The world is kept with the position so dropLight clears the block where it was set,
            // even after a dimension change.
            s.lightLevel = level;
            s.lightPower = power;
        }

        // every five ticks: the charge effect to the client, plus the toggle pulse
        if (player.tickCount % 5 == 0) {
            if (charge > 0.30f || s.binary > 0)
                com.galriria.supesmod.power.ActionFx.send(player, ActionFx.K_AURA, 10,
                        new net.minecraft.world.phys.Vec3(charge, 0, 0), net.minecraft.world.phys.Vec3.ZERO,
                        s.binary > 0 ? 1 : 0);
            if (data.toggleFor(com.galriria.supesmod.power.Power.KREE_HYBRID.id(), 3))
                com.galriria.supesmod.power.ActionFx.send(player, ActionFx.K_FISTS, 10);
        }

        // Twenty-one steps of 0.05 charge. The extra 100 in binary makes entering or leaving the
        // form resync even at the same rounded charge. For example, 0.50 and 0.52 both give 10 and
        // send nothing; 0.53 gives 11 and sends.
        int bucket = Math.round(charge * 20) + (s.binary > 0 ? 100 : 0);
        if (bucket != data.getRageBucket()) {
            data.setRageBucket(bucket);
            com.galriria.supesmod.network.GalririaNetwork.broadcastRage(player,
                    new com.galriria.supesmod.network.SyncRageS2C(player.getId(), charge));
        }
    }

    /** Take back the block we own — only if it is still ours (a block break, a
     *  death, a dismissal can beat us to it). */
    private static void dropLight(State s) {
        if (s.light != null) {
            if (s.lightLevel.getBlockState(s.light).is(net.minecraft.world.level.block.Blocks.LIGHT))
                s.lightLevel.setBlock(s.light, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            s.light = null;
        }
    }

    /** Drops a player's state, removing the light and restoring fly speed. */
    public static void forget(net.minecraft.server.level.ServerPlayer player) {
        // The entry is removed first. Fly speed goes back to 0.05 only if binary had raised it.
        State s = STATES.remove(player.getUUID());
        if (s != null) {
            dropLight(s);
            if (s.fast) player.getAbilities().setFlyingSpeed(0.05f);
        }
    }

    public static final int FISTS_SLOT = 3;

    // ── incoming damage ────────────────────────────

    public static void incoming(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        net.minecraft.world.damagesource.DamageSource source = event.getSource();
        // attacker side: in binary form (and not flying the missile) his
        // strikes on others hit three times harder
        if (source.getEntity() instanceof net.minecraft.server.level.ServerPlayer attacker
                && attacker != event.getEntity()) {
            State as = peek(attacker);
            if (as != null && as.binary > 0 && as.missile <= 0)
                event.setAmount(event.getAmount() * might(as));
        }
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player))
            return;
        if (!PowerManager.hasPower(player,
                com.galriria.supesmod.power.Power.KREE_HYBRID)) return;
        State s = peek(player);
        // immune while flying the missile, except to damage that bypasses invulnerability
        if (s != null && s.missile > 0
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
            return;
        }
        if (source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypes.FLY_INTO_WALL)) {
            event.setCanceled(true); // immune to fire, falling and flying into walls
            return;
        }
        // explosions, lightning and magic charge him and do half damage
        if (is(player) && (source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.IS_LIGHTNING)
                || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC))) {
            // Charge is taken from the amount before halving: 10 damage gives 0.15, and anything
            // above about 16.7 is capped at 0.25. Swapping these two lines would halve the charge
            // gained as well.
            add(player, Math.min(0.25f, event.getAmount() * 0.015f)); // the hit charges you
            event.setAmount(event.getAmount() * 0.5f);
        }
    }

}
