/*
 * Turns each PowerAbility into its server-side effect. execute hands an ability to the first power
 * class whose owns() accepts it, and any ability no class claims goes to a switch over the moves
 * written here. Most local moves follow one pattern: read the eye position and look vector, cut
 * the ray at the first block collider with clip, then either sample points along the line or query
 * a box of living entities to apply damage, knockback, ignition or freezing, and finish with
 * particles and a sound. The channelled moves do one tick of work per call; the laser, frost and
 * beam-tick methods pace their damage with tickCount checks, so they must be called every tick.
 * State kept between calls lives in attachments: PowerData holds lantern energy and blocks, the
 * zip and the leap state, and FROZEN_UNTIL holds freezes.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.BlastProjectile;
import com.galriria.supesmod.entity.WebProjectile;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side behaviour for every {@link PowerAbility}.
 */
public final class GalririaAbilities {

    /**
     * Holds only static ability code, so the constructor is private and nothing creates an
     * instance.
     */
    private GalririaAbilities() {}

    /** Executes an ability at normal output (1.0). */
    public static boolean execute(ServerPlayer player, PowerAbility ability) {
        // Delegates with output 1.0, so the charge-scaled moves (Smash, Air Force and the OfaNinth
        // and OfaMoves cases) run at normal strength.
        return execute(player, ability, 1.0f);
    }

    /** Executes an ability with an output factor (1.0 = normal) that scales charged moves. */
    public static boolean execute(ServerPlayer player, PowerAbility ability, float output) {
        // Handlers are tried in a fixed order, and the first whose owns() accepts the ability
        // takes it. Gamma and Fantastic come before the Worthy check, so abilities they claim are
        // never redirected to Thor's moves. No owner-based handler receives the output factor;
        // only the switch cases below use it.
        if (Gamma.owns(ability)) return Gamma.execute(player, ability);
        if (Fantastic.owns(ability)) return Fantastic.execute(player, ability);

        // Worthy players route these two abilities to Thor's moves.
        if ((ability == PowerAbility.ELECTROKINESIS
                || ability == PowerAbility.ASGARDIAN_BRAWLER)
                && PowerManager.get(player).orElse(null) == Power.WORTHY) {
            // This check sits ahead of every owner below, so a Worthy player's ELECTROKINESIS or
            // ASGARDIAN_BRAWLER never reaches ElectroMoves or any later handler that would
            // otherwise claim it.
            ThorMoves.execute(player, ability);
            // ThorMoves' own outcome is not passed on; this route always reports false.
            return false;
        }

        // Each of these ten handlers runs, and the dispatcher then reports false whatever the
        // handler did.
        if (ElectroMoves.owns(ability)) { ElectroMoves.execute(player, ability); return false; }
        if (StormMoves.owns(ability)) { StormMoves.execute(player, ability); return false; }
        if (ColossusMoves.owns(ability)) { ColossusMoves.execute(player, ability); return false; }
        if (RogueMoves.owns(ability)) { RogueMoves.execute(player, ability); return false; }
        if (Gambit.owns(ability)) { Gambit.execute(player, ability); return false; }
        if (Telepath.owns(ability)) { Telepath.execute(player, ability); return false; }
        if (Telekinesis.owns(ability)) { Telekinesis.execute(player, ability); return false; }
        if (Phoenix.owns(ability)) { Phoenix.execute(player, ability); return false; }
        if (MagnetoMoves.owns(ability)) { MagnetoMoves.execute(player, ability); return false; }
        if (Wolverine.owns(ability)) { Wolverine.execute(player, ability); return false; }
        // From here down, except OPTIC_OUTPUT, the handler's own boolean becomes the result.
        if (SymbioteMoves.owns(ability)) return SymbioteMoves.execute(player, ability);
        if (SpiderMoves.owns(ability)) return SpiderMoves.execute(player, ability);
        // OPTIC_OUTPUT is matched by identity rather than an owns() test. It only calls
        // Cyclops.cycleOutput and reports false.
        if (ability == PowerAbility.OPTIC_OUTPUT) { Cyclops.cycleOutput(player); return false; }
        if (GhostRiderMoves.owns(ability)) return GhostRiderMoves.execute(player, ability);
        if (Atlantean.owns(ability)) return Atlantean.execute(player, ability);
        if (Sandman.owns(ability)) return Sandman.execute(player, ability);
        if (Osmosian.owns(ability)) return Osmosian.execute(player, ability);
        if (Viltrumite.owns(ability)) return Viltrumite.execute(player, ability);
        if (Kryptonian.owns(ability)) return Kryptonian.execute(player, ability);
        if (Kree.owns(ability)) return Kree.execute(player, ability);
        // Only abilities that no owner claimed reach this switch; anything not listed falls to
        // default and reports false.
        return switch (ability) {
            case WEB_ZIP -> webZip(player);
            case WEB_SHOT -> webShot(player);
            case FLAME_BLAST -> flameBlast(player);
            case FLAME_BEAM -> flameBeam(player);
            // All four OfaNinth moves take the caller's output factor unchanged.
            case DELAWARE_SMASH, ST_LOUIS_SMASH, SHOOT_STYLE, NINTH_PLUS_ULTRA ->
                    OfaNinth.execute(player, ability, output);
            // UNITED_STATES_SMASH is forced to output 1f whatever the charge, while the other
            // three keep the caller's factor. For example, a 0.4 charge reaches LINEAR_PRESSURE as
            // 0.4 but UNITED_STATES_SMASH as 1.0.
            case LINEAR_PRESSURE, SYMBOL_MOBILITY, SMASH_CONTROL, UNITED_STATES_SMASH ->
                    OfaMoves.execute(player, ability, ability == PowerAbility.UNITED_STATES_SMASH ? 1f : output);
            // Smash and Air Force are the only local moves that scale with output; the cases below
            // ignore it.
            case SMASH -> smash(player, output);
            case AIR_FORCE -> airForce(player, output);
            case ENERGY_BLAST -> energyBlast(player);
            case ENERGY_BEAM -> energyBeam(player);
            case LIGHTNING_STRIKE -> lightningStrike(player);
            case LIGHTNING_BEAM -> lightningBeam(player);
            // Both blink moves are delegated to Nightcrawler by ability name rather than through
            // an owns() check.
            case BLINK -> Nightcrawler.blink(player);
            case GROUP_BLINK -> Nightcrawler.groupBlink(player);
            default -> false;
        };
    }

    /**
     * Gold dust colour as RGB floats in the 0 to 1 range, shared by Energy Blast and Energy Beam.
     */
    private static final org.joml.Vector3f ENERGY_GOLD = new org.joml.Vector3f(1.0f, 0.82f, 0.2f);

    /**
     * Energy Blast: a gold burst detonated three blocks ahead, damaging and
     * knocking back every living thing inside its radius.
     */
    private static boolean energyBlast(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 dir = player.getLookAngle();
        // The centre sits three blocks from the eyes along the look vector, so looking down places
        // it below eye level, possibly inside the ground.
        Vec3 center = player.getEyePosition().add(dir.scale(3.0));
        // Inflating a zero-size box by 3.0 gives a 6x6x6 axis-aligned cube, not a sphere. Targets
        // in its corners, up to about 5.2 blocks from the centre, are still caught.
        AABB box = new AABB(center, center).inflate(3.0);
        // The filter leaves out only the caster, so every other LivingEntity in the cube is hit,
        // other players included.
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, box, e -> e != player)) {
            // playerAttack records the player as the source of the 10 damage.
            t.hurt(player.damageSources().playerAttack(player), 10.0f);
            // knockback pushes opposite to the offset it is given, so passing caster-minus-target
            // drives each target away from the player with strength 1.4.
            t.knockback(1.4, player.getX() - t.getX(), player.getZ() - t.getZ());
            // Marking hurtMarked has the server send the changed velocity to clients, so the push
            // shows at once.
            t.hurtMarked = true;
        }
        // Gold burst at the blast centre.
        level.sendParticles(new DustParticleOptions(ENERGY_GOLD, 2.0f),
                center.x, center.y, center.z, 60, 1.2, 1.2, 1.2, 0.05);
        // With a null player argument the sound plays to everyone in range, the caster included.
        level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.0f, 0.8f);
        // Reports success even when the cube held no targets.
        return true;
    }

    /**
     * Energy Beam: a straight gold beam along the gaze, up to 20 blocks or the
     * first block in the way. Every living thing on the line is hit once.
     */
    private static boolean energyBeam(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getLookAngle();
        // Full reach is 20 blocks from the eyes.
        Vec3 maxEnd = eye.add(dir.scale(0.0 + 20.0));
        // Where the beam is stopped by terrain (or runs its full range).
        net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                eye, maxEnd, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // clip stops at block collision shapes and ignores fluids, so the beam runs through water
        // and lava but ends at the first solid block face. On a miss it runs the whole 20 blocks.
        Vec3 end = block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? block.getLocation() : maxEnd;
        // Sample the line: paint the beam and hit each living target once.
        Set<Integer> hit = new HashSet<>();
        // One dust option is built once and reused for every sample, since the colour and size
        // never change along the line.
        DustParticleOptions core = new DustParticleOptions(ENERGY_GOLD, 1.2f);
        // Samples are about 0.4 blocks apart. A clear 20-block beam gives 50 points, and a wall at
        // 7.3 blocks gives 18. Math.max keeps one sample when the beam starts right against a
        // block.
        int steps = Math.max(1, (int) (eye.distanceTo(end) / 0.4));
        // Starting at i = 1 skips the eye point itself, and i = steps lands exactly on the end
        // point.
        for (int i = 1; i <= steps; i++) {
            Vec3 p = eye.lerp(end, (double) i / steps);
            level.sendParticles(core, p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.0);
            // Each 1.1-block cube around a sample overlaps its neighbours, so no target slips
            // between points. The shared set stops that overlap from hitting anyone twice.
            AABB seg = new AABB(p, p).inflate(0.55);
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, seg,
                    e -> e != player && !hit.contains(e.getId()))) {
                // The id is recorded before the hurt call, so later samples skip this target even
                // if the damage is rejected.
                hit.add(t.getId());
                t.hurt(player.damageSources().playerAttack(player), 7.0f);
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.8f, 1.6f);
        // Reports success whether or not anything was hit.
        return true;
    }

    // --- Shared Sentry blasts ---

    private static final org.joml.Vector3f SENTRY_GOLD = new org.joml.Vector3f(1.0f, 0.6f, 0.1f);
    /**
     * Dark red and near-black dust colours used by the voided Sentry forms and by Energy Unleash.
     */
    private static final org.joml.Vector3f VOID_RED = new org.joml.Vector3f(0.5f, 0.02f, 0.05f);
    private static final org.joml.Vector3f VOID_BLACK = new org.joml.Vector3f(0.06f, 0.0f, 0.03f);
    /**
     * Lightning Strike reach for every user except Electricity, who get the shorter range below.
     */
    private static final double LIGHTNING_STRIKE_RANGE = 64.0;
    private static final double ELECTRIC_STRIKE_RANGE = 32.0;
    /**
     * Reach of the Lightning Beam arc.
     */
    private static final double LIGHTNING_BEAM_RANGE = 24.0;
    /**
     * Laser vision reach, passed to beam().
     */
    private static final double LASER_RANGE = 64.0;
    /**
     * Frost breath reach, passed to beam().
     */
    private static final double FROST_RANGE = 16.0;

    /**
     * Sentry blast: a burst detonated three blocks ahead; the voided form hits
     * harder and shows in red and black.
     */
    public static boolean sentryBlast(ServerPlayer player, boolean voided) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 dir = player.getLookAngle();
        // Placed like Energy Blast, three blocks ahead of the eyes, but the cube is slightly
        // larger, 7 blocks across, from inflate(3.5).
        Vec3 center = player.getEyePosition().add(dir.scale(3.0));
        AABB box = new AABB(center, center).inflate(3.5);
        // Voided blasts deal 14 damage against 9 for the normal form; the 1.6 knockback is the
        // same for both.
        float dmg = voided ? 14.0f : 9.0f;
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, box, e -> e != player)) {
            t.hurt(player.damageSources().playerAttack(player), dmg);
            t.knockback(1.6, player.getX() - t.getX(), player.getZ() - t.getZ());
            t.hurtMarked = true;
        }
        // The voided burst layers two clouds, black then red, for 90 particles in all; the normal
        // form is a single 60-particle gold cloud.
        if (voided) {
            level.sendParticles(new DustParticleOptions(VOID_BLACK, 2.4f),
                    center.x, center.y, center.z, 50, 1.3, 1.3, 1.3, 0.04);
            level.sendParticles(new DustParticleOptions(VOID_RED, 1.8f),
                    center.x, center.y, center.z, 40, 1.2, 1.2, 1.2, 0.04);
        } else {
            level.sendParticles(new DustParticleOptions(SENTRY_GOLD, 2.2f),
                    center.x, center.y, center.z, 60, 1.2, 1.2, 1.2, 0.05);
        }
        // The lower 0.5 pitch makes the voided form sound different from the normal 0.9.
        level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.0f, voided ? 0.5f : 0.9f);
        return true;
    }

    /**
     * Sentry beam: a straight line along the gaze, up to 20 blocks or the
     * first block in the way; every living target on it is hit once.
     */
    public static boolean sentryBeam(ServerPlayer player, boolean voided) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getLookAngle();
        // Reach and block stopping match Energy Beam; only the colours and damage depend on
        // voided.
        Vec3 maxEnd = eye.add(dir.scale(0.0 + 20.0));
        net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                eye, maxEnd, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        Vec3 end = block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? block.getLocation() : maxEnd;
        Set<Integer> hit = new HashSet<>();
        // Voided beams deal 9 damage and normal beams 7, once per target per call.
        float dmg = voided ? 9.0f : 7.0f;
        int steps = Math.max(1, (int) (eye.distanceTo(end) / 0.4));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = eye.lerp(end, (double) i / steps);
            // Unlike Energy Beam, dust options are built per sample here because the colour
            // depends on voided. Voided draws three particles per point and normal draws two.
            if (voided) {
                level.sendParticles(new DustParticleOptions(VOID_BLACK, 1.6f),
                        p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.0);
                level.sendParticles(new DustParticleOptions(VOID_RED, 1.2f),
                        p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
            } else {
                level.sendParticles(new DustParticleOptions(SENTRY_GOLD, 1.3f),
                        p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.0);
            }
            AABB seg = new AABB(p, p).inflate(0.55);
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, seg,
                    e -> e != player && !hit.contains(e.getId()))) {
                hit.add(t.getId());
                t.hurt(player.damageSources().playerAttack(player), dmg);
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.9f, voided ? 0.5f : 1.5f);
        return true;
    }

    /**
     * Energy Unleash: a blast of radius 16 around the player that damages and
     * knocks back everything inside it and, if impacts are allowed, clears the
     * breakable blocks in the sphere.
     */
    public static boolean energyUnleash(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // The centre is one block above the player's feet.
        double cx = player.getX(), cy = player.getY() + 1.0, cz = player.getZ();
        double radius = 16.0;
        // This cube, 16 blocks out on each side, only narrows the entity query; the distance test
        // below trims it to a sphere.
        AABB box = new AABB(cx - radius, cy - radius, cz - radius,
                cx + radius, cy + radius, cz + radius);
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player)) {
            // Distance runs from each target's feet to the raised centre, and anything at 16
            // blocks or less is hit. For example, a mob level with the player and 15 blocks away
            // is about 15.03 from the centre, so it is hit.
            if (t.position().distanceTo(new Vec3(cx, cy, cz)) > radius) continue;
            t.hurt(player.damageSources().playerAttack(player), 15.0f);
            // Knockback uses the fixed centre, which matches the player's horizontal position.
            t.knockback(2.5, cx - t.getX(), cz - t.getZ());
            t.hurtMarked = true;
        }
        // Block clearing is gated by the IMPACTS rule for this level; the damage above happens
        // either way.
        if (GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level)) {
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // The scan visits every integer offset in a 33-block cube, 35,937 positions, and keeps
            // those whose squared length is at most 256, meaning within 16 blocks.
            int r = (int) radius;
            for (int dx = -r; dx <= r; dx++)
                for (int dy = -r; dy <= r; dy++)
                    for (int dz = -r; dz <= r; dz++) {
                        // Comparing against r*r avoids a square root for every block.
                        if (dx * dx + dy * dy + dz * dz > r * r) continue;
                        // One mutable position is reused for every block instead of allocating a
                        // new one per step.
                        m.set((int) cx + dx, (int) cy + dy, (int) cz + dz);
                        BlockState st = level.getBlockState(m);
                        // Only breakable blocks below obsidian-like hardness.
                        if (st.isAir() || st.getDestroySpeed(level, m) < 0f
                                || st.getBlock().defaultDestroyTime() >= 60f) continue;
                        // Replacing with air directly drops no items. Flag 2 sends the change to
                        // clients without notifying neighbouring blocks.
                        level.setBlock(m, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
                    }
        }
        // The spread is half the radius on each axis, so the effects fill the blast area.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                cx, cy, cz, 6, radius / 2, radius / 2, radius / 2, 0.0);
        level.sendParticles(new DustParticleOptions(VOID_RED, 3.0f), cx, cy, cz, 200,
                radius / 2, radius / 2, radius / 2, 0.1);
        level.sendParticles(new DustParticleOptions(VOID_BLACK, 3.0f), cx, cy, cz, 200,
                radius / 2, radius / 2, radius / 2, 0.1);
        // Volume 4.0 widens the hearing range to about 64 blocks, since sound range grows with
        // volume above 1.
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 4.0f, 0.5f);
        return true;
    }

    // ---- Lightning Strike --------------------------------------------------

    /**
     * Lightning Strike: calls a bolt down where the gaze meets a block, or at
     * the end of the reach. Electricity users reach 32 blocks, others 64.
     */
    public static boolean lightningStrike(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // A player with no power counts as non-Electricity and gets the 64-block reach.
        double range = PowerManager.get(player).orElse(null)
                == com.galriria.supesmod.power.Power.ELECTRICITY ? ELECTRIC_STRIKE_RANGE : LIGHTNING_STRIKE_RANGE;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // On a block hit, the bolt lands at the bottom centre of the space above the struck block,
        // on top of it. On a miss it strikes mid-air at the full reach point.
        Vec3 at = (block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK)
                ? Vec3.atBottomCenterOf(block.getBlockPos().above()) : end;
        net.minecraft.world.entity.LightningBolt bolt =
                net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
        // create may return null; the strike then reports false, having spawned nothing.
        if (bolt == null) return false;
        bolt.moveTo(at.x, at.y, at.z);
        // The bolt is credited to the casting player.
        bolt.setCause(player);
        level.addFreshEntity(bolt);
        return true;
    }

    /**
     * Lightning beam: a charge that arcs along the gaze, damaging and
     * momentarily freezing everything it touches.
     */
    public static boolean lightningBeam(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getLookAngle();
        // The 24-block reach is shorter than either strike range.
        Vec3 maxEnd = eye.add(dir.scale(LIGHTNING_BEAM_RANGE));
        net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                eye, maxEnd, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        Vec3 end = block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? block.getLocation() : maxEnd;
        Set<Integer> hit = new HashSet<>();
        int steps = Math.max(1, (int) (eye.distanceTo(end) / 0.4));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = eye.lerp(end, (double) i / steps);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    p.x, p.y, p.z, 3, 0.06, 0.06, 0.06, 0.0);
            net.minecraft.world.phys.AABB seg = new net.minecraft.world.phys.AABB(p, p).inflate(0.6);
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, seg,
                    e -> e != player && !hit.contains(e.getId()))) {
                hit.add(t.getId());
                t.hurt(player.damageSources().playerAttack(player), 3.0f);
                // FROZEN_UNTIL holds an absolute game time, so a later cast simply overwrites the
                // deadline rather than adding to it.
                t.setData(GalririaAttachments.FROZEN_UNTIL.get(),
                        player.level().getGameTime() + 60L); // 3s arc-freeze
            }
        }
        level.playSound(null, player.blockPosition(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.9f, 1.4f);
        return true;
    }

    // ---- Lantern Construct -------------------------------------------------

    /**
     * Build constructs from the wielder's ring, on the corps' emotion channel.
     * Tap = a 3x3 wall 2 ahead; sneaking = a hollow cube shell around the
     * wielder. The shell costs more energy than the wall.
     */
    public static void buildLanternConstruct(ServerPlayer player) {
        PowerData data =
                player.getData(GalririaAttachments.POWER.get());
        // Players who are not Lantern, or have no power, leave before anything is stored or spent.
        if (data.getPower().orElse(null) != Power.LANTERN) return;
        // Which ring is projecting picks the energy pool and the emotion.
        boolean wall = Lantern.makingHand(player, data);
        // WALL_HAND is stored before the energy check, so it updates even on a call that then
        // builds nothing.
        player.setData(GalririaAttachments.WALL_HAND.get(), wall);
        // At 0.02 energy or less in the chosen pool, nothing is built and nothing is spent.
        if (data.getLanternEnergy(wall) <= 0.02f) return;
        String corps = wall
                ? data.getVariant().orElse(LanternColor.WILL.id())
                : SpectrumManager.second(player).id();
        // The wall hand uses the player's variant, defaulting to the WILL id; the other hand uses
        // SpectrumManager.second. That id's LanternColor ordinal becomes the block's emotion, and
        // an id matching no LanternColor falls back to 1.
        int emotion = LanternColor.byId(corps)
                .map(LanternColor::ordinal).orElse(1);
        ServerLevel level = (ServerLevel) player.level();
        // The emotion lives in the block state, so one construct block type serves every colour.
        BlockState state = GalririaBlocks.LANTERN_CONSTRUCT.get().defaultBlockState()
                        .setValue(com.galriria.supesmod.block.LanternConstructBlock.EMOTION, emotion);
        // Sneaking picks the shell: up to 98 blocks at a cost of 0.04, against up to 9 wall blocks
        // at 0.015. The cost is fixed per build and does not depend on how many blocks were
        // actually placed.
        if (player.isShiftKeyDown()) {
            buildField(level, player, data, state);
            data.spendLantern(wall, 0.04f);
        } else {
            buildWall(level, player, data, state);
            data.spendLantern(wall, 0.015f);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.7f, 1.3f);
    }

    private static void buildWall(ServerLevel level, ServerPlayer player,
                                  PowerData data, BlockState state) {
        // getDirection gives only the horizontal facing, so the wall stays upright however far up
        // or down the player looks.
        Direction facing = player.getDirection();
        Direction right = facing.getClockWise();
        // The wall's bottom-middle block is two blocks ahead at foot level. r runs across the
        // facing and h runs upward, so the wall is 3 wide and 3 tall.
        BlockPos base = player.blockPosition().relative(facing, 2);
        for (int r = -1; r <= 1; r++) {
            for (int h = 0; h <= 2; h++) {
                placeConstruct(level, data, base.relative(right, r).above(h), state);
            }
        }
    }

    private static void buildField(ServerLevel level, ServerPlayer player,
                                   PowerData data, BlockState state) {
        // Centred one block above the feet, so the shell surrounds a standing player.
        BlockPos center = player.blockPosition().above(1);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Keeping only offsets whose largest absolute component is 2 leaves the outer
                    // layer of the 5x5x5 cube: 125 minus the 27 inner positions gives 98 blocks.
                    if (Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz)) != 2) continue;
                    placeConstruct(level, data, center.offset(dx, dy, dz), state);
                }
            }
        }
    }

    private static void placeConstruct(ServerLevel level,
                                       PowerData data,
                                       BlockPos pos, BlockState state) {
        // Only replaceable positions, such as air, are filled, so existing solid blocks are never
        // overwritten, and only blocks actually placed are recorded.
        if (level.getBlockState(pos).canBeReplaced()) {
            level.setBlockAndUpdate(pos, state);
            // Placed positions go into the PowerData lantern-block set; immutable() ensures the
            // stored key cannot change afterwards.
            data.getLanternBlocks().add(pos.immutable());
        }
    }

    /** Rage multiplier: full rage for Hulk, half for Red Hulk, otherwise 0. */
    private static float rageMul(ServerPlayer player) {
        // For example, a Red Hulk with rage 0.8 gets a multiplier of 0.4, and a Hulk with the same
        // rage gets 0.8.
        var data = player.getData(GalririaAttachments.POWER.get());
        Power p = data.getPower().orElse(null);
        if (p == Power.HULK) return data.getRage();
        if (p == Power.RED_HULK) return data.getRage() * 0.5f;
        return 0.0f;
    }

    /**
     * Air Force: a shove of air along the gaze that hits the first living
     * thing on the line. Range, damage and push scale with output.
     */
    private static boolean airForce(ServerPlayer player, float out) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Range scales from 6 to 20 blocks with output.
        double range = 6.0 + 14.0 * out;
        // At out = 0.5 the line reaches 13 blocks.
        Vec3 end = eye.add(look.scale(range));
        // Blocks stop the shove; otherwise the first living thing on the line.
        net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // Any result other than a miss shortens the line to the block face, so entities behind a
        // wall are never found.
        if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            end = block.getLocation();
        }
        // getEntityHitResult returns the matching entity nearest the eye whose box the segment
        // crosses. The 0.6 inflation only widens the area searched.
        EntityHitResult ehit =
                net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
                        level, player, eye, end, new net.minecraft.world.phys.AABB(eye, end).inflate(0.6),
                        e -> e != player && e.isPickable() && e.isAlive());
        // A pickable entity that is not living is ignored, and the line keeps its block or
        // full-reach end.
        if (ehit != null && ehit.getEntity() instanceof LivingEntity target) {
            // Damage is 4 + 12 x out, and the horizontal push is (1 + out) times the look
            // direction, plus a fixed 0.35 lift. At out = 0.5 that is 10 damage and a push factor
            // of 1.5.
            target.hurt(player.damageSources().playerAttack(player), 4.0f + 12.0f * out);
            target.setDeltaMovement(target.getDeltaMovement()
                    .add(look.x * (1.0 + out), 0.35, look.z * (1.0 + out)));
            target.hurtMarked = true;
            // The puff trail then stops at the target instead of running on to the block or full
            // reach.
            end = ehit.getLocation();
        }
        // The shove: a run of cheap puffs along the line.
        int steps = (int) Math.max(1.0, eye.distanceTo(end));
        // Puffs sit at whole-block distances along the look vector. For example, a target 7.8
        // blocks away gets puffs at 1 through 7.
        for (int i = 1; i <= steps; i++) {
            Vec3 p = eye.add(look.scale(i));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    p.x, p.y, p.z, 2, 0.12, 0.12, 0.12, 0.01);
        }
        // Higher output sounds louder: volume is 0.5 at out 0 and 1.0 at out 1.
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.5f + 0.5f * out, 1.6f);
        return true;
    }

    /**
     * Smash: launches a blast projectile along the gaze; output scales its
     * power and speed.
     */
    private static boolean smash(ServerPlayer player, float out) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 look = player.getLookAngle();
        BlastProjectile shot = new BlastProjectile(level, player, BlastType.SMASH, out);
        // The shot spawns 0.15 below eye height at the player's horizontal position.
        shot.setPos(player.getX(), player.getEyeY() - 0.15, player.getZ());
        // Speed is 1.6 + 0.9 x out blocks per tick, giving 2.5 at full output and 1.6 at zero.
        shot.setDeltaMovement(look.scale(1.6 + 0.9 * out));
        level.addFreshEntity(shot);
        // Smashing straight down mid-air with enough output spares the fall.
        if (!player.onGround() && look.y < -0.85 && out >= 0.3f) {
            // graceFall is reached only when the player is airborne, looking steeply down (look.y
            // below -0.85) and at output 0.3 or more.
            PowerManager.graceFall(player);
        }
        // Two explosion particles mark the muzzle one block ahead of the eyes.
        level.sendParticles(ParticleTypes.EXPLOSION,
                player.getX() + look.x, player.getEyeY() + look.y, player.getZ() + look.z,
                2, 0.2, 0.2, 0.2, 0.0);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.0f, 0.7f);
        return true;
    }

    /**
     * Final Smash (ninth) or United States Smash: launches a heavy blast
     * projectile along the gaze and sets rain for five or three days.
     */
    static boolean finalSmash(ServerPlayer player, boolean oneForAll) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 look = player.getLookAngle();
        // oneForAll picks FINAL_SMASH with a faster 2.2 launch; otherwise the shell is
        // UNITED_SMASH at 2.0.
        com.galriria.supesmod.power.BlastType launch = oneForAll
                ? com.galriria.supesmod.power.BlastType.FINAL_SMASH
                : com.galriria.supesmod.power.BlastType.UNITED_SMASH;
        // Output is fixed at 1.0 for both shells, regardless of any charge.
        BlastProjectile shell =
                new BlastProjectile(level, player, launch, 1.0f);
        shell.setPos(player.getX(), player.getEyeY() - 0.15, player.getZ());
        shell.setDeltaMovement(look.scale(oneForAll ? 2.2 : 2.0));
        level.addFreshEntity(shell);
        // Rain for five days (ninth) or three.
        int days = oneForAll ? 5 : 3;
        // Clear time is 0 and rain time is days x 24000 ticks, one game day each: 120,000 ticks
        // for five days or 72,000 for three. Rain is on and thunder off.
        level.setWeatherParameters(0, days * 24000, true, false);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                player.getX() + look.x, player.getEyeY() + look.y, player.getZ() + look.z,
                12, 0.6, 0.6, 0.6, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                player.getX() + look.x, player.getEyeY() + look.y, player.getZ() + look.z,
                3, 0.3, 0.3, 0.3, 0.0);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 3.0f, 0.4f);
        // The thunder plays on the weather channel while the explosion uses the player channel, so
        // each follows its own volume setting.
        level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.WEATHER, 2.0f, 0.7f);
        return true;
    }

    /**
     * Leap: launches the player along the gaze. Charge scales the horizontal
     * and vertical speed, and the leap state is set to rising.
     */
    static void leap(ServerPlayer player, float charge) {
        Vec3 look = player.getLookAngle();
        // hLen is the horizontal share of the unit look vector: 1 when looking level and near 0
        // when looking straight up or down.
        double hLen = Math.sqrt(look.x * look.x + look.z * look.z);
        // With charge 1 and a level gaze, horiz is 6.0, vert is 0 and lift adds 1.4 upward. At
        // charge 0 the same gaze gives 1.3 forward and 0.5 up.
        double horiz = (1.3 + charge * 4.7) * hLen;
        // vert takes the sign of look.y, so a leap while looking down pushes downward, partly
        // offset by lift.
        double vert = (1.3 + charge * 2.7) * look.y;
        double lift = (0.5 + charge * 0.9) * hLen; // extra lift for forward leaps
        double dx = 0, dz = 0;
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // A near-vertical gaze has no usable horizontal direction, so dx and dz stay 0 rather than
        // normalising a near-zero vector.
        if (flat.lengthSqr() > 1.0E-4) {
            Vec3 dir = flat.normalize();
            dx = dir.x * horiz;
            dz = dir.z * horiz;
        }
        player.setDeltaMovement(dx, vert + lift, dz);
        // Player movement is driven by the client, so hasImpulse and the explicit motion packet
        // are what make the client apply the new velocity now.
        player.hasImpulse = true;
        // Clearing fallDistance stops fall already built up before the leap from counting on
        // landing.
        player.fallDistance = 0.0f;
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(player));
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.setLeapState(1);
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.WITHER_SHOOT,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.6f);
    }

    /**
     * Package-visible entry to the private Web Zip, so other classes in this package can trigger
     * it.
     */
    static boolean webZipFor(ServerPlayer player) {
        return webZip(player);
    }

    /** Web Zip: ray-cast up to 64 blocks, pull the player to the hit spot. */
    private static boolean webZip(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The ray reaches WEB_ZIP_RANGE, stops at block colliders and passes through fluids.
        net.minecraft.world.phys.BlockHitResult hit = player.level().clip(new net.minecraft.world.level.ClipContext(
                eye, eye.add(look.scale(WEB_ZIP_RANGE)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // With no block to anchor to, the zip fails before anything is broadcast, started or
        // played.
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return false;
        Vec3 target = hit.getLocation();
        ServerLevel level = (ServerLevel) player.level();
        // Streak the recoloured string to the anchor so others see the shot.
        String symColor = PowerManager.symbioteColor(player);
        // A symbiote colour id maps to its ARGB display colour, or 0xFFE8E8E8 if the id is
        // unknown. Masking with 0xFFFFFF drops the alpha byte so only RGB is sent; players without
        // a symbiote get the fixed 0xE8E8F0.
        int colour = symColor != null
                ? SymbioteColor.byId(symColor)
                    .map(SymbioteColor::displayColor).orElse(0xFFE8E8E8) & 0xFFFFFF
                : 0xE8E8F0;
        // Clients draw the string from this broadcast; the final flag tells them whether it is a
        // symbiote strand.
        GalririaNetwork.broadcastZip(player, target, colour, symColor != null);
        // The anchor impact shows symbiote-coloured dust, or cobweb block particles for plain
        // webs.
        if (symColor != null) {
            level.sendParticles(symbioteDust(symColor), target.x, target.y, target.z,
                    24, 0.18, 0.18, 0.18, 0.0);
        } else {
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK,
                            Blocks.COBWEB.defaultBlockState()),
                    target.x, target.y, target.z, 24, 0.18, 0.18, 0.18, 0.0);
        }
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // This call only starts the zip in PowerData, running for WEB_ZIP_TICKS; the pull itself
        // is carried out from that state.
        data.startZip(target, WEB_ZIP_TICKS);
        // Fall distance is cleared at launch, so a zip begun mid-fall does not end with damage
        // from the fall already built up.
        player.fallDistance = 0.0f;
        level.playSound(null, player.blockPosition(), SoundEvents.SPIDER_STEP,
                SoundSource.PLAYERS, 0.6f, 1.6f);
        return true;
    }

    /** Web Shot: fires a web projectile along the gaze. */
    private static boolean webShot(ServerPlayer player) {
        WebProjectile shot = new WebProjectile(player.level(), player);
        // The cobweb item sets what the thrown projectile looks like.
        shot.setItem(new ItemStack(Items.COBWEB));
        // Symbiote players shoot their coloured string, not the plain web.
        shot.setSymbioteColor(PowerManager.symbioteColor(player));
        // Fired along the player's current pitch and yaw with no extra angle, at speed 1.5 with
        // inaccuracy 1.0, which adds a small random spread.
        shot.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, 1.5f, 1.0f);
        player.level().addFreshEntity(shot);
        player.level().playSound(null, player.blockPosition(), SoundEvents.SPIDER_STEP,
                SoundSource.PLAYERS, 0.7f, 1.2f);
        return true;
    }

    /** Flame Blast: a burst ahead ignites and damages everything in it. */
    private static boolean flameBlast(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 look = player.getLookAngle();
        // Closer and smaller than Energy Blast: the burst sits 2 blocks ahead in a 5-block cube.
        Vec3 center = player.getEyePosition().add(look.scale(2.0));
        AABB area = new AABB(center, center).inflate(2.5);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player)) {
            // Ignition comes before the hit. inFire damage names no attacker, so the player is not
            // credited.
            target.igniteForSeconds(5);
            target.hurt(player.damageSources().inFire(), 6.0f);
            // Blow targets back from the burst.
            target.knockback(0.6, player.getX() - target.getX(),
                    player.getZ() - target.getZ());
        }
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z,
                40, 1.0, 1.0, 1.0, 0.05);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z,
                10, 0.8, 0.8, 0.8, 0.02);
        level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.0f, 1.0f);
        return true;
    }

    /** Flame Beam: a one-shot fire line along the crosshair, up to ~20 blocks. */
    private static boolean flameBeam(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Reach is FLAME_BEAM_RANGE, cut short at the first block collider.
        Vec3 end = eye.add(look.scale(FLAME_BEAM_RANGE));
        net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        Vec3 stop = block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? block.getLocation() : end;
        java.util.Set<Integer> hit = new java.util.HashSet<>();
        double length = eye.distanceTo(stop);
        // Samples are every 0.5 blocks, coarser than Energy Beam's 0.4, so a clear 20-block line
        // gives 40 points.
        int steps = Math.max(1, (int) (length / 0.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = eye.lerp(stop, (double) i / steps);
            level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.005);
            AABB seg = new AABB(p, p).inflate(0.6);
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, seg,
                    e -> e != player && !hit.contains(e.getId()))) {
                hit.add(t.getId());
                // Each target is lit for 6 seconds and takes 5 fire damage once per cast.
                t.igniteForSeconds(6);
                t.hurt(player.damageSources().inFire(), 5.0f);
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BLAZE_SHOOT,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        return true;
    }

    /**
     * Block reach of the Web Zip ray.
     */
    private static final double WEB_ZIP_RANGE = 64.0;
    /**
     * Duration handed to startZip: 80 ticks, 4 seconds at 20 ticks per second.
     */
    private static final int WEB_ZIP_TICKS = 80;
    /**
     * Flame Beam reach in blocks.
     */
    private static final double FLAME_BEAM_RANGE = 20.0;

    // --- Optic beams --------------------------------------------------------

    /**
     * Laser vision, run every tick: the first living target on the line up to
     * 64 blocks takes 1 damage every half-second.
     */
    public static void laserVision(ServerPlayer player) {
        // beam() only finds the first living target along the line; the damage pacing and sound
        // below belong to this method.
        LivingEntity hit = beam(player, LASER_RANGE, new DustParticleOptions(
                new org.joml.Vector3f(1.0f, 0.15f, 0.1f), 1.0f));
        // Called every tick, only one call in ten deals damage, so the target must be on the line
        // on that exact tick to be hurt.
        if (hit != null && player.tickCount % 10 == 0) {
            hit.hurt(player.damageSources().playerAttack(player), 1.0f);
        }
        // The hiss plays every sixth tick whether or not anything is hit.
        if (player.tickCount % 6 == 0) {
            ((ServerLevel) player.level()).playSound(null, player.blockPosition(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.4f, 1.8f);
        }
    }

    /**
     * Frost breath, run every tick: the first living target on the line up to
     * 16 blocks is frozen for 3 seconds and takes freeze damage every
     * half-second.
     */
    public static void frostBreath(ServerPlayer player) {
        LivingEntity hit = beam(player, FROST_RANGE, new DustParticleOptions(
                new org.joml.Vector3f(0.6f, 0.85f, 1.0f), 1.0f));
        if (hit != null) {
            // The freeze deadline is refreshed on every call while the target stays on the line,
            // so it runs 60 ticks past the last contact.
            hit.setData(GalririaAttachments.FROZEN_UNTIL.get(),
                    player.level().getGameTime() + 60L); // flash-freeze
            if (player.tickCount % 10 == 0) {
                // 0.5 freeze damage on every tenth tick works out to 1 damage per second at 20
                // ticks per second.
                hit.hurt(player.damageSources().freeze(), 0.5f);
            }
        }
    }

    /**
     * X-Ray vision: entities in range show through every wall as glowing
     * silhouettes (a short-lived effect the player refreshes each tick).
     */
    public static void xrayVision(ServerPlayer player) {
        // Every LivingEntity within 32 blocks of the player's box gets Glowing for 10 ticks, with
        // ambient, particles and icon all off. Repeating the call each tick keeps it going, and it
        // lapses half a second after the calls stop.
        AABB range = player.getBoundingBox().inflate(32.0);
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, range,
                e -> e != player)) {
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.GLOWING, 10, 0, false, false, false));
        }
    }

    /** Shared beam tracer: walks along the gaze and returns the first living target hit. */
    private static LivingEntity beam(ServerPlayer player, double range, DustParticleOptions dust) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        Vec3 stop = block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? block.getLocation() : end;
        double length = eye.distanceTo(stop);
        // Samples every 0.5 blocks, the same spacing as the per-tick beams.
        int steps = Math.max(1, (int) (length / 0.5));
        LivingEntity first = null;
        for (int i = 1; i <= steps; i++) {
            Vec3 p = eye.lerp(stop, (double) i / steps);
            // Once a target is found, later samples skip the entity query, so the nearest sample
            // that contains a living entity decides the result.
            if (first == null) {
                AABB seg = new AABB(p, p).inflate(0.5);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, seg,
                        e -> e != player)) {
                    // Within one sample box, the first entity the query returns is taken, which is
                    // not necessarily the closest to the eye.
                    first = e;
                    break;
                }
            }
        }
        // Null when no living entity lies within 0.5 blocks of any sample up to the block stop.
        return first;
    }

    /**
     * Per-tick damage for an active {@link BeamType}; each living target on
     * the line is handled once per tick.
     */
    public static void beamDamageTick(ServerPlayer player, BeamType type) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Reach comes from the BeamType and is cut at the first block collider.
        Vec3 maxEnd = eye.add(look.scale(type.range()));
        net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                eye, maxEnd, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        Vec3 end = block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? block.getLocation() : maxEnd;

        // Damage lands only on ticks divisible by 10, twice a second when called every tick.
        boolean tickDmg = player.tickCount % 10 == 0;
        // The hit set is rebuilt on every call, so the once-per-target rule holds only within one
        // tick; across ticks, tickCount paces the damage.
        java.util.Set<Integer> hit = new java.util.HashSet<>();
        int steps = Math.max(1, (int) (eye.distanceTo(end) / 0.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = eye.lerp(end, (double) i / steps);
            AABB seg = new AABB(p, p).inflate(0.55);
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, seg,
                    e -> e != player && !hit.contains(e.getId()))) {
                hit.add(t.getId());
                if (type == BeamType.LANTERN) {
                    if (tickDmg) {
                        // Boosted when both lanterns combine, and again under hope.
                        float light = 6f * (Lantern.willTogether(player) ? 1.6f : 1f)
                                * (Lantern.hopeBoosted(player) ? 2.105f : 1f);
                        // With both boosts the hit is 6 x 1.6 x 2.105, about 20.2; with only the
                        // combined lanterns it is 9.6.
                        t.hurt(player.damageSources().playerAttack(player), light);
                    }
                } else if (type == BeamType.FLAME) {
                    // FLAME re-ignites for 4 seconds on every call, so targets keep burning 4
                    // seconds after leaving the beam, while its 2 fire damage follows the 10-tick
                    // gate.
                    t.igniteForSeconds(4);
                    if (tickDmg) t.hurt(player.damageSources().inFire(), 2.0f);
                } else if (type == BeamType.POWER_STONE) {
                    // One heavy hit a second.
                    if (player.tickCount % 20 == 0) {
                        // POWER_STONE ignores the 10-tick gate and uses its own 20-tick one.
                        t.hurt(player.damageSources().playerAttack(player), 20f);
                    }
                } else if (type == BeamType.CRYO) {
                    if (tickDmg) t.hurt(player.damageSources().freeze(), 3.0f);
                    // CRYO adds 8 frozen ticks per call, capped at 60 ticks past the freezing
                    // threshold, so a target stays fully frozen for a short while after the beam
                    // moves off.
                    t.setTicksFrozen(Math.min(
                            t.getTicksRequiredToFreeze() + 60, t.getTicksFrozen() + 8));
                } else {
                    // Any other BeamType deals 2 player-attack damage on the 10-tick gate.
                    if (tickDmg) t.hurt(player.damageSources().playerAttack(player), 2.0f);
                }
            }
        }
        // A repeating beam-fire hiss so the channel has feedback.
        if (player.tickCount % 6 == 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.BLAZE_SHOOT,
                    SoundSource.PLAYERS, 0.3f, 1.7f);
        }
    }

    /**
     * Per-tick damage for the dynamic-colour beams: void and sentry hit
     * harder, and lightning also slows its targets.
     */
    public static void dynamicBeamTick(ServerPlayer player, BeamType type) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 maxEnd = eye.add(look.scale(type.range()));
        net.minecraft.world.phys.BlockHitResult block = level.clip(
                new net.minecraft.world.level.ClipContext(eye, maxEnd,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        Vec3 end = block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? block.getLocation() : maxEnd;

        boolean tickDmg = player.tickCount % 10 == 0;
        // VOID deals 4 and SENTRY 7; every other type, LIGHTNING included, deals 2.5 per gated
        // tick.
        float dmg = switch (type) {
            case VOID -> 4.0f;
            case SENTRY -> 7.0f;
            default -> 2.5f;
        };
        java.util.Set<Integer> hit = new java.util.HashSet<>();
        int steps = Math.max(1, (int) (eye.distanceTo(end) / 0.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = eye.lerp(end, (double) i / steps);
            AABB seg = new AABB(p, p).inflate(0.6);
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, seg,
                    e -> e != player && !hit.contains(e.getId()))) {
                hit.add(t.getId());
                if (tickDmg) t.hurt(player.damageSources().playerAttack(player), dmg);
                // LIGHTNING applies Slowness at amplifier 3 for 20 ticks on every call, not just
                // on damage ticks, so the slow holds while the beam stays on.
                if (type == BeamType.LIGHTNING) {
                    t.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 20, 3,
                            false, false, false));
                }
            }
        }
        if (player.tickCount % 6 == 0) {
            // LIGHTNING crackles with trident thunder; other types use the beacon sound, pitched
            // low for VOID.
            net.minecraft.sounds.SoundEvent s = type == BeamType.LIGHTNING
                    ? SoundEvents.TRIDENT_THUNDER.value() : SoundEvents.BEACON_DEACTIVATE;
            level.playSound(null, player.blockPosition(), s,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    0.35f, type == BeamType.VOID ? 0.5f : 1.5f);
        }
    }

    /** Paints a particle strand from {@code from} to {@code to} in half-block steps. */
    private static <T extends net.minecraft.core.particles.ParticleOptions> void spawnStrand(
            ServerLevel level, Vec3 from, Vec3 to, T particle) {
        // A 3-block strand gives 6 particles: the first sits half a block from the start and the
        // last exactly at the end, so the start point itself is never drawn.
        double len = from.distanceTo(to);
        int steps = Math.max(1, (int) (len / 0.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            // A count of 1 with zero spread draws one particle exactly at each point.
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** Symbiote colour -> a dust particle in that colour. */
    private static net.minecraft.core.particles.DustParticleOptions symbioteDust(String colorId) {
        // Unknown ids fall back to 0xFF333333, which gives each channel 0x33 / 255, about 0.2.
        int rgb = SymbioteColor.byId(colorId)
                .map(SymbioteColor::displayColor).orElse(0xFF333333);
        // Shifts and masks pull the red, green and blue bytes out of the ARGB int and scale each
        // to the 0 to 1 range DustParticleOptions takes.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        // Size 1.2 matches the Energy Beam core dust.
        return new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(r, g, b), 1.2f);
    }
}
