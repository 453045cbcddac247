/*
 * Server-side Kryptonian power logic, keeping a per-player State in a UUID-keyed map alongside the
 * solar charge stored in PowerData. The ability entry points (execute, held, heatVision,
 * arcticBreath, solarFlare, intoSun) start effects and record lifts, throws, encasing ice and a
 * growing flare in that State. tick must then run once per player per server tick to carry those
 * on, clear expired ice and drive the sun-charged spell and its burnout. incoming soaks damage
 * into the charge, and forget drops a player's State and takes down their ice. A positive solar
 * penalty counter blocks the flare, sun charging, lift holding and damage absorption.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Kryptonian powers, built around a solar charge: it scales heat vision, soaks up incoming damage,
 * and a full charge can be released as a solar flare.
 *
 * <p>The mobility slot dashes (or, sneaking, sends out a sonic boom); the strength slot is held:
 * tap to clap the ground, sneak to lift a target and release to throw it. Heat vision and arctic
 * breath are channelled.
 */
public final class Kryptonian {

    /**
     * Slot indexes into the PowerData toggles; BREATH_SLOT is read in tick to decide whether
     * breath exposure may persist.
     */
    public static final int HEAT_SLOT = 0;
    public static final int BREATH_SLOT = 1;
    public static final int STRENGTH_SLOT = 3;
    public static final int BURNOUT_TICKS = 1200;
    /**
     * Charge drained per point of incoming damage, so a full charge of 1.0 covers 200 points;
     * incoming handles the case where the charge runs short.
     */
    private static final float SHIELD_COST = 0.005f;

    private Kryptonian() {}

    /** An ice block placed by {@link #encase}: where it stands and the tick it melts. */
    private record Ice(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> level, BlockPos pos, long until) {}

    /**
     * A body launched skyward: its entity id, and the ticks tick has aged it, which limit both its
     * upward push and its lifetime.
     */
    private static final class Thrown { int id; int ticks; }
    /**
     * Per-player working state held only in memory; forget discards it, and of rebuilds it empty
     * when next needed.
     */
    private static final class State {
        int lifted;                                     // held in the grip, or 0.
        final List<Thrown> thrown = new ArrayList<>();  // released, still rising.
        /**
         * Counts the arcticBreath calls that hit this entity; reset when it is encased, and
         * cleared every 40 ticks while the breath toggle is off.
         */
        final java.util.Map<Integer, Integer> chilled = new HashMap<>(); // entity id → ticks breathed on.
        /**
         * Game tick until which the entity counts as encased, so encase is not repeated while its
         * ice stands; pruned in tick.
         */
        final java.util.Map<Integer, Long> encased = new HashMap<>();    // entity id → when the ice dies.
        // What we built and must undo.
        final List<Ice> ice = new ArrayList<>();
        int flare = -1;            // radius of a supernova being drawn, or -1.
        /**
         * Centre of the flare, fixed when solarFlare fires so the crater does not follow the
         * player.
         */
        Vec3 flareAt = Vec3.ZERO;
    }

    /**
     * Keyed by UUID rather than by the player object; entries are created on demand by of and
     * removed only by forget.
     */
    private static final java.util.Map<UUID, State> STATES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Lazily creates an empty State, so every caller gets a non-null one.
     */
    private static State of(Player player) { return STATES.computeIfAbsent(player.getUUID(), k -> new State()); }

    /**
     * The POWER attachment is where the charge, cooldowns, toggles and penalty counter used below
     * are read and written.
     */
    private static PowerData data(net.minecraft.server.level.ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    /** Stored charge, 0..1. */
    public static float charge(net.minecraft.server.level.ServerPlayer p) { return data(p).getSolarCharge(); }

    /** Pays for an ability out of the solar charge. Every ability is free for now, so this always succeeds. */
    private static boolean spend(net.minecraft.server.level.ServerPlayer ignoredP, float ignoredCost, boolean ignoredNeedFull) {
        return true;
    }

    /* ---------------------------------------------------------- mobility slot */

    private static final double FLARE_REACH = 30.0;
    /**
     * Radius in blocks of the sphere tickFlare carves, and of the ring on which it lights fires.
     */
    private static final int    FLARE_CRATER = 30;

    /**
     * Only the mobility ability is dispatched through execute; the strength ability goes through
     * held instead.
     */
    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.KRYPTONIAN_MOBILITY;
    }

    /**
     * The strength ability is routed to held, which receives both the press and the release.
     */
    public static boolean ownsHeld(PowerAbility a) { return a == PowerAbility.UNBOUND_STRENGTH; }

    public static boolean execute(net.minecraft.server.level.ServerPlayer player, PowerAbility ability) {
        if (ability != PowerAbility.KRYPTONIAN_MOBILITY) return false;

        // Sneaking picks the sonic boom with a 100-tick cooldown; otherwise the dash runs, with a
        // 30-tick cooldown.
        if (player.isShiftKeyDown()) {
            if (spend(player, 0.15f, true)) {
                sonicBoom(player);
                PowerManager.startCooldown(player, ability, 100);
            }
        } else {
            if (spend(player, 0.08f, true)) {
                machDash(player);
                PowerManager.startCooldown(player, ability, 30);
            }
        }
        return false;
    }

    /* --------------------------------------------------------- strength slot */

    public static void held(net.minecraft.server.level.ServerPlayer player, PowerData data, int kind, boolean down) {
        // A press either grabs a target (sneaking) or claps; a release throws whatever is still
        // gripped. The cooldown is checked only on press, and grabbing starts no cooldown of its
        // own.
        State s = of(player);
        if (down) {
            if (data.getCooldown(kind) > 0) return;
            if (player.isShiftKeyDown()) {
                // If Fantastic.target, called with 8, finds nothing, the press does nothing and
                // starts no cooldown.
                LivingEntity target = Fantastic.target(player, 8);
                if (target == null) return;
                // Storing the id hands the body to tick, which holds it overhead every tick until
                // release or until the grip is lost.
                s.lifted = target.getId();
                ActionFx.send(player, ActionFx.KR_LIFT, 10); // 69 = lift grip
                Fantastic.sound(player, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1f, 0.6f);
            } else if (spend(player, 0.15f, true)) {
                // Clap.
                earthshaker(player);
                PowerManager.startCooldown(player, PowerAbility.UNBOUND_STRENGTH, 100);
            }
        } else if (s.lifted != 0) {
            // The grip is cleared before the alive check, so a dead or unloaded body is simply let
            // go without a throw or cooldown.
            Entity held = player.level().getEntity(s.lifted);
            s.lifted = 0;
            ActionFx.stop(player, ActionFx.KR_LIFT);
            if (held instanceof LivingEntity living && living.isAlive() && spend(player, 0.2f, true)) {
                toss(player, s, living);
                PowerManager.startCooldown(player, PowerAbility.UNBOUND_STRENGTH, 160);
            }
        }
    }

    /* --------------------------------------------------------- heat vision */

    private static final double HEAT_REACH = 48.0;

    /**
     * Called each tick while channelled. The beam runs from the eye up to 48 blocks, or to the
     * first colliding block. Entities are hurt every 4th tick, blocks are smelted every 3rd and
     * particles appear on even ticks, while the trace itself runs on every call.
     */
    public static boolean heatVision(net.minecraft.server.level.ServerPlayer player) {
        if (!spend(player, 0.004f, false)) return false;
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        // Where the beam stops. Everything from the muzzle to there is a lane.
        net.minecraft.world.phys.BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(
                eye, eye.add(look.scale(HEAT_REACH)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // Without a block hit the beam ends at full reach, so entities out to the far end are
        // still scanned.
        Vec3 end = wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? wall.getLocation() : eye.add(look.scale(HEAT_REACH));

        // Scorch whatever is on the lane.
        if (player.tickCount % 4 == 0) {
            // Damage scales with charge: 5 when empty, 8 at half, 11 when full.
            float dmg = 5f + 6f * charge(player);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(eye, end).inflate(1), e -> e != player && e.isAlive())) {
                // The box query only narrows the search; this segment test against a slightly
                // widened box keeps just the bodies the beam actually crosses.
                if (e.getBoundingBox().inflate(0.4).clip(eye, end).isEmpty()) continue;
                // Resetting the hurt cooldown lets each 4-tick hit land instead of being absorbed
                // by the invulnerability frames left from the previous one.
                e.invulnerableTime = 0;
                e.hurt(player.damageSources().inFire(), dmg);
                e.igniteForSeconds(4);
            }
        }

        // And it tears.
        if (wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK && player.tickCount % 3 == 0
                && GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level)) {
            // Gated by the IMPACTS destruction rule, like the dash, the boom and the flare crater.
            smelt(level, wall.getBlockPos(), wall.getDirection());
        }

        if (player.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, end.x, end.y, end.z, 2, 0.08, 0.08, 0.08, 0.01);
            level.sendParticles(ParticleTypes.LAVA, end.x, end.y, end.z, 1, 0.05, 0.05, 0.05, 0);
        }
        if (player.tickCount % 8 == 0) Fantastic.sound(player, SoundEvents.BLAZE_SHOOT, 0.4f, 1.8f);
        return true;
    }

    /**
     * One block of heat damage. Ice and snow melt, a block with a smelting recipe becomes its result
     * (dropped as an item if the result is not a block), and a flammable block catches fire on the
     * face that was hit.
     */
    private static void smelt(ServerLevel level, BlockPos pos, Direction face) {
        // Unbreakable blocks (negative destroy speed) and blocks with block entities are never
        // touched, so containers survive the beam.
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0 || state.hasBlockEntity()) return;
        if (state.is(BlockTags.ICE) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SNOW)) {
            // A thin snow layer vanishes; ice-tagged blocks and snow blocks leave water behind.
            level.setBlock(pos, state.is(Blocks.SNOW) ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), 3);
            return;
        }

        // The recipe lookup uses the block's item form; a block with no item gives an empty stack
        // and goes straight to the fire check.
        ItemStack as = new ItemStack(state.getBlock().asItem());
        Optional<net.minecraft.world.item.crafting.RecipeHolder<SmeltingRecipe>> smelt =
                as.isEmpty() ? Optional.empty()
                             : level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(as), level);

        if (smelt.isPresent()) {
            ItemStack out = smelt.get().value().getResultItem(level.registryAccess());
            // A block result, such as sand smelting to glass, replaces the block in place; an item
            // result, such as an ore's ingot, leaves air and drops a copy of the result.
            if (out.getItem() instanceof net.minecraft.world.item.BlockItem bi) {
                level.setBlock(pos, bi.getBlock().defaultBlockState(), 3);
            } else {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                if (!out.isEmpty()) Block.popResource(level, pos, out.copy());
            }
            level.sendParticles(ParticleTypes.FLAME, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    6, 0.3, 0.3, 0.3, 0.01);
            return;
        }

        // Fire goes on the hit face only when that neighbour is air, so starting a fire never
        // overwrites a block.
        BlockPos beside = pos.relative(face);
        if (state.isFlammable(level, pos, face) && level.getBlockState(beside).isAir()) {
            level.setBlock(beside, BaseFireBlock.getState(level, beside), 3);
        }
    }

    /* --------------------------------------------------------- arctic breath */

    /**
     * Channelled cone of cold. Slows and freezes whatever it reaches, and a body kept in the cone
     * long enough is encased in ice.
     */
    private static final double BREATH_REACH = 16.0;

    /**
     * Called each tick while channelled. A target must be within 16 blocks of the eye, within 20
     * degrees of the look direction (its dot product against cos 20°, about 0.94), and in line of
     * sight.
     */
    public static boolean arcticBreath(net.minecraft.server.level.ServerPlayer player) {
        if (!spend(player, 0.0025f, false)) return false;
        State s = of(player);
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double cone = Math.cos(Math.toRadians(20));
        long now = level.getGameTime();

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(BREATH_REACH), e -> e != player && e.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double far = to.length();
            // The tiny-distance guard avoids a division by zero when a body's centre sits at the
            // eye.
            if (far > BREATH_REACH || far < 0.001 || to.scale(1 / far).dot(look) < cone) continue;
            if (!player.hasLineOfSight(e)) continue;

            // Exposure counts hits, not ticks, because it rises only on calls where this entity is
            // in the cone. At 25 hits, and only once any earlier encasing has expired, the body is
            // encased and its count starts over.
            int exposure = s.chilled.merge(e.getId(), 1, Integer::sum);
            // Freeze ticks grow by 6 per hit but stop 120 past the freezing threshold, so the
            // frozen state can wear off soon after the breath stops.
            e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 120, e.getTicksFrozen() + 6));
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, false, true));
            // Every 8th hit deals 3 freeze damage, with the hurt cooldown cleared so the hit is
            // not absorbed.
            if (exposure % 8 == 0) {
                e.invulnerableTime = 0;
                e.hurt(level.damageSources().freeze(), 3f);
            }
            // A sustained cone freezes them SOLID, not shivering.
            if (exposure >= 25 && s.encased.getOrDefault(e.getId(), 0L) < now) encase(level, s, e);
        }

        // Standing water in the line of the breath freezes over; IceMelt turns it back into water later.
        net.minecraft.world.phys.BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(
                eye, eye.add(look.scale(BREATH_REACH)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.SOURCE_ONLY, player));
        // SOURCE_ONLY lets the ray stop on a water source. Only such a source is frozen, and
        // IceMelt is told which state to restore.
        if (wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && level.getBlockState(wall.getBlockPos()).is(Blocks.WATER)) {
            level.setBlock(wall.getBlockPos(), Blocks.ICE.defaultBlockState(), 3);
            IceMelt.track(level, wall.getBlockPos(), Blocks.WATER.defaultBlockState());
        }

        // Three snowflake puffs, at random distances along the first 80 percent of the reach, draw
        // the cone.
        for (int i = 0; i < 3; i++) {
            Vec3 at = eye.add(look.scale(1 + player.getRandom().nextDouble() * BREATH_REACH * 0.8));
            level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y, at.z, 1, 0.3, 0.3, 0.3, 0.02);
        }
        if (player.tickCount % 10 == 0) Fantastic.sound(player, SoundEvents.POWDER_SNOW_STEP, 1f, 0.6f);
        return true;
    }

    /** Seal a body in a shell of ice, placed only where there is air. */
    private static void encase(ServerLevel level, State s, LivingEntity e) {
        // The shell lasts 100 ticks. The same deadline goes into encased, the FROZEN_UNTIL
        // attachment and every Ice record, so tick removes the blocks when the hold ends.
        long until = level.getGameTime() + 100;
        s.encased.put(e.getId(), until);
        s.chilled.remove(e.getId());
        e.setData(com.galriria.supesmod.registry.GalririaAttachments.FROZEN_UNTIL.get(), until);
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 10, false, false, true));
        // Grounded: no horizontal motion and no rising.
        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
        // Flags the changed velocity so it is sent to clients.
        e.hurtMarked = true;

        AABB box = e.getBoundingBox();
        BlockState ice = GalririaBlocks.KRYPTONIAN_ICE.get().defaultBlockState();
        // Scans the body's box widened by one block sideways and one block upward. For a 0.6-wide,
        // 1.8-tall body centred in a block, that is a 3x3x3 cube of 27 spots; the two it occupies
        // are skipped, leaving up to 25 ice blocks, one of them over its head.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX - 1, box.minY, box.minZ - 1),
                BlockPos.containing(box.maxX + 1, box.maxY + 1, box.maxZ + 1))) {
            if (new AABB(pos).intersects(box)) continue; // never built on top of them
            if (!level.getBlockState(pos).isAir()) continue; // and never through a wall
            level.setBlock(pos, ice, 3);
            // Positions are made immutable because betweenClosed reuses a single mutable position
            // across iterations.
            s.ice.add(new Ice(level.dimension(), pos.immutable(), until));
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                30, 0.5, 0.6, 0.5, 0.05);
        level.playSound(null, e.blockPosition(), SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    /** Blocks a dash smashes straight through: weak, no block entity, and wood, dirt, leaves, glass or wool. */
    private static boolean soft(ServerLevel level, BlockPos pos, BlockState state) {
        // Negative hardness marks unbreakable blocks, so the 0 to 3 range also excludes them.
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0 && hardness <= 3 && !state.hasBlockEntity()
                && (state.is(BlockTags.MINEABLE_WITH_AXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL)
                || state.is(BlockTags.LEAVES) || state.is(Tags.Blocks.GLASS_BLOCKS)
                || state.is(Tags.Blocks.GLASS_PANES) || state.is(BlockTags.WOOL));
    }

    /**
     * Walks the player's box forward in half-block steps for up to 30 blocks (60 steps), then
     * teleports once to the last step that fit.
     */
    private static void machDash(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 from = player.position();
        Vec3 to = from;
        boolean wreck = GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level);
        Set<Integer> struck = new HashSet<>();

        // Step along the look line; soft blocks are smashed, anything else ends the dash.
        dash:
        for (double d = 0.5; d <= 30.0; d += 0.5) {
            Vec3 at = from.add(look.scale(d));
            // The box is shifted by the offset travelled so far, so each step tests exactly the
            // space the player would occupy there.
            AABB box = player.getBoundingBox().move(at.subtract(from));
            // The upper corners are pulled in by a hair, so a box edge lying exactly on a block
            // boundary does not take in the next block.
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX - 0.0001, box.maxY - 0.0001, box.maxZ - 0.0001))) {
                BlockState state = level.getBlockState(pos);
                // Blocks without a collision shape, such as air or plants, are passed through
                // untouched.
                if (state.getCollisionShape(level, pos).isEmpty()) continue;
                if (wreck && soft(level, pos, state)) {
                    level.destroyBlock(pos, false, player);
                    continue;
                }
                // A solid block that is not soft, or any solid block while IMPACTS is off, ends
                // the scan before this step's entities are hit and before to advances. The player
                // therefore stops one step short of the block.
                break dash;
            }
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box.inflate(0.6),
                    e -> e != player && e.isAlive())) {
                // The struck set makes each body take the 14 damage and the shove only once per
                // dash, even though overlapping step boxes find it many times.
                if (struck.add(e.getId())) {
                    e.hurt(player.damageSources().playerAttack(player), 14f);
                    Fantastic.shove(e, at, 1.6, 0.5);
                }
            }
            to = at;
        }

        // If the very first step is blocked, to is still the start, and the player is teleported
        // in place.
        player.teleportTo(to.x, to.y, to.z);
        player.fallDistance = 0;
        Fantastic.fling(player, look.scale(0.8));
        // Cloud puffs every 4 percent of the way trace the dash path one block above the feet.
        for (double f = 0; f <= 1; f += 0.04) {
            Vec3 p = from.lerp(to, f);
            level.sendParticles(ParticleTypes.CLOUD, p.x, p.y + 1, p.z, 1, 0.1, 0.1, 0.1, 0.01);
        }
        level.sendParticles(ParticleTypes.SONIC_BOOM, from.x, from.y + 1, from.z, 1, 0, 0, 0, 0);
        ActionFx.send(player, ActionFx.KR_DASH, 12);
        Fantastic.sound(player, SoundEvents.WARDEN_SONIC_BOOM, 1.2f, 1.6f);
    }

    /** Stuns and pushes back everything nearby, and shatters glass within 20 blocks. */
    private static void sonicBoom(ServerPlayer player) {
        // Hits every living body in a 14-block box with 4 damage, slowness and nausea, and shoves
        // it; mobs also drop their current target.
        ServerLevel level = player.serverLevel();
        Vec3 here = player.position();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(14), e -> e != player && e.isAlive())) {
            e.hurt(player.damageSources().playerAttack(player), 4f);
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 2));
            e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0));
            if (e instanceof Mob mob) mob.setTarget(null);
            Fantastic.shove(e, here, 1.0, 0.3);
        }

        if (GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level)) {
            BlockPos c = player.blockPosition();
            int broken = 0;
            // The 41-block cube is trimmed to a sphere of radius 20 by the squared-distance test
            // against 400.
            for (BlockPos pos : BlockPos.betweenClosed(c.offset(-20, -20, -20), c.offset(20, 20, 20))) {
                if (pos.distSqr(c) > 400) continue;
                BlockState state = level.getBlockState(pos);
                if (!state.is(Tags.Blocks.GLASS_BLOCKS) && !state.is(Tags.Blocks.GLASS_PANES)) continue;
                // Only the first panes get the full break effect; the rest just vanish.
                if (broken++ < 120) {
                    level.destroyBlock(pos, false, player);
                    continue;
                }
                // Past the first 120, glass is set to air with flag 2, which sends the change to
                // clients without neighbour updates or break effects.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
        }

        for (int i = 0; i < 24; i++) {
            // Twenty-four particles, evenly spaced on a 3-block ring at chest height.
            double a = i * Math.PI * 2 / 24;
            level.sendParticles(ParticleTypes.SONIC_BOOM, here.x + Math.cos(a) * 3, here.y + 1.2,
                    here.z + Math.sin(a) * 3, 1, 0, 0, 0, 0);
        }
        ActionFx.send(player, ActionFx.KR_CLAP, 12);
        Fantastic.sound(player, SoundEvents.WARDEN_SONIC_BOOM, 2f, 0.8f);
        Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1f, 1.8f);
    }

    /** Ground clap: hurts everything nearby and pops it into the air. */
    private static void earthshaker(ServerPlayer player) {
        // Reaches 12 blocks sideways but only 4 up and down, so bodies far above or below are
        // untouched.
        ServerLevel level = player.serverLevel();
        Vec3 here = player.position();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(12, 4, 12), e -> e != player && e.isAlive())) {
            e.hurt(player.damageSources().playerAttack(player), 6f);
            Vec3 away = e.position().subtract(here);
            Vec3 flat = new Vec3(away.x, 0, away.z);
            // A body standing right on the player's column gets no sideways push, since a zero
            // vector cannot be normalised; every other body gets 0.25 outward plus 1.62 upward.
            flat = flat.lengthSqr() < 0.0001 ? Vec3.ZERO : flat.normalize().scale(0.25);
            Fantastic.fling(e, new Vec3(flat.x, 1.62, flat.z));
            // The fall distance is reset, so distance already built up does not add to the landing
            // after the launch.
            e.fallDistance = 0;
        }

        // Debris particles use the block under the player's feet; over air, none are sent.
        BlockState ground = level.getBlockState(player.blockPosition().below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    here.x, here.y + 0.2, here.z, 200, 5, 0.3, 5, 0.2);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, here.x, here.y + 0.3, here.z, 8, 4, 0.2, 4, 0);
        ActionFx.send(player, ActionFx.KR_SLAM, 14);
        Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 2f, 0.6f);
        Fantastic.sound(player, SoundEvents.ANVIL_LAND, 1.4f, 0.5f);
    }

    /**
     * World Y height above which tick treats a thrown body as gone to space.
     */
    private static final double ORBIT = 300.0;

    /** Release a lifted body: looking up launches it skyward, otherwise it is hurled forward. */
    private static void toss(net.minecraft.server.level.ServerPlayer player, State s, LivingEntity living) {
        Vec3 look = player.getLookAngle();
        // Looking more than 30 degrees upward (look.y above 0.5) launches the body skyward;
        // anything lower is a forward hurl that deals 12 damage.
        if (look.y > 0.5) {
            // Skyward - to space, deliberately not back down.
            Fantastic.fling(living, new Vec3(look.x * 0.4, 8.0, look.z * 0.4));
            // Skyward bodies are tracked in thrown, so that tick can keep pushing them up and
            // remove them above ORBIT.
            Thrown t = new Thrown();
            t.id = living.getId();
            s.thrown.add(t);
            Fantastic.sound(player, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.6f, 0.6f);
        } else {
            living.hurt(player.damageSources().playerAttack(player), 12f);
            Fantastic.fling(living, look.scale(4.0).add(0, 0.5, 0));
            Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, 0.6f);
        }
        ActionFx.send(player, ActionFx.KR_SLAM, 10);
    }

    /* --------------------------------------------------------------- supernova */

    private static boolean boss(LivingEntity e) {
        // Players, tagged bosses and anything with at least 150 max health are spared removal at
        // ORBIT height.
        return e instanceof Player || e.getType().is(Tags.EntityTypes.BOSSES) || e.getMaxHealth() >= 150f;
    }

    /** Releases a full solar charge as a blast around the player, then burns the powers out for a while. */
    public static void solarFlare(net.minecraft.server.level.ServerPlayer player) {
        // Returns silently while burnt out. Otherwise it needs a charge of at least 0.999, which
        // leaves a margin for float rounding.
        PowerData data = data(player);
        if (data.getSolarPenaltyTicks() > 0) return;
        if (data.getSolarCharge() < 0.999f) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.solar_flare.not_charged"), true);
            return;
        }
        State s = of(player);
        ServerLevel level = player.serverLevel();
        Vec3 here = player.position().add(0, 1, 0);

        // Damage falls off with distance from the centre.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(FLARE_REACH), e -> e != player && e.isAlive())) {
            // Measured from the flare centre one block above the feet, damage falls linearly: 440
            // at the centre, 240 at 15 blocks and 40 at the 30-block edge. The shove goes from 3.0
            // down to 0.5 in the same way.
            double far = e.position().distanceTo(here);
            // The box query is a cube; this check trims it to a sphere.
            if (far > FLARE_REACH) continue;
            e.invulnerableTime = 0;
            e.hurt(player.damageSources().explosion(player, player), (float) (40 + 400 * (1 - far / FLARE_REACH)));
            e.igniteForSeconds(10);
            Fantastic.shove(e, here, 2.5 * (1 - far / FLARE_REACH) + 0.5, 0.6);
        }

        // Energy store gone.
        s.flare = 0;
        // flare was set to 0 just above, which starts tickFlare's growing sphere around this
        // centre on the following ticks.
        s.flareAt = here;
        data.setSolarCharge(0f);
        data.setSolarFlareTicks(0);
        // While this counter is above zero, another flare, sun charging, lifting and damage
        // absorption are all refused.
        data.setSolarPenaltyTicks(1200);
        // The toggles for kinds 0 to 4 are switched off, so channelled powers stop.
        for (int kind = 0; kind < 5; kind++) data.setToggle(kind, false);
        s.lifted = 0;

        level.sendParticles(ParticleTypes.FLASH, here.x, here.y, here.z, 3, 0.5, 0.5, 0.5, 0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, here.x, here.y, here.z, 4, 2, 2, 2, 0);
        Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 6f, 0.4f);
        Fantastic.sound(player, SoundEvents.BEACON_DEACTIVATE, 3f, 0.5f);
        ActionFx.send(player, ActionFx.KR_FLARE, 30);
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.solar_flare"), true);
        PowerManager.sync(player);
    }

    /**
     * Grows the sphere by 2 blocks a tick, from 0 to 30 in 15 ticks, then sets flare back to -1.
     * Each tick clears only the shell between the old and new radius, so the whole ball is emptied
     * once.
     */
    private static void tickFlare(net.minecraft.server.level.ServerPlayer player, State s, ServerLevel level) {
        if (s.flare < 0) return;
        int r0 = s.flare;
        int r1 = Math.min(FLARE_CRATER, r0 + 2);
        s.flare = r1 >= FLARE_CRATER ? -1 : r1;
        Vec3 c = s.flareAt;

        for (int i = 0; i < 160; i++) {
            // A uniform height u and a uniform angle spread the particles evenly over the sphere's
            // surface.
            double u = player.getRandom().nextDouble() * 2 - 1, a = player.getRandom().nextDouble() * Math.PI * 2;
            double ring = Math.sqrt(1 - u * u);
            Vec3 p = c.add(Math.cos(a) * ring * r1, u * r1, Math.sin(a) * ring * r1);
            level.sendParticles(i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.FLAME,
                    p.x, p.y, p.z, 1, 0, 0, 0, 0.02);
        }
        // With the IMPACTS rule off, only the particles are drawn.
        if (!GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level) || r0 >= FLARE_CRATER) return;

        int lo = r0, hi = Math.min(FLARE_CRATER, r1);
        BlockPos centre = BlockPos.containing(c);
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-hi, -hi, -hi), centre.offset(hi, hi, hi))) {
            double d = Math.sqrt(pos.distSqr(centre));
            // Shells are half-open, [lo, hi), so neighbouring ticks never clear the same block;
            // the tick growing from 4 to 6 clears distances from 4 up to just under 6.
            if (d < lo || d >= hi) continue;
            BlockState state = level.getBlockState(pos);
            // Air, unbreakable blocks and kryptonite blocks survive; removal uses flag 2, without
            // neighbour updates.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0 || state.is(GalririaBlocks.KRYPTONITE_BLOCK.get())) continue;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }

        // On the final growth tick, 120 random points on the lower half of the 30-block sphere get
        // fire wherever air sits on a non-air block, and dirt beneath a fire turns to coarse dirt.
        if (hi >= FLARE_CRATER) {
            for (int i = 0; i < 120; i++) {
                double a = player.getRandom().nextDouble() * Math.PI * 2, down = player.getRandom().nextDouble();
                BlockPos at = BlockPos.containing(c.add(Math.cos(a) * FLARE_CRATER * Math.sqrt(1 - down * down), -down * FLARE_CRATER, Math.sin(a) * FLARE_CRATER * Math.sqrt(1 - down * down)));
                if (level.getBlockState(at).isAir() && !level.getBlockState(at.below()).isAir()) {
                    level.setBlock(at, Blocks.FIRE.defaultBlockState(), 3);
                    if (level.getBlockState(at.below()).is(BlockTags.DIRT)) level.setBlock(at.below(), Blocks.COARSE_DIRT.defaultBlockState(), 3);
                }
            }
        }
    }

    /* ------------------------------------------------------- sun charging */

    private static final String SUN_UNTIL = "GalririaSunChargedUntil";
    /**
     * 6000 ticks of sun charge (five minutes at 20 ticks a second), followed by a 12000-tick
     * burnout.
     */
    private static final int SUN_TICKS = 6000;
    private static final int SUN_BURNOUT_TICKS = 12000;

    /**
     * The deadline is an absolute game time in the player's persistent data; a missing key reads
     * as 0, which never counts as charged.
     */
    public static boolean sunCharged(net.minecraft.server.level.ServerPlayer player) {
        return player.getPersistentData().getLong(SUN_UNTIL) > player.level().getGameTime();
    }

    /** Fills the solar store and starts a spell of full power; false if the player is not a Kryptonian or is burnt out. */
    public static boolean intoSun(net.minecraft.server.level.ServerPlayer player) {
        com.galriria.supesmod.power.PowerData data = data(player);
        // Fire is cleared on every successful call. A call while already charged changes nothing
        // else and does not extend the deadline.
        if (data.getPower().orElse(null) != Power.KRYPTONIAN || data.getSolarPenaltyTicks() > 0) return false;
        player.clearFire();
        if (!sunCharged(player)) {
            player.getPersistentData().putLong(SUN_UNTIL, player.level().getGameTime() + SUN_TICKS);
            data.setSolarCharge(1f);
            ServerLevel level = player.serverLevel();
            level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1, player.getZ(), 3, 0.5, 0.5, 0.5, 0);
            level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1, player.getZ(), 80, 1, 1.5, 1, 0.3);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2f, 0.6f);
            level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.5f, 0.8f);
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.kryptonian.sun_charged"), true);
        }
        return true;
    }

    private static void tickSun(net.minecraft.server.level.ServerPlayer player, PowerData data) {
        // A stored 0 or a missing key means no spell is running.
        long until = player.getPersistentData().getLong(SUN_UNTIL);
        if (until <= 0) return;
        // The spell has run out: the powers burn out.
        if (player.level().getGameTime() >= until) {
            player.getPersistentData().remove(SUN_UNTIL);
            data.setSolarCharge(0);
            data.setSolarFlareTicks(0);
            // Burnout after the sun spell is 12000 ticks, ten times the flare's 1200.
            data.setSolarPenaltyTicks(SUN_BURNOUT_TICKS);
            for (int kind = 0; kind < 5; kind++) data.setToggle(kind, false);
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.kryptonian.sun_spent"), true);
            return;
        }
        // Charge is pinned to full on every tick of the spell, so any amount absorbed or spent is
        // refilled at once.
        data.setSolarCharge(1f);
        if (player.tickCount % 20 == 0) {
            // Effects last 60 ticks and are renewed every 20, so they never lapse during the
            // spell; amplifiers 4, 3 and 2 give levels V, IV and III.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 4, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 3, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 2, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 2, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 60, 2, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false, true));
        }
        if (player.tickCount % 3 == 0) {
            player.serverLevel().sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1, player.getZ(), 2, 0.35, 0.7, 0.35, 0.02);
        }
    }

    /* ------------------------------------------------------------- maintenance */

    public static void tick(net.minecraft.server.level.ServerPlayer player, PowerData data) {
        // Sun handling runs first, so a burnout that starts this tick already blocks the lift
        // check below.
        tickSun(player, data);
        State s = of(player);
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();

        // Lift.
        if (s.lifted != 0) {
            Entity e = level.getEntity(s.lifted);
            // The grip is dropped if the body is dead or unloaded, more than 20 blocks away (400
            // squared), or the player is burnt out.
            if (e instanceof LivingEntity living && living.isAlive()
                    && !(e.distanceToSqr(player) > 400) && data.getSolarPenaltyTicks() <= 0) {
                // Holds the body 0.3 above the player's head, nudged 0.4 toward the horizontal
                // look direction. Velocity and fall distance are zeroed every tick, so it neither
                // drifts nor stores fall damage.
                Vec3 at = player.position().add(0, player.getBbHeight() + 0.3, 0)
                        .add(player.getLookAngle().multiply(0.4, 0, 0.4));
                living.teleportTo(at.x, at.y, at.z);
                living.setDeltaMovement(Vec3.ZERO);
                living.fallDistance = 0;
                living.hurtMarked = true;
                // Mobs lose their target and their path, so they do not fight the hold.
                if (living instanceof Mob mob) { mob.setTarget(null); mob.getNavigation().stop(); }
                if (player.tickCount % 5 == 0) ActionFx.send(player, ActionFx.KR_LIFT, 10);
            } else {
                s.lifted = 0;
                ActionFx.stop(player, ActionFx.KR_LIFT);
            }
        }

        // Things that were thrown.
        s.thrown.removeIf(t -> {
            // An entry is dropped when its body is gone or dead, after 300 ticks, or once it
            // passes ORBIT.
            Entity e = level.getEntity(t.id);
            if (!(e instanceof LivingEntity living) || !living.isAlive()) return true;
            if (++t.ticks > 300) return true;
            // Above ORBIT, non-boss bodies are discarded outright with a flash; bosses are only
            // released from tracking and fall back.
            if (living.getY() > ORBIT) {
                if (!boss(living)) {
                    level.sendParticles(ParticleTypes.FLASH, living.getX(), living.getY(), living.getZ(), 1, 0, 0, 0, 0);
                    living.discard();
                }
                return true;
            }
            // For the first 120 ticks, upward speed is forced to at least 6 blocks per tick; after
            // that the body moves freely until removal.
            if (t.ticks < 120) {
                Vec3 v = living.getDeltaMovement();
                living.setDeltaMovement(v.x, Math.max(v.y, 6), v.z);
                living.hurtMarked = true;
                if (t.ticks % 3 == 0) level.sendParticles(ParticleTypes.CLOUD, living.getX(), living.getY(), living.getZ(), 2, 0.2, 0.2, 0.2, 0);
            }
            return false;
        });

        // Ice that has run out of time comes down again.
        s.ice.removeIf(ice -> {
            // Each record is checked in the world where it was placed, and a block is removed only
            // if it is still Kryptonian ice, so anything placed there since is kept.
            if (now < ice.until()) return false;
            ServerLevel there = level.getServer().getLevel(ice.level());
            if (there != null && there.getBlockState(ice.pos()).is(GalririaBlocks.KRYPTONIAN_ICE.get())) {
                there.setBlock(ice.pos(), Blocks.AIR.defaultBlockState(), 3);
            }
            return true;
        });
        // Every 40 ticks, expired encasings are pruned.
        if (now % 40 == 0) {
            s.encased.values().removeIf(until -> until < now);
            // Exposure only builds while it is actually being fired.
            if (!data.getToggle(BREATH_SLOT)) s.chilled.clear();
        }
        // Runs every tick but returns at once unless a flare is growing.
        tickFlare(player, s, level);
    }

    /** Leaving the game must not leave a shell of ice behind. */
    public static void forget(net.minecraft.server.level.ServerPlayer player) {
        // Removing the State first means a later of call starts clean; the shells in every
        // dimension are then taken down if still standing.
        State s = STATES.remove(player.getUUID());
        if (s == null) return;
        for (Ice ice : s.ice) {
            ServerLevel there = player.server.getLevel(ice.level());
            if (there != null && there.getBlockState(ice.pos()).is(GalririaBlocks.KRYPTONIAN_ICE.get())) {
                there.setBlock(ice.pos(), Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Only Kryptonian server players with charge left and outside burnout are shielded; damage
     * tagged to bypass invulnerability passes through untouched.
     */
    public static void incoming(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        if (!PowerManager.hasPower(player, Power.KRYPTONIAN)) return;
        DamageSource source = event.getSource();
        PowerData data = data(player);
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || data.getSolarPenaltyTicks() > 0) {
            return;
        }

        float charge = data.getSolarCharge();
        if (charge <= 0 || event.getAmount() <= 0) {
            return;
        }

        // The charge soaks up the hit; whatever it cannot cover gets through.
        float cost = event.getAmount() * SHIELD_COST;
        // Example: 20 damage costs 0.1. At charge 0.5 the hit is cancelled and 0.4 remains; at
        // charge 0.05 the charge empties, and the 0.05 of unpaid cost turns back into 10 damage.
        if (cost <= charge) {
            data.setSolarCharge(charge - cost);
            event.setCanceled(true);
        } else {
            data.setSolarCharge(0);
            event.setAmount((cost - charge) / SHIELD_COST);
        }
        ServerLevel level = player.serverLevel();
        // Shield particles appear on both the full and the partial absorption path.
        level.sendParticles(ParticleTypes.WAX_OFF, player.getX(), player.getY() + 1, player.getZ(), 6, 0.35, 0.6, 0.35, 0.05);
    }
}
