package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaMobEffects;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * BLACKWHIP: ropes of dark cord that lash, yank, bind and carry.
 *
 * Abilities (see {@link #use}):
 *  - TENDRIL STRIKE — lash every creature in a forward arc (damage + bleed
 *    + knockback). Shift: CONSTRICT — wither and a hard slow on the
 *    creature looked at, pinned in place.
 *  - DARK TRAVERSAL — zip toward the block looked at.
 *  - ENTITY MANIPULATION — pull the creature looked at toward the player.
 *    Shift: BIND — tether the creature looked at on a cord. Tethered
 *    creatures are reeled back in past MAX_LEASH and eased out when closer
 *    than MIN_LEASH; up to MAX_TETHERS at once (a new one cuts the oldest).
 *    Binding with nothing in sight while tethers are out releases them all.
 *  - CROWD CONTROL — slam the nearest few down and pin them; shift: SPIN —
 *    a short ward that flings and damages anything close and turns
 *    projectiles back outward.
 *
 * {@link #swing}: grab the block looked at and fling toward it. The
 * "vestige" variant reaches much farther and throws harder.
 *
 * State: tethers, spins and constricted creatures are held here; zip
 * targets live in PowerData; fall grace in PowerManager.
 */
public final class Blackwhip {

    public static final int COLOR = 0xFF2E5C33;
    public static final int CORD = 0xFF0B180D;
    public static final int EDGE = 0xFF4CA357;
    private static final double LASH_RANGE = 26.0;     // pull / bind reach
    private static final double SWING_RANGE = 40.0;    // wall-grab reach
    private static final double VESTIGE_SWING_RANGE = 256.0; // wall-grab reach of the vestige variant
    public static final int MAX_TETHERS = 5;         // cords at once — a sixth cuts the oldest
    public static final double MIN_LEASH = 3.0;      // closer than this the cord eases the quarry back out
    private static final double MAX_LEASH = 10.0;    // past this the whip reels it back in

    private static final double PROGRESS = 0.03; // a tug that isn't CLOSING the gap this much per tick is snagged/resisting

    private static final int STUCK_TICKS = 6;        // after this long snagged, the cord lifts the quarry clear
    /** A bound tail: the quarry's entity id and the distance of the last
     *  check (the closing test runs on distance). */
    private static final class Tether {
        final int id;
        /**
         * Starts at MAX_VALUE so the first haul always counts as closing and never begins snagged.
         */
        double lastDistance = Double.MAX_VALUE;
        int snagged; // consecutive ticks without real progress

        Tether(int id) { this.id = id; }
    }

    /** player → the tethers currently held. */
    private static final java.util.Map<java.util.UUID, java.util.List<Tether>> TETHERS = new java.util.HashMap<>();
    /** Players whose held-id set changed — full broadcast next sweep. */
    private static final java.util.Set<java.util.UUID> DIRTY = new java.util.HashSet<>();
    private static final double STRIKE_RANGE = 7.0;
    private static final double CONSTRICT_RANGE = 20.0;
    private static final double PIN_RANGE = 10.0;
    private static final double SPIN_RANGE = 4.5;
    private static final int SPIN_TICKS = 40;

    private Blackwhip() {}

    /** Pull the creature looked at toward the player, with a small lift.
     *  The haul speed grows with distance, capped at 3.6. */
    public static boolean pull(ServerPlayer player) {
        LivingEntity target = lashed(player, LASH_RANGE);
        if (target == null) {
            player.displayClientMessage(Component.translatable("power.galriria.blackwhip.nothing"), true);
            return false;
        }
        Vec3 toward = player.position().subtract(target.position());
        double distance = toward.length();
        if (distance < 0.1) return false; // already on you — nothing to haul
        // Haul speed grows with distance: at 5 blocks it is 1.0 + 5 × 0.26 = 2.3, and it reaches
        // the 3.6 cap at 10 blocks.
        Vec3 haul = toward.normalize().scale(Math.min(3.6, 1.0 + distance * 0.26));
        target.setDeltaMovement(haul.x, haul.y + 0.18, haul.z);
        // Flagging the entity makes the server push the new velocity to clients.
        target.hurtMarked = true;
        flashAt(player, target, 10);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.LEASH_KNOT_PLACE, SoundSource.PLAYERS, 1.0f, 0.6f);
        return true;
    }

    /** Shift variant of ENTITY MANIPULATION: tether the creature looked at
     *  (up to MAX_TETHERS); with nothing in sight, release all tethers. */
    public static boolean bind(ServerPlayer player) {
        LivingEntity target = lashed(player, LASH_RANGE);
        if (target == null) {
            // binding nothing with whips out = release them all
            if (!tethersOf(player).isEmpty()) return releaseAll(player);
            player.displayClientMessage(Component.translatable("power.galriria.blackwhip.nothing"), true);
            return false;
        }
        java.util.List<Tether> held = TETHERS.computeIfAbsent(player.getUUID(), id -> new java.util.ArrayList<>());
        // The same creature can be bound only once per player; the list is created before this
        // check, so a repeat bind can leave an empty entry behind.
        if (held.stream().anyMatch(tail -> tail.id == target.getId())) {
            player.displayClientMessage(Component.translatable("power.galriria.blackwhip.already"), true);
            return false;
        }
        held.add(new Tether(target.getId()));
        // a cord beyond the limit means the oldest leash snaps
        while (held.size() > MAX_TETHERS) {
            Tether freed = held.remove(0);
            if (player.serverLevel().getEntity(freed.id) instanceof LivingEntity old) {
                cut(player.serverLevel(), player, old);
            }
        }
        DIRTY.add(player.getUUID());
        ServerLevel level = player.serverLevel();
        level.playSound(null, target.blockPosition(), SoundEvents.LEASH_KNOT_PLACE,
                SoundSource.PLAYERS, 1.2f, 0.4f);
        player.displayClientMessage(Component.translatable(
                "power.galriria.blackwhip.bound", held.size(), MAX_TETHERS), true);
        return true;
    }

    /** LEAP: hook the block looked at and fling yourself toward it, with
     *  fall damage forgiven for a while. The vestige variant reaches farther
     *  and throws harder. */
    public static boolean swing(ServerPlayer player, PowerData data) {
        // A missing variant reads as "", so only an exact "vestige" selects the long reach.
        boolean vestige = "vestige".equals(data.getVariantFor(Power.BLACKWHIP.id()).orElse(""));
        double range = vestige ? VESTIGE_SWING_RANGE : SWING_RANGE;
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        BlockHitResult anchor = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (anchor.getType() != HitResult.Type.BLOCK) {
            player.displayClientMessage(Component.translatable("power.galriria.blackwhip.no_anchor"), true);
            return false;
        }
        // the haul is CAPPED so the whip throws rather than boosts
        Vec3 to = anchor.getLocation();
        Vec3 haul = to.subtract(player.position());
        double distance = haul.length();
        double cap = vestige ? 5.4 : 2.6;
        // Launch speed grows with distance, capped: at 10 blocks it is 0.9 + 10 × 0.09 = 1.8; the
        // normal cap of 2.6 is reached at about 18.9 blocks, the vestige cap of 5.4 at 50.
        Vec3 launch = haul.normalize().scale(Math.min(cap, 0.9 + distance * 0.09));
        player.setDeltaMovement(launch.x, launch.y + 0.42, launch.z);
        player.hasImpulse = true;
        player.fallDistance = 0;
        // The motion packet goes straight to this player because their own client drives their
        // movement.
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        // Fall damage is waived for 200 ticks after a vestige swing, 60 after a normal one.
        PowerManager.graceFall(player, vestige ? 200 : 60);
        // the flash lands where the cord hooked
        flashTo(player, to, vestige ? 30 : 12);
        level.playSound(null, player.blockPosition(), SoundEvents.LEASH_KNOT_PLACE,
                SoundSource.PLAYERS, 0.9f, 1.2f);
        return true;
    }

    /** Per tick: run the spin and constrict effects, draw the active zip,
     *  reel tethered creatures in past MAX_LEASH, ease close ones out,
     *  drop dead or departed ones, and broadcast the tether list. */
    public static void tick(ServerPlayer player, PowerData data) {
        tickSpin(player);
        tickConstricted(player);
        // DARK TRAVERSAL: keep the cord drawn to the zip target while zipping
        Vec3 zip = data.getZipTarget();
        // Drawn only every third tick while a zip target is set.
        if (zip != null && player.tickCount % 3 == 0) {
            ActionFx.send(player, ActionFx.BW_ZIP, 6);
            flashTo(player, zip, 5);
        }
        java.util.List<Tether> held = TETHERS.get(player.getUUID());
        if (held == null || held.isEmpty()) return;

        ServerLevel level = player.serverLevel();
        Vec3 anchor = player.position().add(0, 0.9, 0); // the hilt
        // each tail pulls toward MAX_LEASH; released if the quarry left
        // the level or died
        for (int i = held.size() - 1; i >= 0; i--) {
            Tether tail = held.get(i);
            Entity entity = level.getEntity(tail.id);
            if (!(entity instanceof LivingEntity target) || !target.isAlive()
                    || target.level() != level) {
                held.remove(i);
                DIRTY.add(player.getUUID());
                continue;
            }
            Vec3 middle = target.position().add(0, target.getBbHeight() * 0.5, 0);
            Vec3 gap = middle.subtract(anchor);
            double distance = gap.length();
            // Falls back to the look direction when the quarry sits on the hilt, so the division
            // never runs on a near-zero length.
            Vec3 dir = distance < 0.0001 ? player.getLookAngle() : gap.scale(1.0 / distance);
            if (distance > MAX_LEASH) {
                haulIn(player, target, tail, anchor, dir, distance);
            } else {
                // Any tick inside the leash clears the snag count, so only unbroken runs of failed
                // hauling trigger the lift.
                tail.snagged = 0; // within the leash — no hauling needed
                // too close: ease it back out, never into your face
                if (distance < MIN_LEASH) {
                    // Push grows as the quarry closes in: at 1 block away it is (3 − 1) × 0.24 =
                    // 0.48, added to its current motion rather than replacing it.
                    double push = (MIN_LEASH - distance) * 0.24; // soft — it steers, it doesn't shove
                    target.setDeltaMovement(target.getDeltaMovement().add(dir.scale(push)));
                    target.hurtMarked = true;
                }
            }
            tail.lastDistance = distance;
            // a bound creature takes no fall damage while on the cord
            target.resetFallDistance();
            // tethered creatures are kept slowed
            if (player.tickCount % 20 == 0) {
                // A 40-tick slow renewed every 20 ticks overlaps itself, so it never lapses while
                // the cord holds.
                target.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false, true));
            }
        }
        // Removing the empty entry and marking dirty here makes the broadcast below send the empty
        // list on this same tick.
        if (held.isEmpty()) {
            TETHERS.remove(player.getUUID());
            DIRTY.add(player.getUUID());
        }
        // remove() doubles as the dirty check and clears the flag; every 40 ticks the list is
        // resent anyway.
        if (DIRTY.remove(player.getUUID()) || player.tickCount % 40 == 0) {
            // on change, plus a periodic refresh
            GalririaNetwork.broadcastWhips(player, tethersOf(player));
        }
    }

    /** Draw one tail in: a reel velocity that grows with the overshoot past
     *  MAX_LEASH (capped), a lift when snagged, and a move to the leash end
     *  when that spot is reachable through open air. */
    private static void haulIn(ServerPlayer player, LivingEntity target, Tether tail,
                               Vec3 anchor, Vec3 dir, double distance) {
        // progress is measured on DISTANCE: not closing by PROGRESS counts as snagged
        boolean closing = distance < tail.lastDistance - PROGRESS;
        // Any tick that fails to close by PROGRESS counts toward the snag, so a quarry held at a
        // steady distance or drifting away also gets lifted after STUCK_TICKS.
        tail.snagged = closing ? 0 : tail.snagged + 1;
        Vec3 motion = target.getDeltaMovement();
        // Reel speed grows with the overshoot past MAX_LEASH: at 12 blocks it is 0.18 + 2 × 0.16 =
        // 0.50; it hits the 0.85 cap at about 14.2 blocks.
        double reel = Math.min(0.85, 0.18 + (distance - MAX_LEASH) * 0.16);
        motion = motion.subtract(dir.scale(reel));
        // stuck against terrain: the cord LIFTS its quarry clear of the snag
        if (tail.snagged > STUCK_TICKS) {
            motion = new Vec3(motion.x, Math.max(motion.y, 0.42), motion.z);
        }
        target.setDeltaMovement(motion);
        target.hurtMarked = true;

        // move the quarry toward the leash end at MAX_LEASH along the cord;
        // refused (null) when there's no clear spot, leaving only the
        // velocity above to steer it
        Vec3 wanted = anchor.add(dir.scale(MAX_LEASH)).subtract(0, target.getBbHeight() * 0.5, 0);
        Vec3 safe = throughOpenAir(target, wanted);
        if (safe != null) {
            // A player's position is driven from their own client, so a bare setPos would not
            // stick; the connection teleport moves them on both sides.
            if (target instanceof ServerPlayer bound) {
                bound.connection.teleport(safe.x, safe.y, safe.z,
                        bound.getYRot(), bound.getXRot());
            } else {
                target.setPos(safe.x, safe.y, safe.z);
            }
        }
        target.resetFallDistance();
    }

    /** The farthest spot toward {@code wanted} reachable in open air: if a
     *  block is in the way, stop just short of it. Returns null when the wall
     *  is right at the quarry or the destination box would collide. */
    private static Vec3 throughOpenAir(LivingEntity target, Vec3 wanted) {
        Vec3 from = target.position();
        Vec3 to = wanted;
        BlockHitResult wall = target.level().clip(new ClipContext(
                from.add(0, target.getBbHeight() * 0.5, 0),
                to.add(0, target.getBbHeight() * 0.5, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
        if (wall.getType() == HitResult.Type.BLOCK) {
            Vec3 stopped = wall.getLocation().subtract(0, target.getBbHeight() * 0.5, 0);
            Vec3 back = stopped.subtract(from);
            double len = back.length();
            // Under 0.05 blocks of travel, a move would only press the quarry into the face, so
            // the velocity alone has to do it.
            if (len < 0.05) return null;                       // wall right in front — refuse
            // Stops 0.35 short of the hit point along the same line: a wall 2.0 away gives a move
            // of 1.65; a hit closer than 0.35 leaves the quarry where it is.
            to = from.add(back.scale(Math.max(0, len - 0.35) / len)); // stand back off the face
        }
        AABB box = target.getBoundingBox().move(to.subtract(from));
        // The whole bounding box is tested at the new spot, since the mid-height ray can pass
        // while feet or head would end up inside a block.
        return target.level().noCollision(target, box) ? to : null;
    }


    /** Release every tether at once. */
    public static boolean releaseAll(ServerPlayer player) {
        // The entry is taken out before the effects run, so the next tick sees no tethers; the
        // empty list is broadcast directly instead of through DIRTY.
        java.util.List<Tether> held = TETHERS.remove(player.getUUID());
        if (held == null || held.isEmpty()) {
            player.displayClientMessage(Component.translatable("power.galriria.blackwhip.nothing_bound"), true);
            return false;
        }
        ServerLevel level = player.serverLevel();
        for (Tether tail : held) {
            if (level.getEntity(tail.id) instanceof LivingEntity target) cut(level, player, target);
        }
        GalririaNetwork.broadcastWhips(player, java.util.List.of());
        player.displayClientMessage(Component.translatable("power.galriria.blackwhip.released"), true);
        level.playSound(null, player.blockPosition(), SoundEvents.LEASH_KNOT_BREAK,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        return true;
    }

    /** The tethered entity ids, for sync packets. */
    public static java.util.List<Integer> tethersOf(ServerPlayer player) {
        java.util.List<Tether> held = TETHERS.get(player.getUUID());
        // Returns an unmodifiable snapshot of ids; later changes to the tethers do not show in it.
        return held == null ? java.util.List.of()
                : held.stream().map(tail -> tail.id).toList();
    }

    public static void clear(ServerPlayer player) {
        SPINNING.remove(player.getUUID());
        if (TETHERS.remove(player.getUUID()) != null) {
            GalririaNetwork.broadcastWhips(player, java.util.List.of());
        }
    }

    public static void forget() {
        TETHERS.clear();
        DIRTY.clear();
    }

    private static void cut(ServerLevel level, ServerPlayer player, LivingEntity target) {
        // the cord's clean break in their direction
        flashAt(player, target, 6);
        level.playSound(null, target.blockPosition(), SoundEvents.LEASH_KNOT_BREAK,
                SoundSource.PLAYERS, 0.8f, 1.1f);
    }

    /** Spinning players → ticks left. */
    private static final java.util.Map<java.util.UUID, Integer> SPINNING = new java.util.HashMap<>();
    /** Creatures currently constricted → expiry (game time). Re-constricting
     *  just overwrites the expiry, so nothing stacks. */
    private static final java.util.Map<Integer, Long> CONSTRICTED =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** True if this action belongs to the Blackwhip dispatcher. */
    public static boolean owns(PowerAbility action) {
        return action == PowerAbility.TENDRIL_STRIKE
                || action == PowerAbility.DARK_TRAVERSAL
                || action == PowerAbility.ENTITY_MANIPULATION
                || action == PowerAbility.CROWD_CONTROL;
    }

    /** Fire one ability. → cooldown ticks, 0 if nothing fired. */
    public static int use(ServerPlayer player, PowerData data, PowerAbility action) {
        boolean shift = player.isShiftKeyDown();
        return switch (action) {
            // TENDRIL STRIKE: lash the arc; shift turns it to a CONSTRICT.
            case TENDRIL_STRIKE -> shift
                    ? (constrict(player) ? 120 : 0)
                    : (lash(player) ? 20 : 0);
            // DARK TRAVERSAL: zip toward what's looked at.
            case DARK_TRAVERSAL -> traverse(player) ? 15 : 0;
            // ENTITY MANIPULATION: yank one in; shift BINDS up to five on
            // leash, and with nothing in sight RELEASES them all.
            case ENTITY_MANIPULATION -> shift
                    ? (bind(player) ? 40 : 0)
                    : (pull(player) ? 25 : 0);
            // CROWD CONTROL: slam the nearest few down; shift starts a SPIN.
            case CROWD_CONTROL -> shift
                    ? (spin(player) ? 160 : 0)
                    : (pinDown(player) ? 200 : 0);
            default -> 0;
        };
    }

    /** STRIKE: everything in a forward arc within STRIKE_RANGE is damaged,
     *  made to bleed and knocked back. */
    private static boolean lash(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 eye = player.getEyePosition();
        ActionFx.send(player, ActionFx.BW_LASH, 10);

        int struck = 0;
        java.util.List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(STRIKE_RANGE),
                e -> e != player && e.isAlive());
        for (LivingEntity e : hit) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            if (to.length() > STRIKE_RANGE) continue;
            // A dot product of at least 0.45 keeps targets within about 63° of the look direction.
            if (to.normalize().dot(look) < 0.45) continue;   // the forward arc
            // Clearing the invulnerability window lets this hit land even on a creature struck
            // moments before.
            e.invulnerableTime = 0;
            e.hurt(player.damageSources().playerAttack(player), 6.0f);
            e.addEffect(new MobEffectInstance(GalririaMobEffects.BLEED, 100, 0));
            // knockback away from the player (level heading) with a small lift
            Vec3 push = to.multiply(1, 0, 1).normalize().scale(0.5);
            e.setDeltaMovement(e.getDeltaMovement().add(push.x, 0.2, push.z));
            e.hurtMarked = true;
            flashAt(player, e, 6);
            struck++;
        }
        if (struck == 0) {  // an empty lash still draws the cord forward
            Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
            // The empty-lash cord ends 5.6 blocks ahead of the eye (0.7 × 8) and 2.5 to the side.
            Vec3 cord = eye.add(look.scale(0.7 * 8.0)).add(side.scale(2.5));
            flashTo(player, cord, 5);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        return true;
    }

    /** CONSTRICT (strike + shift): the creature looked at gets penance,
     *  wither and a hard slow, and is held in place. */
    private static boolean constrict(ServerPlayer player) {
        // CONSTRICT reaches 20 blocks, 6 short of pull and bind.
        LivingEntity target = lashed(player, LASH_RANGE - 6);
        if (target == null) {
            player.displayClientMessage(Component.translatable("power.galriria.blackwhip.nothing"), true);
            return false;
        }
        target.setData(GalririaAttachments.PENANCE_TICKS.get(), 60);
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1));
        // A crushed creature is PINNED, not merely slowed: slowness 9 plus
        // a zeroed velocity, held down by tickConstricted.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 9, false, false, true));
        target.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        target.hurtMarked = true;
        // The pin lasts 60 game ticks, matching the penance and wither durations set above; a new
        // constrict only resets the expiry.
        CONSTRICTED.put(target.getId(), player.level().getGameTime() + 60);
        flashAt(player, target, 60);
        ActionFx.send(player, ActionFx.BW_CONSTRICT, 20);
        player.serverLevel().playSound(null, target.blockPosition(),
                SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 0.5f, 1.6f);
        player.serverLevel().playSound(null, target.blockPosition(),
                SoundEvents.LEASH_KNOT_PLACE, SoundSource.PLAYERS, 1.2f, 0.4f);
        return true;
    }

    /** DARK TRAVERSAL: start a zip toward the block looked at (up to 64
     *  blocks away). */
    private static boolean traverse(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        BlockHitResult anchor = level.clip(new ClipContext(eye,
                eye.add(player.getLookAngle().scale(64.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (anchor.getType() != HitResult.Type.BLOCK) {
            player.displayClientMessage(Component.translatable("power.galriria.blackwhip.no_anchor"), true);
            return false;
        }
        Vec3 to = anchor.getLocation();
        player.getData(GalririaAttachments.POWER.get()).startZip(to, 80);
        player.fallDistance = 0;
        flashTo(player, to, 5);
        ActionFx.send(player, ActionFx.BW_ZIP, 6);
        // a dark burst where the cord hooked
        ServerLevel l = player.serverLevel();
        l.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(0.18f, 0.36f, 0.20f), 1.4f),
                to.x, to.y, to.z, 20, 0.2, 0.2, 0.2, 0);
        l.playSound(null, player.blockPosition(), SoundEvents.LEASH_KNOT_PLACE,
                SoundSource.PLAYERS, 0.9f, 1.4f);
        return true;
    }

    /** CROWD CONTROL: the nearest five hostiles, mobs targeting you, or
     *  players within PIN_RANGE are slammed down, hurt and pinned. */
    private static boolean pinDown(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        java.util.List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(PIN_RANGE),
                e -> e != player && e.isAlive()
                        && (e instanceof Enemy || (e instanceof Mob m && m.getTarget() == player)
                        || e instanceof Player))
                .stream().sorted(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                .limit(5).toList();
        if (near.isEmpty()) {
            player.displayClientMessage(Component.translatable("power.galriria.blackwhip.nothing"), true);
            return false;
        }
        ActionFx.send(player, ActionFx.BW_PIN, 16);
        for (LivingEntity e : near) {
            // the knockdown — driven DOWN, then held by penance and slowness
            e.setDeltaMovement(0.0, -1.0, 0.0);
            e.hurtMarked = true;
            e.setData(GalririaAttachments.PENANCE_TICKS.get(), 80);
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 9, false, false, true));
            e.invulnerableTime = 0;
            e.hurt(player.damageSources().playerAttack(player), 3.0f);
            // pinned the same way as a constricted creature
            CONSTRICTED.put(e.getId(), level.getGameTime() + 80);
            flashAt(player, e, 80);
            // ground dust from the block under them
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK,
                            level.getBlockState(e.blockPosition().below())),
                    e.getX(), e.getY(), e.getZ(), 15, 0.3, 0.05, 0.3, 0.1);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.LEASH_KNOT_PLACE,
                SoundSource.PLAYERS, 1.4f, 0.5f);
        // the slam landing
        level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.5f, 0.6f);
        return true;
    }

    /** SPIN: start a ward that flings and damages anything close and turns
     *  projectiles back outward, ending when its duration runs out. True only
     *  when a new spin starts. */
    private static boolean spin(ServerPlayer player) {
        if (SPINNING.containsKey(player.getUUID())) return false; // already spinning
        SPINNING.put(player.getUUID(), 40); // ~2s
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2f, 0.5f);
        return true;
    }

    /** Per tick while spinning: draw the whirling cords, send projectiles
     *  back outward (now owned by the player), fling and periodically damage
     *  creatures within range. */
    private static void tickSpin(ServerPlayer player) {
        Integer left = SPINNING.get(player.getUUID());
        if (left == null) return;
        // A spin starting at 40 runs its effects 40 times, with left going 40 down to 1, and is
        // removed on the following call.
        if (left <= 0) {
            SPINNING.remove(player.getUUID());
            return;
        }
        SPINNING.put(player.getUUID(), left - 1);
        ServerLevel level = player.serverLevel();
        Vec3 c = player.position().add(0, 1.0, 0);
        ActionFx.send(player, ActionFx.BW_SPIN, 4);
        // four cord flashes circling the player every other tick
        if (left % 2 == 0) {
            // The angle advances 1.4 radians between drawn ticks, so the four cords, 90° apart,
            // appear to whirl.
            double base = left * 0.7;
            for (int k = 0; k < 4; k++) {
                double a = base + k * Math.PI / 2.0;
                flashTo(player, c.add(Math.cos(a) * 4.5, -0.2, Math.sin(a) * 4.5), 3);
            }
        }
        // PARRY: projectiles entering the ward are sent outward and become ours
        List<Projectile> incoming = level.getEntitiesOfClass(Projectile.class,
                player.getBoundingBox().inflate(4.5), p -> p.getOwner() != player);
        for (Projectile p : incoming) {
            Vec3 out = p.position().subtract(c).normalize();
            // Keeps the projectile's speed but never below 1.0, pointed straight out from the
            // ward's centre.
            p.setDeltaMovement(out.scale(Math.max(1.0, p.getDeltaMovement().length())));
            p.setOwner(player);
            p.hurtMarked = true;
        }
        List<LivingEntity> inner = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(4.5),
                e -> e != player && e.isAlive());
        for (LivingEntity e : inner) {
            Vec3 out = e.position().subtract(player.position()).multiply(1, 0, 1);
            if (out.lengthSqr() < 1e-4) out = new Vec3(1, 0, 0);
            out = out.normalize();
            // The fling replaces the velocity each tick, so anything in range is held pushed
            // outward for the whole spin.
            e.setDeltaMovement(out.scale(0.7).add(0, 0.25, 0));
            e.hurtMarked = true;
            // damage every fifth tick
            if (left % 5 == 0) {
                e.invulnerableTime = 0;
                e.hurt(player.damageSources().playerAttack(player), 2.0f);
            }
        }
        if (left % 6 == 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 0.8f, 0.7f);
        }
    }

    /** Every third tick: drop expired entries, then keep constricted
     *  creatures within 32 blocks of this player from rising and draw dark
     *  dust coiling around them. */
    private static void tickConstricted(ServerPlayer player) {
        // Runs only on every third tick, so an expired entry can linger up to two ticks before
        // removal.
        if (CONSTRICTED.isEmpty() || player.tickCount % 3 != 0) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Expired entries are dropped before the loop, so the pin never applies past its expiry
        // time.
        CONSTRICTED.entrySet().removeIf(en -> en.getValue() <= now); // drop expired
        for (var en : CONSTRICTED.entrySet()) {
            // Ids are looked up in this player's level only; each nearby player's tick re-applies
            // the pin to the same entries.
            if (!(level.getEntity(en.getKey()) instanceof LivingEntity e)) continue;
            if (e.distanceTo(player) >= 32) continue;
            // pinned: no horizontal motion and no rising
            e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
            e.hurtMarked = true;
            // three dust points climbing the body, circling on a shared phase
            for (int k = 0; k < 3; k++) {
                // The phase comes from game time, so every player's tick draws the coil at the
                // same angle.
                double a = now * 0.4 + k * 2.1;
                double y = e.getY() + e.getBbHeight() * (0.2 + 0.3 * k);
                level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                                new org.joml.Vector3f(0.05f, 0.12f, 0.06f), 1.2f),
                        e.getX() + Math.cos(a) * e.getBbWidth() * 0.7, y,
                        e.getZ() + Math.sin(a) * e.getBbWidth() * 0.7,
                        1, 0, 0, 0, 0);
            }
        }
    }

    /** Look-raycast to a living entity, stopped by blocks. */
    private static LivingEntity lashed(ServerPlayer player, double reach) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        BlockHitResult blocked = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Ending the ray at the first block means a creature behind a wall is never picked.
        if (blocked.getType() != HitResult.Type.MISS) end = blocked.getLocation();
        // The search box is padded by 1.0 so the ray can catch creatures near its line.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e != player && e.isPickable() && e.isAlive());
        // A hit on a non-living entity counts as no target.
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /** Tell every tracker where to draw a strike flash for this target. */
    private static void flashAt(ServerPlayer player, LivingEntity target, int ticks) {
        GalririaNetwork.whipFlash(player, target.getId(), Vec3.ZERO, ticks);
    }

    private static void flashTo(ServerPlayer player, Vec3 point, int ticks) {
        // A point flash carries id -1 in place of an entity id.
        GalririaNetwork.whipFlash(player, -1, point, ticks);
    }

}
