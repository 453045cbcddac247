/*
 * Implements the Shazam power on the server. A shout toggles the transformed form. Two tapped
 * abilities each pick one of two actions by whether the player is sneaking, and one held ability
 * drives either a lightning beam or a timed storm. Actions that span several ticks keep their
 * progress in static maps keyed by UUID (hover, wind-up, flung bodies, slam, beam, storm) and in a
 * list of timed outline markers, all shared across players. tick advances these one step per call
 * in a fixed order, and forget clears the per-player slam, wind-up, beam and storm entries.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.AlienEntity;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shazam's transformation and powers. */
public final class Shazam {

    /**
     * Only static members; no instances are made.
     */
    private Shazam() {}

    /**
     * Reads the player's POWER data attachment and asks whether the Shazam form is the active one;
     * the beam, the storm and the hunger passive all stop once this turns false.
     */
    public static boolean changed(Player p) {
        return p.getData(GalririaAttachments.POWER.get()).formActiveFor(Power.SHAZAM.id());
    }

    // ========================================================================= The shout

    /** "SHAZAM!": toggles the transformation. A caught enemy gets thrown first. */
    public static void speak(ServerPlayer p) {
        // Read before setForm runs at the end, so it is the opposite of the current state: a
        // transformed player turns back, and an untransformed one transforms.
        boolean on = !changed(p);
        ServerLevel level = p.serverLevel();
        // The grab target is found and thrown before the form changes, whether the shout turns the
        // form on or off.
        LivingEntity grappled = grappled(p);
        if (grappled != null) {
            // Zeroing invulnerableTime lets the 30 damage land even if the target was hit in the
            // last few ticks.
            grappled.invulnerableTime = 0;
            grappled.hurt(level.damageSources().indirectMagic(p, p), 30.0f);
            grappled.igniteForSeconds(3);
            // Pushes the target straight away from the player at 1.4 horizontally with 0.6 lift;
            // hurtMarked makes the server send the new velocity to clients.
            Vec3 away = grappled.position().subtract(p.position()).normalize();
            grappled.setDeltaMovement(away.x * 1.4, 0.6, away.z * 1.4);
            grappled.hurtMarked = true;
        }
        // Transforming mid-air holds him in the air for a moment.
        boolean airborne = !p.onGround() && !p.isInWater();
        // Starts 26 ticks of hover, which tickHover counts down.
        if (airborne) HOVER.put(p.getUUID(), 26);
        // Packs the effect flags. Bit 0 is the new form state and bit 1 is airborne. The bits from
        // 2 up hold the grappled entity's id plus one, so zero there means nobody was grappled.
        // Example: turning on in mid-air while holding entity 5 gives 1 | 2 | (6 << 2) = 27.
        int flags = (on ? 1 : 0) | (airborne ? 2 : 0) | (grappled == null ? 0 : (grappled.getId() + 1) << 2);
        ActionFx.send(p, ActionFx.SHZ_BOLT, 26, flags);
        level.playSound(null, p.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.6f, 1.1f);
        level.playSound(null, p.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.4f, 1.0f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1.0, p.getZ(), 60, 0.6, 1.0, 0.6, 0.4);
        // Done last, so the bolt effect, sounds and sparks go out before the form is switched.
        PowerManager.setForm(p, on);
    }

    /** The living thing the player is riding, carrying, or facing up close. */
    private static LivingEntity grappled(ServerPlayer p) {
        // Riding takes priority over carrying, and both take priority over anything merely in
        // front.
        if (p.getVehicle() instanceof LivingEntity mount) return mount;
        if (p.getFirstPassenger() instanceof LivingEntity passenger) return passenger;
        // Otherwise what they're looking at, close and directly.
        Vec3 look = p.getLookAngle();
        LivingEntity best = null;
        // The search starts at 2.6, so only an entity whose center is nearer than 2.6 blocks to
        // the eyes can win.
        double bestDist = 2.6;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(2.6),
                e -> e != p && e.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(p.getEyePosition());
            double d = to.length();
            // A dot product above 0.35 between unit vectors keeps targets within roughly 70
            // degrees of the look direction; among those, the nearest wins.
            if (d < bestDist && to.normalize().dot(look) > 0.35) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    // ========================================================================= The hover

    /** Ticks left of holding altitude after transforming mid-air. */
    private static final java.util.Map<java.util.UUID, Integer> HOVER = new java.util.concurrent.ConcurrentHashMap<>();

    private static void tickHover(ServerPlayer p) {
        // No entry means no hover is running.
        Integer t = HOVER.get(p.getUUID());
        if (t == null) return;
        // The count reaches zero one call after the last motion tick, so a 26-tick hover moves the
        // player on 26 calls and ends on the 27th.
        if (t <= 0) {
            HOVER.remove(p.getUUID());
            // Hover over: he falls again, under PowerManager's fall grace.
            PowerManager.graceFall(p, 200);
            return;
        }
        HOVER.put(p.getUUID(), t - 1);
        // While t runs from 26 down to 19 (eight ticks) there is a slight lift of 0.06; after that
        // velocity is pinned at zero so he holds altitude.
        double fight = t > 18 ? 0.06 : 0.0;
        p.setDeltaMovement(0, fight, 0);
        p.hurtMarked = true;
        // Clearing fallDistance every tick keeps the hover from counting as part of a fall.
        p.fallDistance = 0;
    }

    // ========================================================================= Activates

    public static boolean owns(PowerAbility ability) {
        // These are the tapped abilities handled by use; ownsHeld marks the one handled by held.
        return ability == PowerAbility.SHAZAM_HERCULES || ability == PowerAbility.SHAZAM_WISDOM;
    }

    public static boolean ownsHeld(PowerAbility ability) {
        return ability == PowerAbility.SHAZAM_ZEUS;
    }

    public static int use(ServerPlayer p, PowerData data, PowerAbility ability) {
        boolean down = p.isShiftKeyDown();
        // Sneaking picks the alternate action: slam instead of haymaker for Hercules, courage
        // instead of wisdom otherwise. Any ability other than SHAZAM_HERCULES takes the second
        // branch. Each action's own number (80, 200, 300 or 600) is passed back unchanged.
        if (ability == PowerAbility.SHAZAM_HERCULES) return down ? slam(p) : haymaker(p);
        return down ? courage(p) : wisdom(p);
    }

    public static void held(ServerPlayer p, PowerData data, int slot, boolean pressed) {
        // A release ends the beam and stops its effect whether or not one was running.
        if (!pressed) {
            BEAM.remove(p.getUUID());
            ActionFx.stop(p, ActionFx.SHZ_BEAM);
            return;
        }
        // Sneaking turns the press into the storm instead of a beam; while the slot's cooldown is
        // above zero, the press does nothing at all.
        if (p.isShiftKeyDown()) {
            if (data.getCooldown(slot) <= 0) {
                storm(p);
                data.setCooldown(slot, 60 * 10); // 30 seconds
                PowerManager.sync(p);
            }
            return;
        }
        // Each press starts a fresh beam with no stacked target.
        BEAM.put(p.getUUID(), new Beam());
    }

    // ========================================================================= Haymaker

    /** Wind-up ticks before the punch lands, and ticks of flight left for those it sent flying. */
    private static final java.util.Map<java.util.UUID, Integer> WINDUP = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keyed by the flung entity's UUID, not the player's, so forget does not clear these entries.
     */
    private static final java.util.Map<java.util.UUID, Integer> FLUNG = new java.util.concurrent.ConcurrentHashMap<>();

    private static int haymaker(ServerPlayer p) {
        // The punch lands after a short wind-up.
        WINDUP.put(p.getUUID(), 8);
        ActionFx.send(p, ActionFx.SHZ_PUNCH, 12);
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.5f);
        return 80;
    }

    private static void punch(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        LivingEntity best = null;
        // Reach is 5 blocks from the eyes to a target's center; the candidate box is the player's
        // box grown by 5.
        double bestDist = 5.0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(5.0),
                e -> e != p && e.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // A dot product above 0.6 narrows the cone to roughly 53 degrees, and the nearest
            // entity inside it is hit; a miss still plays the boom and the sound.
            if (d < bestDist && to.normalize().dot(look) > 0.6) {
                bestDist = d;
                best = e;
            }
        }
        // The particle is placed two blocks ahead of the eyes along the look vector.
        level.sendParticles(ParticleTypes.SONIC_BOOM,
                eye.x + look.x * 2.0, eye.y + look.y * 2.0, eye.z + look.z * 2.0,
                1, 0, 0, 0, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.5f);
        if (best == null) return;
        best.invulnerableTime = 0;
        best.hurt(p.damageSources().playerAttack(p), 28.0f);
        // Velocity is set directly, so knockback resistance doesn't apply.
        Vec3 fly = new Vec3(look.x, 0.15, look.z).normalize().scale(3.4);
        best.setDeltaMovement(fly.x, 0.45, fly.z);
        best.hurtMarked = true;
        // tickFlung watches this body for 30 ticks.
        FLUNG.put(best.getUUID(), 30);
    }

    /** Entities flung by the haymaker break stone they crash into sideways, if world
     *  destruction is allowed; their flight ends at the first break. */
    private static void tickFlung(ServerLevel level) {
        // Walks every flung entry, not just those from the calling player, each time it runs; the
        // explicit iterator allows removal during the walk.
        java.util.Iterator<java.util.Map.Entry<java.util.UUID, Integer>> it = FLUNG.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity ent = level.getEntity(e.getKey());
            // An entity not found in this level is skipped, and its count is left untouched.
            if (ent == null) continue;
            int left = e.getValue() - 1;
            // An entry expires when its tick budget runs out or when the body dies.
            if (left <= 0 || !ent.isAlive()) {
                it.remove();
                continue;
            }
            e.setValue(left);
            // Blocks break only on a sideways collision and only when GalririaRules allows world
            // destruction; otherwise the count just runs down.
            if (!ent.horizontalCollision || !GalririaRules.worldDestruction()) continue;
            // The fist keeps the line it last flew.
            Vec3 dir = ent.getDeltaMovement().multiply(1, 0, 1);
            // With almost no horizontal motion left, +X is used so normalize still has a
            // direction.
            if (dir.lengthSqr() < 0.0001) dir = new Vec3(1, 0, 0);
            dir = dir.normalize();
            // The impact point is one body width ahead of the bounding box center along the flight
            // line.
            BlockPos at = BlockPos.containing(ent.getBoundingBox().getCenter().add(dir.scale(ent.getBbWidth())));
            int broke = 0;
            // Checks the 3 by 3 by 3 cube around that point, 27 blocks in all.
            for (BlockPos q : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
                BlockState s = level.getBlockState(q);
                // Blocks holding a block entity, such as containers, are never broken.
                if (!stone(s) || level.getBlockEntity(q) != null) continue;
                level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, s),
                        q.getX() + 0.5, q.getY() + 0.5, q.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.1);
                // The true argument makes the broken block drop its items.
                level.destroyBlock(q, true);
                broke++;
            }
            // Only a crash that broke something ends the flight; hitting a wall of non-stone
            // leaves the entry counting down.
            if (broke > 0) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.8f);
                it.remove();
            }
        }
    }

    /** Stone-like, breakable blocks a flung body can smash through. */
    private static boolean stone(BlockState s) {
        // Hardness is read against an empty getter at the origin, so position-dependent hardness
        // is ignored. Unbreakable blocks (negative hardness) and hardness 30 or more are excluded.
        // Because && binds tighter than ||, the last clause means a pickaxe block with hardness
        // 3.5 or less; a harder block passes only through the stone tags or the listed blocks.
        return !s.isAir() && s.getDestroySpeed(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO) >= 0
                && !(s.getDestroySpeed(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO) >= 30)
                && (s.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD) || s.is(net.minecraft.tags.BlockTags.BASE_STONE_NETHER)
                || s.is(net.minecraft.tags.BlockTags.STONE_BRICKS) || s.is(net.minecraft.world.level.block.Blocks.COBBLESTONE)
                || s.is(net.minecraft.world.level.block.Blocks.MOSSY_COBBLESTONE)
                || s.is(net.minecraft.world.level.block.Blocks.COBBLED_DEEPSLATE)
                || s.is(net.minecraft.world.level.block.Blocks.SMOOTH_STONE)
                // Other pickaxe blocks only if they're soft.
                || s.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)
                && s.getDestroySpeed(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO) <= 3.5f);
    }

    // ========================================================================= Ground slam

    /** He rises, then slams down in a shockwave. */
    private static final java.util.Map<java.util.UUID, Integer> SLAM = new java.util.concurrent.ConcurrentHashMap<>();

    private static int slam(ServerPlayer p) {
        // Launches him straight up at 0.9; SLAM starts at 0, and tickSlam counts up from there.
        p.setDeltaMovement(0, 0.9, 0);
        p.hurtMarked = true;
        SLAM.put(p.getUUID(), 0);
        ActionFx.send(p, ActionFx.SHZ_SLAM, 30);
        return 200;
    }

    private static void tickSlam(ServerPlayer p) {
        Integer t = SLAM.get(p.getUUID());
        if (t == null) return;
        // Incremented before the checks, so the first tick sees 1.
        SLAM.put(p.getUUID(), ++t);
        // Cleared every tick so that neither the rise nor the forced descent deals fall damage.
        p.fallDistance = 0;
        // Ticks 1 to 8 are the free rise; from tick 9 on, every airborne tick drives him down at
        // 2.2.
        if (t > 8 && !p.onGround()) {
            p.setDeltaMovement(0, -2.2, 0);
            p.hurtMarked = true;
        }
        // Landing after tick 8 sets off the quake; tick 61 sets it off anyway, even in mid-air, so
        // the entry cannot linger.
        if (t > 8 && p.onGround() || t > 60) {
            SLAM.remove(p.getUUID());
            quake(p);
        }
    }

    private static void quake(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();
        // A shockwave of real knockback.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(10, 4, 10),
                e -> e != p && e.isAlive() && e.position().distanceTo(at) <= 10)) {
            // Targets come from a box 10 wide and 4 high in each direction, trimmed to a 10-block
            // sphere. Each takes 10 damage and is pushed 0.4 outward and 1.5 up; unlike the punch
            // and beam, invulnerableTime is left as it is.
            e.hurt(p.damageSources().playerAttack(p), 10.0f);
            Vec3 kick = e.position().subtract(at).normalize().scale(0.4);
            e.setDeltaMovement(kick.x, 1.5, kick.z);
            e.hurtMarked = true;
        }
        // The block underfoot only textures the dust; air falls back to stone.
        BlockState under = level.getBlockState(p.blockPosition().below());
        if (under.isAir()) under = net.minecraft.world.level.block.Blocks.STONE.defaultBlockState();
        // Rings of dust from the block underfoot; purely cosmetic, no blocks break.
        for (int ring = 1; ring <= 10; ring += 2) {
            // Rings sit at radius 1, 3, 5, 7 and 9 with six points per block of radius: 6, 18, 30,
            // 42 and 54 points, 150 in all, each sending 3 particles.
            for (int i = 0; i < ring * 6; i++) {
                // Spaces the points evenly around the full circle.
                double ang = i / (double) (ring * 6) * Math.PI * 2;
                level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, under),
                        at.x + Math.cos(ang) * ring, at.y + 0.1, at.z + Math.sin(ang) * ring,
                        3, 0.2, 0.3, 0.2, 0.15);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0f, 0.5f);
        level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0f, 0.5f);
        PowerManager.graceFall(p, 20); // He's come down hard.
    }

    // ========================================================================= Lightning beam

    private static final class Beam {
        /**
         * Entity id of the entity struck last; -1 means none.
         */
        int target = -1;
        /**
         * Consecutive hits on that target, capped at 12.
         */
        int stacks;
    }

    /**
     * One beam per player, present only while the held key stays down.
     */
    private static final java.util.Map<java.util.UUID, Beam> BEAM = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Beam length in blocks before a wall shortens it.
     */
    private static final double BEAM_RANGE = 28.0;

    private static void tickBeam(ServerPlayer p) {
        Beam b = BEAM.get(p.getUUID());
        if (b == null) return;
        // Dropping the form kills the beam even while the key stays down.
        if (!changed(p)) {
            BEAM.remove(p.getUUID());
            ActionFx.stop(p, ActionFx.SHZ_BEAM);
            return;
        }
        // The effect is resent every 4 ticks with an 8-tick life, so it stays visible while held
        // and dies soon after the sends stop.
        if (p.tickCount % 4 == 0) ActionFx.send(p, ActionFx.SHZ_BEAM, 8);
        // Damage happens only on ticks divisible by 3, so a held beam hits every third tick.
        if (p.tickCount % 3 != 0) return;

        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(BEAM_RANGE));
        net.minecraft.world.phys.BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(eye,
                end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        // The first solid block cuts the beam short; fluids are ignored.
        if (wall.getType() != net.minecraft.world.phys.HitResult.Type.MISS) end = wall.getLocation();

        // The nearest living thing along the beam takes the hit; staying on one target stacks damage.
        LivingEntity struck = null;
        double nearest = Double.MAX_VALUE;
        // The candidate box spans the whole segment grown by 1. Each candidate's hitbox, grown by
        // 0.4, must actually cross the segment, and the squared distance to the entry point picks
        // the nearest.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.0),
                e -> e != p && e.isAlive())) {
            var clip = e.getBoundingBox().inflate(0.4).clip(eye, end);
            if (clip.isPresent()) {
                double d = clip.get().distanceToSqr(eye);
                if (d < nearest) {
                    nearest = d;
                    struck = e;
                }
            }
        }
        // A beam that hits nothing resets the stack, so sweeping off a target and back starts
        // over.
        if (struck == null) {
            b.target = -1;
            b.stacks = 0;
            return;
        }
        // The same entity id as last time adds a stack, and any other target resets to 0. Damage
        // is 2 plus 0.75 per stack: 2 on the first hit, 2.75 on the second, and 11 at the 12-stack
        // cap.
        b.stacks = struck.getId() == b.target ? Math.min(12, b.stacks + 1) : 0;
        b.target = struck.getId();
        struck.invulnerableTime = 0;
        struck.hurt(level.damageSources().magic(), 2.0f + b.stacks * 0.75f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, struck.getX(), struck.getY() + struck.getBbHeight() * 0.5, struck.getZ(),
                8, 0.3, 0.4, 0.3, 0.2);
        // Damage ticks are multiples of 3, so this sound plays on every third hit.
        if (p.tickCount % 9 == 0) {
            level.playSound(null, struck.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.5f, 1.8f);
        }
    }

    // ========================================================================= Storm of vengeance

    private static final java.util.Map<java.util.UUID, Long> STORM = new java.util.concurrent.ConcurrentHashMap<>();

    private static void storm(ServerPlayer p) {
        // Stores an absolute game time 200 ticks ahead, so the end does not depend on how often
        // tickStorm runs.
        STORM.put(p.getUUID(), p.level().getGameTime() + 200);
        ActionFx.send(p, ActionFx.SHZ_STORM, 200);
        p.level().playSound(null, p.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 2.0f, 0.7f);
    }

    private static void tickStorm(ServerPlayer p) {
        Long until = STORM.get(p.getUUID());
        if (until == null) return;
        ServerLevel level = p.serverLevel();
        // The storm also ends early when the form is dropped.
        if (level.getGameTime() >= until || !changed(p)) {
            STORM.remove(p.getUUID());
            ActionFx.stop(p, ActionFx.SHZ_STORM);
            return;
        }
        // Strikes on every 10th tick of the player's own tick counter.
        if (p.tickCount % 10 != 0) return;
        // Every half second a bolt strikes a random enemy within 30 blocks.
        List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(30.0),
                e -> e instanceof net.minecraft.world.entity.monster.Enemy && e.isAlive() && e.distanceTo(p) <= 30);
        // Only Enemy mobs within 30 blocks count; with none in range, the tick passes without a
        // strike.
        if (foes.isEmpty()) return;
        // One random pick per strike, so the same foe can be chosen again.
        LivingEntity target = foes.get(p.getRandom().nextInt(foes.size()));
        net.minecraft.world.entity.LightningBolt bolt = net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(target.position());
            // Visual only, so the bolt itself neither burns nor damages; the 12 damage below is
            // dealt directly and credited to the player.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        target.invulnerableTime = 0;
        target.hurt(level.damageSources().indirectMagic(p, p), 12.0f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + 1.0, target.getZ(), 30, 0.4, 1.0, 0.4, 0.3);
    }

    // ========================================================================= Wisdom

    /** Glowing block_display outlines of containers, each with the game time it expires. */
    private static final java.util.List<Object[]> MARKERS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Persistent-data key holding the game time until which a boss is open to its weak point.
     */
    public static final String WEAK_KEY = "galriria_shazam_weak_until";

    private static int wisdom(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();

        // Everything nearby glows; bosses also get a weak point for a while.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(50.0),
                e -> e != p && e.isAlive() && e.distanceTo(p) <= 50)) {
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.GLOWING, 200, 0, false, false));
            // Glowing lasts 200 ticks, while a boss's weak window lasts 400.
            if (boss(e)) e.getPersistentData().putLong(WEAK_KEY, now + 400);
        }

        // Loot containers in loaded chunks within 50 blocks get an outline, up to a cap.
        int cx = p.blockPosition().getX() >> 4, cz = p.blockPosition().getZ() >> 4;
        // The 9 by 9 chunk square around the player reaches farther than 50 blocks, so the
        // squared-distance check below trims it to 50 blocks.
        int found = 0;
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            // Unloaded chunks are skipped, so none is loaded just for this.
            if (!level.hasChunk(cx + dx, cz + dz)) continue;
            for (net.minecraft.world.level.block.entity.BlockEntity be :
                    level.getChunk(cx + dx, cz + dz).getBlockEntities().values()) {
                // Only randomizable containers, the kind that can carry a loot table, get
                // outlines.
                if (!(be instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity)) continue;
                if (be.getBlockPos().distSqr(p.blockPosition()) > 50.0 * 50.0) continue;
                // Once found passes 64, break leaves only the current chunk's loop; each later
                // chunk breaks at its first container that passes the two checks above.
                if (found > 64) break;
                Entity marker = outline(level, be.getBlockPos(), be.getBlockState());
                if (marker != null) {
                    // Each marker is stored with an expiry 200 ticks on, and tickMarkers discards
                    // it then.
                    MARKERS.add(new Object[]{marker, now + 200});
                    found++;
                }
            }
        }
        level.playSound(null, p.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.2f, 0.8f);
        level.sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getY() + 1.5, p.getZ(), 80, 1.5, 1.0, 1.5, 0.5);
        return 300;
    }

    private static Entity outline(ServerLevel level, BlockPos at, BlockState state) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        // The marker is built from NBT; loadEntityRecursive returns null if the tag cannot make
        // one, and the caller then records nothing.
        tag.putString("id", "minecraft:block_display");
        tag.put("block_state", net.minecraft.nbt.NbtUtils.writeBlockState(state));
        tag.putBoolean("Glowing", true);
        tag.putInt("glow_color_override", 0xFFD84A); // gold
        // The callback places the display at the block's minimum corner, so it lines up with the
        // block it outlines.
        Entity e = net.minecraft.world.entity.EntityType.loadEntityRecursive(tag, level,
                made -> { made.moveTo(at.getX(), at.getY(), at.getZ(), 0, 0); return made; });
        if (e != null) level.addFreshEntity(e);
        return e;
    }

    private static void tickMarkers(long now) {
        // Entries are {Entity, Long expiry}; the CopyOnWriteArrayList iterates a snapshot, so
        // removing inside the loop is allowed.
        for (Object[] m : MARKERS) {
            if (now >= (long) m[1]) {
                ((Entity) m[0]).discard();
                MARKERS.remove(m);
            }
        }
    }

    // ========================================================================= Passives

    private static boolean boss(LivingEntity e) {
        // The vanilla bosses and this mod's AlienEntity count as bosses for Wisdom's weak point.
        return e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon
                || e instanceof net.minecraft.world.entity.boss.wither.WitherBoss
                || e instanceof net.minecraft.world.entity.monster.warden.Warden
                || e instanceof net.minecraft.world.entity.monster.ElderGuardian
                || e instanceof AlienEntity;
    }

    /** True while a boss marked by Wisdom is still open to its weak point. */
    public static boolean weakPoint(LivingEntity e) {
        // An unmarked entity reads 0 for the key, so an entity is weak only while its stored time
        // is still ahead of the level's game time.
        return e.getPersistentData().getLong(WEAK_KEY) > e.level().getGameTime();
    }

    // ========================================================================= Courage

    private static int courage(ServerPlayer p) {
        // Allies within the box grown by 8 are the caster, any player, and tamed animals he owns;
        // other mobs are untouched.
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(8.0),
                e -> e == p || e instanceof Player
                        || e instanceof net.minecraft.world.entity.TamableAnimal t && t.isOwnedBy(p))) {
            // Strip harmful effects and grant Resistance IV for ten seconds.
            for (var fx : new java.util.ArrayList<>(e.getActiveEffects())) {
                // The effects are copied to a new list first, so removing them does not disturb
                // the loop.
                if (fx.getEffect().value().getCategory() == net.minecraft.world.effect.MobEffectCategory.HARMFUL) {
                    e.removeEffect(fx.getEffect());
                }
            }
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 200, 3));
            p.serverLevel().sendParticles(ParticleTypes.TOTEM_OF_UNDYING, e.getX(), e.getY() + 1.0, e.getZ(),
                    30, 0.4, 0.6, 0.4, 0.3);
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.6f, 1.3f);
        return 600;
    }

    // ========================================================================= Ticks

    public static void tick(ServerPlayer p) {
        // Markers and flung bodies live in shared collections, so those two steps act on every
        // entry no matter which player's tick runs them.
        tickHover(p);
        tickMarkers(p.level().getGameTime());
        tickFlung(p.serverLevel());
        // The wind-up is counted here: each call lowers it by one, and the call that sees 1
        // removes it and lands the punch.
        Integer w = WINDUP.get(p.getUUID());
        if (w != null) {
            if (w <= 1) {
                WINDUP.remove(p.getUUID());
                punch(p);
            } else {
                WINDUP.put(p.getUUID(), w - 1);
            }
        }
        tickSlam(p);
        // Beam and storm check the form themselves and shut down once it has been dropped.
        tickBeam(p);
        tickStorm(p);

        // While transformed, hunger stays full.
        if (changed(p)) {
            // 20 is full hunger, and saturation is reset to 5 on every tick.
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(5.0F);
        }
    }

    // ========================================================================= Disposal

    public static void forget(java.util.UUID id) {
        // Only these four per-player maps are cleared here.
        WINDUP.remove(id);
        SLAM.remove(id);
        BEAM.remove(id);
        STORM.remove(id);
    }

}
