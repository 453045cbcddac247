/*
 * Runs the server side of a two-sided temperature power: cold moves lay ice and hold targets, and
 * hot moves burn, launch and melt. Every move calls push, which shifts a signed balance stored in
 * PowerData. The per-player tick reads that balance to apply penalties at the extremes, or climate
 * rewrites when singularity holds. Per-player State lives in STATES, and the ids of held targets
 * in HELD, until forget or expiry drops them. Large iceberg builds go into BUILDS, and tickWorld
 * drains that queue together with expired holds.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.ActionFxS2C;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Half-Cold Half-Hot: cold moves push the balance down, hot moves push it up.
 * At either extreme the user suffers deep freeze or heatstroke; with One For All
 * the extremes instead reshape the surrounding climate.
 */
public final class HalfColdHalfHot {

    private HalfColdHalfHot() {
    }

    public static final int COLD_COLOR = 0xFF8FD8F0;

    public static final int HOT_COLOR = 0xFFFF7A2E;

    /**
     * Wheel id passed to GalririaNetwork.openGammaWheel when the ultimate is cast; the client's
     * pick comes back through choose.
     */
    public static final int WHEEL = 11; 

    /**
     * Fixed toggle indices that slide and torrent read each tick, so held must set its toggle on
     * these same slot numbers for the continuous moves to run.
     */
    public static final int SLOT_SLIDE = 0;

    public static final int SLOT_TORRENT = 2;

    
    /**
     * Length of the phosphor trance in ticks, 30 seconds at the standard 20 ticks per second,
     * counted down by tick.
     */
    private static final int PHOSPHOR_TICKS = 600;

    
    /**
     * Pale blue dust, size 1.4, used as the cold half of mixed hot-and-cold particle effects.
     */
    private static final DustParticleOptions FROST_DUST = new DustParticleOptions(
            new org.joml.Vector3f(0.75f, 0.92f, 1f), 1.4f);

    /**
     * Mutable per-player state that is not stored in PowerData; it is created on first use by of
     * and discarded by forget.
     */
    private static final class State {
        /**
         * Set by tick when the gauge reaches -100 without singularity, and cleared again above
         * -80.
         */
        boolean frozen;
        /**
         * Mirror of frozen for the hot side: set at 100, cleared below 80.
         */
        boolean cooked;
        /**
         * Remaining trance ticks; while positive, push and tick hold the balance at zero.
         */
        int phosphor;
        /**
         * Game time of the last phosphor sweep, which onHit uses to allow one sweep per 10 ticks.
         */
        long lastSweep;
        
        /**
         * Extreme side seen on the previous singularity tick (-1 cold, 1 hot, 0 none), so a
         * climate rewrite starts only when the side changes.
         */
        int extreme;
        /**
         * Tick counter of a running climate rewrite, from 0 to 99; -1 means none is running.
         */
        int override = -1;
        /**
         * Side of the running rewrite: negative freezes, positive burns.
         */
        int overrideSide;
    }

    /**
     * Concurrent map keyed by player UUID, so a player's state survives respawn until forget
     * removes it.
     */
    private static final Map<java.util.UUID, State> STATES = new ConcurrentHashMap<>();

    // entity id -> game time until which it is held in ice.
    private static final Map<Integer, Long> HELD = new ConcurrentHashMap<>();

    // Zeroes a held target's jump strength until its hold ends.
    private static final ResourceLocation HELD_JUMP =
            ResourceLocation.fromNamespaceAndPath("galriria", "ice_hold_jump");

    /**
     * An iceberg too large to place at once: its target level and the queue of positions still to
     * freeze.
     */
    private record Build(ServerLevel level, java.util.Deque<BlockPos> todo) {
    }

    /**
     * Filled by iceberg and drained by tickWorld, 3000 positions per build per call.
     */
    private static final List<Build> BUILDS = new ArrayList<>();

    /**
     * Lazily creates the state, so callers never see null; phosphor reads STATES directly so that
     * it does not create entries.
     */
    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    private static PowerData data(Player p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    /**
     * Sends a translated action-bar message (overlay flag true) whose key is prefixed with the
     * power's language namespace.
     */
    private static void say(ServerPlayer p, String key, Object... args) {
        p.displayClientMessage(
                net.minecraft.network.chat.Component.translatable(
                        "power.galriria.halfhot." + key, args), true);
    }

    /**
     * True only when the player holds both One For All and this power, and the One For All variant
     * is not the embers variant; a missing variant counts as the empty string.
     */
    public static boolean singularity(Player p) {
        PowerData d = data(p);
        return d.hasPowerId(Power.ONE_FOR_ALL.id())
                && d.hasPowerId(Power.HALF_COLD_HALF_HOT.id())
                && !OneForAllWielder.isEmbers(d.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(""));
    }

    /**
     * Gauge span in points: 1000 under singularity, 100 otherwise.
     */
    public static float limit(Player p) {
        return singularity(p) ? 1000f : 100f;
    }

    /**
     * Balance is stored as a fraction of the limit, so a balance of -0.2 reads as -20 points
     * normally and as -200 under singularity.
     */
    public static float gauge(Player p) {
        return data(p).getBalance() * limit(p);
    }

    // strain is the ABS of a signed gauge, read directly
    public static float strain(PowerData data) {
        // Works on the raw stored fraction without scaling by limit, so a balance of -0.2 gives
        // 0.2 whatever the limit is.
        return Math.abs(data.getBalance());
    }

    /**
     * Abilities routed through execute as single presses.
     */
    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.HC_GLACIAL || a == PowerAbility.HC_SHOCK || a == PowerAbility.HC_ULTIMATE;
    }

    /**
     * Abilities routed through held as press-and-release inputs.
     */
    public static boolean ownsHeld(PowerAbility a) {
        return a == PowerAbility.HALF_ICE_SLIDE || a == PowerAbility.HC_HELLFIRE;
    }

    /**
     * Points are given in gauge units: -20 divided by limit 100 adds -0.2 to the balance, which
     * reads back as -20; under singularity -20/1000 adds -0.02, which again reads as -20.
     */
    private static void push(ServerPlayer p, float points) {
        State s = of(p);
        PowerData d = data(p);
        // The reset is not synced here; tick syncs every 10 ticks.
        if (s.phosphor > 0) { // the avatar trance pins the needle
            d.setBalance(0f);
            return;
        }
        d.addBalance(points / limit(p));
        PowerManager.sync(p);
    }

    /**
     * Crouching picks the alternate move of each pair; the ultimate only opens the choice wheel
     * and returns false, and the cooldown is set later in choose.
     */
    public static boolean execute(ServerPlayer p, PowerAbility a, int slot) {
        boolean crouch = p.isShiftKeyDown();
        boolean z;
        switch (a) {
            case HC_GLACIAL -> z = crouch ? iceberg(p) : stalagmites(p);
            case HC_SHOCK -> z = crouch ? shatterStrike(p) : updraft(p);
            case HC_ULTIMATE -> { GalririaNetwork.openGammaWheel(p, WHEEL); z = false; }
            default -> z = false;
        }
        return z;
    }

    /**
     * Drives the slide and torrent toggles that tick reads; a crouch press instead fires a
     * one-shot move and never sets the toggle.
     */
    public static void held(ServerPlayer p, PowerData d, int slot, boolean down) {
        PowerAbility a = PowerManager.effectiveAbilities(p, Power.HALF_COLD_HALF_HOT).get(slot);
        // Release always clears the toggle, even while on cooldown, so a move cannot stay stuck
        // on.
        if (!down) {
            d.setToggle(slot, false);
            return;
        }
        // A press during cooldown is ignored, so neither a toggle nor a one-shot starts.
        if (d.getCooldown(slot) > 0) return;
        if (p.isShiftKeyDown()) {
            boolean did = a == PowerAbility.HALF_ICE_SLIDE ? glacialRamp(p) : focusedJet(p);
            // Cooldowns are in ticks: 40 after the ramp, 30 after the jet.
            if (did) d.setCooldown(slot, a == PowerAbility.HALF_ICE_SLIDE ? 40 : 30);
            return;
        }
        // Plain press: the continuous move runs every tick until release.
        d.setToggle(slot, true);
    }

    /**
     * Each tick the toggle is on, it lays an ice path and pushes 0.3 points cold, which is 6
     * points per second.
     */
    private static void slide(ServerPlayer p, PowerData d) {
        if (!d.toggleFor(Power.HALF_COLD_HALF_HOT.id(), SLOT_SLIDE)) return;
        Ice.layPath(p);
        push(p, -0.3f);
    }

    /**
     * Builds a rising ice ramp ten blocks long and three wide in the flat look direction.
     */
    private static boolean glacialRamp(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 flat = flatLook(p);
        // Horizontal vector perpendicular to flat, used to step across the ramp's width.
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        BlockPos start = p.blockPosition();
        for (int i = 1; i <= 10; i++) {
            Vec3 row = Vec3.atBottomCenterOf(start).add(flat.scale(i));
            for (int w = -1; w <= 1; w++) {
                BlockPos col = BlockPos.containing(row.add(side.scale(w)));
                // Each column is two blocks thick and one block higher per row: row 1 fills height
                // 0, row 2 heights 0-1, row 3 heights 1-2, and so on up to row 10 at heights 8-9.
                for (int h = Math.max(0, i - 2); h < i; h++) {
                    Ice.freeze(level, col.above(h), true);
                }
            }
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, p.getX() + flat.x * 5, p.getY() + 3, p.getZ() + flat.z * 5,
                60, 2.0, 2.5, 2.0, 0.03);
        level.playSound(null, p.blockPosition(), SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.2f, 0.6f);
        ActionFx.send(p, ActionFx.HC_STOMP, 10);
        push(p, -15f);
        return true;
    }

    /**
     * Freezes a target in place for the given ticks: slowness amplifier 254, zero jump, frozen
     * visuals, and a HELD entry that tickWorld uses to restore the jump.
     */
    private static void hold(LivingEntity t, int ticks) {
        // Amplifier 254 is far above the 200 threshold that isHeld accepts, so isHeld also
        // recognises the hold through the effect alone.
        t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 254, false, false, true));
        // ADD_MULTIPLIED_TOTAL by -1.0 multiplies the final jump strength by zero; reusing one id
        // means a second hold updates the modifier and does not stack it.
        t.getAttribute(Attributes.JUMP_STRENGTH).addOrUpdateTransientModifier(new AttributeModifier(
                HELD_JUMP, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Pushes frozen ticks 20 past the full-freeze threshold but never lowers an existing
        // higher value.
        t.setTicksFrozen(Math.max(t.getTicksFrozen(), t.getTicksRequiredToFreeze() + 20));
        // The expiry is measured in the target's own level time and overwrites any earlier entry,
        // so re-holding extends or shortens the hold to the new length.
        HELD.put(t.getId(), t.level().getGameTime() + ticks);
    }

    /**
     * A target counts as held while its HELD time is still in the future, or while it has slowness
     * at amplifier 200 or more from any source.
     */
    public static boolean isHeld(LivingEntity t) {
        Long until = HELD.get(t.getId());
        return (until != null && until > t.level().getGameTime())
                || (t.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                    && t.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier() >= 200);
    }

    /**
     * Raises a field of short ice spikes 2 to 16 blocks ahead in a strip three wide, and damages
     * and holds every living entity along it.
     */
    private static boolean stalagmites(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 flat = flatLook(p);
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        for (int i = 2; i <= 16; i++) {
            Vec3 row = p.position().add(flat.scale(i));
            for (int w = -1; w <= 1; w++) {
                BlockPos ground = Ice.groundAt(level, BlockPos.containing(row.add(side.scale(w))));
                // The random height is drawn before the skip test, so skipped columns still
                // consume random numbers.
                int tall = 1 + level.random.nextInt(3);
                // Keeps only columns where i+w is even, giving a checkerboard; i is at least 2 and
                // w at least -1, so the sum is never negative.
                if ((i + w) % 2 != 0) continue;
                for (int h = 1; h <= tall; h++) {
                    // Only the bottom block of each spike gets true as its last argument.
                    Ice.freeze(level, ground.above(h), h == 1);
                }
            }
            level.sendParticles(ParticleTypes.SNOWFLAKE, row.x, row.y + 0.5, row.z, 6, 1, 0.4, 1, 0.02);
        }
        Vec3 a = p.position().add(flat.scale(2));
        Vec3 b = p.position().add(flat.scale(16));
        // The box spans the corners 2 and 16 blocks ahead, so a diagonal look covers a wider area
        // than the spike strip itself.
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(a, b).inflate(1.8, 2.0, 1.8),
                other -> other != p && other.isAlive())) {
            // Clearing hurt invulnerability lets this hit land even right after another hit.
            t.invulnerableTime = 0;
            t.hurt(level.damageSources().magic(), 9f);
            hold(t, 80);
        }
        level.playSound(null, p.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2f, 0.6f);
        ActionFx.send(p, ActionFx.HC_STOMP, 10);
        push(p, -20f);
        return true;
    }

    /**
     * Raises a conical ice mountain centred ahead of the player, holds everything under it, and
     * under singularity also deals 60 magic damage.
     */
    private static boolean iceberg(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        boolean ofa = singularity(p);
        int size = ofa ? 50 : 15;
        // Integer division: size 15 gives half 7 and a footprint about 15 blocks across; size 50
        // gives half 25.
        int half = size / 2;
        Vec3 flat = flatLook(p);
        // Centres the cone half+2 blocks ahead, 9 blocks for the base size, so the player stands
        // outside its base.
        Vec3 c = p.position().add(flat.scale(half + 2));
        BlockPos centre = BlockPos.containing(c);
        java.util.Deque<BlockPos> todo = new java.util.ArrayDeque<>();
        // Seeding from the centre's packed position means the same centre always yields the same
        // shape.
        java.util.Random r = new java.util.Random(centre.asLong());
        // a rough cone rising from the ground, with random height jitter and occasional crags
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                // d is the normalised horizontal distance from the centre, from 0 at the middle to
                // 1 at the rim; columns beyond the rim are skipped, which makes the base round.
                double d = Math.sqrt(dx * dx + dz * dz) / half;
                if (d > 1) continue;
                // At the centre of a size-15 berg the peak is 15 × 1 × (0.7 to 1.15), which is
                // 10.5 to 17.25 blocks, and it falls off toward zero at the rim.
                double peak = size * Math.pow(1 - d, 0.75) * (0.7 + r.nextDouble() * 0.45);
                if (r.nextInt(7) == 0) peak *= 1.25;    // crag
                BlockPos ground = Ice.groundAt(level, centre.offset(dx, 3, dz));
                // Positions are only collected here, so the block count is known before any block
                // is changed.
                for (int h = 1; h <= (int) peak; h++) todo.add(ground.above(h));
            }
        }
        AABB box = new AABB(c.add(-half, -2, -half), c.add(half, size, half));
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, box,
                other -> other != p && other.isAlive())) {
            // Trims the box query to the round footprint by horizontal distance from the centre.
            if (t.position().subtract(c).multiply(1, 0, 1).length() > half) continue;
            hold(t, 200);
            if (ofa) {
                t.invulnerableTime = 0;
                t.hurt(level.damageSources().magic(), 60f);
            }
        }
        // Fewer than 4000 blocks are frozen at once; a larger berg, which is typical under
        // singularity, is handed to tickWorld to spread the block updates across ticks.
        if (todo.size() < 4000) {
            for (BlockPos pos : todo) Ice.freeze(level, pos, true);
        } else {
            BUILDS.add(new Build(level, todo)); // the rest lands over the next ticks.
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + half, c.z, ofa ? 600 : 200, half, half, half, 0.05);
        level.playSound(null, p.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 2f, 0.4f);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1f, 0.5f);
        ActionFx.send(p, ActionFx.HC_STOMP, 14);
        push(p, -60f);
        return true;
    }

    /**
     * Runs each tick while the torrent toggle is on: flame particles every tick, melting and
     * damage every fourth tick, and 0.5 points of heat per tick, which is 10 per second.
     */
    private static void torrent(ServerPlayer p, PowerData d) {
        if (!d.toggleFor(Power.HALF_COLD_HALF_HOT.id(), SLOT_TORRENT)) return;
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.HC_TORRENT, 4);
        // The jet starts slightly below eye height.
        Vec3 eye = p.getEyePosition().add(0, -0.2, 0); 
        Vec3 look = p.getLookAngle();
        for (int i = 0; i < 6; i++) {
            // Each of the six particles gets a random spread around the look direction; count 0
            // makes the final arguments a velocity and 0.6 a speed, not an area spread.
            Vec3 dir = look.add((level.random.nextDouble() - 0.5) * 0.7,
                    (level.random.nextDouble() - 0.5) * 0.4,
                    (level.random.nextDouble() - 0.5) * 0.7).normalize();
            level.sendParticles(ParticleTypes.FLAME, eye.x + look.x, eye.y + look.y, eye.z + look.z, 0,
                    dir.x, dir.y, dir.z, 0.6);
        }
        boolean wreck = GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level);
        if (p.tickCount % 4 == 0) {
            for (int step = 1; step <= 10; step++) {
                Vec3 at = eye.add(look.scale(step));
                // The half-width grows with distance: steps 1 to 3 clear a 3×3 box, steps 4 to 7 a
                // 5×5 box, and steps 8 to 10 a 7×7 box, each three blocks tall.
                int spread = 1 + step / 4; // widening jet
                BlockPos mid = BlockPos.containing(at);
                // betweenClosed reuses one mutable position, so each position is made immutable
                // before it is written.
                for (BlockPos q : BlockPos.betweenClosed(mid.offset(-spread, -1, -spread), mid.offset(spread, 1, spread))) {
                    BlockState st = level.getBlockState(q);
                    if (st.is(Blocks.ICE) || st.is(Blocks.PACKED_ICE) || st.is(Blocks.BLUE_ICE)) {
                        level.setBlock(q.immutable(), Blocks.WATER.defaultBlockState(), 3);
                    } else if (st.is(Blocks.SNOW) || st.is(Blocks.SNOW_BLOCK) || st.is(Blocks.POWDER_SNOW)) {
                        level.setBlock(q.immutable(), Blocks.AIR.defaultBlockState(), 3);
                    } else if (wreck && (st.is(BlockTags.LEAVES) || st.is(BlockTags.LOGS) || st.is(BlockTags.PLANKS))
                            && level.random.nextInt(3) == 0) {
                        level.setBlock(q.immutable(), Blocks.FIRE.defaultBlockState(), 3);
                    }
                }
            }
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(10.0),
                    other -> other != p && other.isAlive())) {
                Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(eye);
                // Hits only targets whose body centre lies within 10.5 blocks and whose direction
                // from the eye has a dot product with the look of at least 0.75, a cone about 41
                // degrees wide on each side.
                if (to.length() > 10.5 || to.normalize().dot(look) < 0.75) continue;
                t.invulnerableTime = 0;
                t.hurt(level.damageSources().playerAttack(p), 3f);
                t.igniteForSeconds(6);
            }
        }
        if (p.tickCount % 10 == 0) {
            level.playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.7f, 0.8f);
        }
        push(p, 0.5f);
    }

    /**
     * Fires a one-shot beam. The base version stops at the first block and hits only the nearest
     * entity on the ray. Under singularity it passes through blocks, hits every entity on the ray
     * and may bore a tunnel.
     */
    private static boolean focusedJet(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        boolean ofa = singularity(p);
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double range = ofa ? 64 : 40;
        Vec3 end = eye.add(look.scale(range));
        // Shortening end here also limits the entity search box and the drawn beam to the block
        // hit.
        if (!ofa) { // only the base jet stops at blocks.
            BlockHitResult hit = level.clip(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (hit.getType() == HitResult.Type.BLOCK) end = hit.getLocation();
        }
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(ofa ? 1.6 : 0.8),
                other -> other != p && other.isAlive())) {
            // Ray test against each box widened by 0.3, or by 1.2 under singularity, so a beam
            // that passes close still counts as a hit.
            java.util.Optional<Vec3> clip = t.getBoundingBox().inflate(ofa ? 1.2 : 0.3).clip(eye, end);
            if (clip.isEmpty()) continue;
            double dd = clip.get().distanceTo(eye);
            if (ofa) {
                t.invulnerableTime = 0;
                t.hurt(level.damageSources().magic(), 40f);
                t.igniteForSeconds(8);
            } else if (dd < bestD) { // base hits one: the first in line.
                bestD = dd;
                best = t;
            }
        }
        if (best != null) {
            best.invulnerableTime = 0;
            best.hurt(level.damageSources().magic(), 16f);
            best.igniteForSeconds(6);
            // The visible beam is cut off at the struck entity.
            end = eye.add(look.scale(bestD));
        }
        // Under singularity the beam carves a tunnel only when the explosions destruction rule
        // allows it.
        if (ofa && GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level)) {
            // a three-wide bore along the beam to full range.
            Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
            // side is horizontal and perpendicular to the look, and up is perpendicular to both,
            // so together they span the beam's cross-section.
            Vec3 up = side.cross(look).normalize();
            for (double s = 1.0; s <= range; s += 0.5) {
                Vec3 at = eye.add(look.scale(s));
                for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                    BlockPos q = BlockPos.containing(at.add(side.scale(a)).add(up.scale(b)));
                    BlockState st = level.getBlockState(q);
                    // Air is skipped, and so are bedrock, end portal frames, barriers and command
                    // blocks, which are never removed.
                    if (st.isAir() || st.is(Blocks.BEDROCK) || st.is(Blocks.END_PORTAL_FRAME)
                            || st.is(Blocks.BARRIER) || st.is(Blocks.COMMAND_BLOCK)) continue;
                    level.setBlock(q, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // the visible beam: particles every 0.4 blocks.
        double len = eye.distanceTo(end);
        // The beam starts 0.6 blocks out so that particles do not cover the player's own view.
        for (double s = 0.6; s < len; s += 0.4) {
            Vec3 at = eye.add(look.scale(s));
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, ofa ? 3 : 1,
                    ofa ? 0.5 : 0.03, ofa ? 0.5 : 0.03, ofa ? 0.5 : 0.03, 0.0);
            if (ofa) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 2, 0.6, 0.6, 0.6, 0.01);
            } else if ((int) (s * 10) % 3 == 0) {
                level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
        level.playSound(null, p.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
                1.2f, ofa ? 0.5f : 1.4f);
        if (ofa) {
            level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, 1.5f, 1.6f);
        }
        ActionFx.send(p, ActionFx.HC_JET, 10);
        push(p, 25f);
        return true;
    }

    /**
     * Launches every living entity near the player straight up with vertical speed 2.2 and keeps
     * the horizontal motion; the filter does not exclude the player, so the caster rises too.
     */
    private static boolean updraft(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(4.0, 1.5, 4.0),
                other -> other.isAlive())) {
            t.setDeltaMovement(t.getDeltaMovement().x, 2.2, t.getDeltaMovement().z);
            // hurtMarked makes the server send the new velocity to clients.
            t.hurtMarked = true;
            t.fallDistance = 0;
        }
        // The caster's own client is told its new motion directly, so the launch applies to the
        // player as well.
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
        // Gives fall-damage grace for the landing; 160 is passed as the duration.
        PowerManager.graceFall(p, 160);
        for (int y = 0; y < 6; y++) {
            level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + y * 0.6, p.getZ(), 8, 1.2, 0.2, 1.2, 0.05);
            level.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + y * 0.6, p.getZ(), 4, 1, 0.2, 1, 0.02); 
        }
        level.playSound(null, p.blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 1.5f, 0.7f);
        ActionFx.send(p, ActionFx.HC_STOMP, 8);
        push(p, 20f);
        return true;
    }

    /**
     * Hits the target in front; a held target, or any target under singularity, takes a
     * thermal-shock hit that ends the hold.
     */
    private static boolean shatterStrike(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        LivingEntity t = Fantastic.target(p, 4.0);
        ActionFx.send(p, ActionFx.HC_PUNCH, 10);
        // A miss still returns true, so it counts as a use.
        if (t == null) {
            level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_NODAMAGE,
                    SoundSource.PLAYERS, 1.0f, 0.8f);
            return true;
        }
        boolean ofa = singularity(p);
        // Shock applies either under singularity or when the target is already held.
        boolean shock = ofa || isHeld(t);
        t.invulnerableTime = 0;
        if (ofa) {
            t.hurt(level.damageSources().magic(), 36f);
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack armour = t.getItemBySlot(slot);
                if (armour.isEmpty()) continue;
                // Under singularity each armour piece is deleted outright and is not dropped; only
                // item particles are left.
                t.setItemSlot(slot, ItemStack.EMPTY);
                level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                                ParticleTypes.ITEM, armour),
                        t.getX(), t.getY() + 1, t.getZ(), 20, 0.4, 0.5, 0.4, 0.15);
            }
        } else if (shock) {
            t.hurt(level.damageSources().playerAttack(p), 27f);
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack armour = t.getItemBySlot(slot);
                // A held target without singularity has each damageable armour piece damaged by
                // its full durability, which breaks it.
                if (armour.isDamageableItem()) armour.hurtAndBreak(armour.getMaxDamage(), t, slot); 
            }
        } else {
            t.hurt(level.damageSources().playerAttack(p), 9f);
        }
        Vec3 dir = t.position().subtract(p.position()).multiply(1, 0, 1).normalize();
        // Knockback is horizontal away from the player with a 0.3 lift; its speed doubles from 0.7
        // to 1.4 on a shock.
        t.setDeltaMovement(dir.scale(shock ? 1.4 : 0.7).add(0, 0.3, 0));
        t.hurtMarked = true;
        Vec3 at = t.position().add(0, t.getBbHeight() * 0.5, 0);
        // A shock ends the hold at once: the HELD entry, the slowness (any slowness) and the jump
        // modifier are all removed.
        if (shock) {
            HELD.remove(t.getId());
            t.removeEffect(MobEffects.MOVEMENT_SLOWDOWN); 
            t.getAttribute(Attributes.JUMP_STRENGTH).removeModifier(HELD_JUMP);
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0.0);
            level.sendParticles(FROST_DUST, at.x, at.y, at.z, 30, 0.5, 0.5, 0.5, 0.0);
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 30, 0.5, 0.5, 0.5, 0.1);
            level.playSound(null, t.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS,
                    1.5f, 0.5f);
            say(p, ofa ? "perfect_shock" : "thermal_shock");
        }
        level.playSound(null, t.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        return true;
    }

    /**
     * Handles the ultimate-wheel pick. Option 0 casts heatwave with a 1200-tick cooldown; any
     * other value starts the phosphor trance with a 1800-tick cooldown.
     */
    public static void choose(ServerPlayer p, int option) {
        PowerData d = data(p);
        int slot = PowerManager.effectiveAbilities(p, Power.HALF_COLD_HALF_HOT).indexOf(PowerAbility.HC_ULTIMATE);
        // Does nothing if the ultimate is not among the player's effective abilities or is still
        // cooling down, so a duplicate pick cannot fire twice.
        if (slot < 0 || d.getCooldown(slot) > 0) return;
        // The cooldown is set on the slot where the ultimate sits, found by searching the ability
        // list.
        if (option == 0) {
            heatwave(p);
            d.setCooldown(slot, 1200);
        } else {
            State s = of(p);
            s.phosphor = PHOSPHOR_TICKS;
            d.setBalance(0f);
            d.setCooldown(slot, 1800);
            p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 1.5f, 0.6f);
            say(p, singularity(p) ? "avatar" : "phosphor");
        }
        PowerManager.sync(p);
    }

    /**
     * Deals damage and knockback within 30 blocks that fall off with distance, may set off nine
     * explosions, and resets the balance and both extreme states.
     */
    private static void heatwave(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 c = p.position();
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(30), other -> other != p && other.isAlive()
                        && other.distanceTo(p) <= 30)) {
            // Falloff factor: at distance 0, k is 1 and damage is 12 + 38 = 50; at 30 blocks, k is
            // 0.0625 and damage is about 14.4.
            double k = 1 - t.distanceTo(p) / 32.0; 
            t.invulnerableTime = 0;
            t.hurt(level.damageSources().playerAttack(p), (float) (12 + 38 * k));
            Vec3 out = t.position().subtract(c).normalize(); // straight away from the centre.
            // Outward speed is 1.5 + 2k, from 3.5 up close down to about 1.6 at the edge, plus 0.6
            // upward.
            t.setDeltaMovement(out.scale(1.5 + 2 * k).add(0, 0.6, 0));
            t.hurtMarked = true;
            // Both fire and freeze are cleared on each target caught in the wave.
            t.clearFire();
            t.setTicksFrozen(0);
        }
        if (GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level)) {
            // one blast at the centre, eight on a ring around it.
            for (int i = 0; i < 9; i++) {
                // i = 0 is the centre blast of power 14; i = 1 to 8 are power-9 blasts at radius
                // 16, placed at i/9 of a full turn, that is at 40, 80 and up to 320 degrees.
                double a = i / 9.0 * Math.PI * 2, r = i == 0 ? 0 : 16;
                level.explode(p, null, null, c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r,
                        i == 0 ? 14f : 9f, false, Level.ExplosionInteraction.MOB);
            }
        }
        for (int ring = 1; ring <= 6; ring++) {
            double r = ring * 5.0;
            // Particle count grows with the radius, 8 per block: 40 on the 5-block ring up to 240
            // on the 30-block ring; even rings use frost dust, odd rings flame.
            int n = (int) (r * 8);
            for (int i = 0; i < n; i++) {
                double a = (double) i / n * Math.PI * 2;
                double x = c.x + Math.cos(a) * r, z = c.z + Math.sin(a) * r;
                level.sendParticles(ring % 2 == 0 ? FROST_DUST : ParticleTypes.FLAME, x, c.y + 0.5, z,
                        1, 0, 0.3, 0, 0.02);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 1, c.z, 3, 2, 1, 2, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3f, 0.5f);
        // Unlike push, this writes zero directly and so still applies during a trance.
        data(p).setBalance(0f);
        State s = of(p);
        s.frozen = false; // state of balance, not state of matter
        s.cooked = false;
        ActionFx.send(p, ActionFx.HC_STOMP, 16);
    }

    /**
     * Reads STATES without creating an entry, so querying a player who has never used the power
     * leaves no state behind.
     */
    public static boolean phosphor(Player p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.phosphor > 0;
    }

    /**
     * While the trance is on, every melee hit cold-flames the victim, and at most once per 10
     * ticks it also sweeps a frontal arc.
     */
    public static void onHit(Player attacker, LivingEntity victim, DamageSource src) {
        // Only hits where the player is the direct entity count, so projectiles the player fired
        // do not trigger it.
        if (!(attacker instanceof ServerPlayer p) || !phosphor(p) || src.getDirectEntity() != p) return;
        ServerLevel level = p.serverLevel();
        coldflame(victim);
        long now = level.getGameTime();
        State s = of(p);
        // Sweep throttle: once cold-flamed, a hit within 10 game ticks of the last sweep ends
        // here.
        if (now - s.lastSweep < 10) return;
        s.lastSweep = now;
        Vec3 look = p.getLookAngle().multiply(1, 0, 1).normalize();
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(4.0, 1.0, 4.0),
                other -> other != p && other != victim && other.isAlive())) {
            Vec3 to = t.position().subtract(p.position()).multiply(1, 0, 1);
            // Sweep targets must lie within 4.5 blocks horizontally and have a dot product of at
            // least 0.2 with the flat look, roughly 78 degrees to each side; the victim is
            // excluded because it has already been cold-flamed.
            if (to.length() > 4.5 || to.normalize().dot(look) < 0.2) continue;
            t.invulnerableTime = 0;
            t.hurt(level.damageSources().playerAttack(p), 10f);
            coldflame(t);
        }
        Vec3 e = p.getEyePosition();
        // Thirteen points spaced 0.17 radians apart, about ±1 radian around the look, 3 blocks
        // from the eye; flames alternate between the two colours.
        for (int i = -6; i <= 6; i++) { // the fan: a blade of flame and cold...
            double a = Math.atan2(look.z, look.x) + i * 0.17, d = 3.0;
            double x = e.x + Math.cos(a) * d, z = e.z + Math.sin(a) * d;
            level.sendParticles((i & 1) == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                    x, e.y - 0.4, z, 2, 0.1, 0.1, 0.1, 0.0);
            level.sendParticles(FROST_DUST, x, e.y - 0.4, z, 1, 0.1, 0.1, 0.1, 0.0);
        }
        level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                1.0f, 0.6f);
    }

    /**
     * A combined cold-and-hot hit: a 40-tick hold, 5 seconds of fire and 4 magic damage, with
     * particles only when the entity is in a server level.
     */
    private static void coldflame(LivingEntity t) {
        hold(t, 40);
        t.igniteForSeconds(5);
        t.invulnerableTime = 0;
        t.hurt(t.damageSources().magic(), 4f);
        if (t.level() instanceof ServerLevel level) {
            Vec3 at = t.position().add(0, t.getBbHeight() * 0.5, 0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 10, 0.3, 0.4, 0.3, 0.02);
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 10, 0.3, 0.4, 0.3, 0.02);
            level.sendParticles(FROST_DUST, at.x, at.y, at.z, 10, 0.3, 0.4, 0.3, 0.0);
        }
    }

    /**
     * Damage immunity applies only while the trance and singularity are both active; it then
     * covers kinetic damage as ShockAbsorption judges it, fire, magic, indirect magic and
     * freezing.
     */
    public static boolean avatarBlocks(Player p, DamageSource src) {
        if (!(phosphor(p) && singularity(p))) return false;
        return ShockAbsorption.kinetic(src)
                || src.is(DamageTypeTags.IS_FIRE)
                || src.is(DamageTypes.MAGIC)
                || src.is(DamageTypes.INDIRECT_MAGIC)
                || src.is(DamageTypeTags.IS_FREEZING);
    }

    /**
     * Per-player server tick. The continuous moves run first, then the trance, then the extreme
     * handling for the current gauge, then the periodic client updates.
     */
    public static void tick(ServerPlayer p, PowerData d) {
        State s = of(p);
        ServerLevel level = p.serverLevel();
        boolean ofa = singularity(p);
        // Both continuous moves run before the trance check, so their heat or cold is added this
        // tick only when no trance is active.
        slide(p, d);
        torrent(p, d);
        if (s.phosphor > 0) {
            s.phosphor--;
            // The balance is re-zeroed each trance tick and both penalties are lifted.
            d.setBalance(0f);
            s.frozen = false;
            s.cooked = false;
            double a = p.tickCount * 0.35;
            for (int i = 0; i < 2; i++) { // twin spiral around the player
                // Each strand's height cycles through 1.8 blocks above the feet; the two strands
                // are offset by half a turn and by 0.9 blocks.
                double b = a + i * Math.PI, y = p.getY() + 0.2 + ((p.tickCount * 0.08 + i * 0.9) % 1.8);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX() + Math.cos(b) * 0.6, y,
                        p.getZ() + Math.sin(b) * 0.6, 1, 0, 0, 0, 0.0);
                level.sendParticles(i == 0 ? ParticleTypes.FLAME : FROST_DUST,
                        p.getX() + Math.cos(b + 1.5) * 0.6, y, p.getZ() + Math.sin(b + 1.5) * 0.6, 1, 0, 0, 0, 0.0);
            }
            // Under singularity, entities touching the player (box widened by 0.8) take 8 magic
            // damage plus a cold-flame every 10 ticks.
            if (ofa && p.tickCount % 10 == 0) {
                for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(0.8),
                        other -> other != p && other.isAlive())) {
                    t.invulnerableTime = 0;
                    t.hurt(level.damageSources().magic(), 8f);
                    coldflame(t);
                }
            }
            // The end message is sent on the tick the countdown reaches zero.
            if (s.phosphor == 0) say(p, "phosphor_end");
        }
        float g = gauge(p);
        float lim = limit(p);
        if (ofa) {
            s.frozen = false;
            s.cooked = false;
            // An extreme counts within half a point of the limit: at or below -999.5 is cold, at
            // or above 999.5 is hot, and anything else is 0.
            int side = g <= -lim + 0.5f ? -1 : g >= lim - 0.5f ? 1 : 0;
            // A rewrite starts only on entering an extreme or switching sides; staying at the same
            // extreme does not restart it.
            if (side != 0 && side != s.extreme) {
                s.override = 0;
                s.overrideSide = side;
                say(p, side < 0 ? "absolute_zero" : "critical_mass");
            }
            s.extreme = side;
            climate(p, s);
        } else {
            // deep freeze / heatstroke, with a hysteresis band before they wear off
            if (g <= -100f && !s.frozen) { s.frozen = true; say(p, "deep_freeze"); }
            else if (s.frozen && g > -80f) s.frozen = false;
            if (g >= 100f && !s.cooked) { s.cooked = true; say(p, "heatstroke"); }
            else if (s.cooked && g < 80f) s.cooked = false;
            // Deep freeze keeps frozen ticks above the threshold, refreshes slowness and mining
            // fatigue every 10 ticks, and deals 1.5 generic damage each second.
            if (s.frozen) {
                // Deep freeze holds frozen ticks 10 past the full-freeze threshold so the frozen
                // visual stays on.
                p.setTicksFrozen(Math.max(p.getTicksFrozen(), p.getTicksRequiredToFreeze() + 10));
                if (p.tickCount % 10 == 0) {
                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2, false, false, true));
                    p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 30, 1, false, false, true));
                }
                if (p.tickCount % 20 == 0) p.hurt(level.damageSources().generic(), 1.5f);
                if (p.tickCount % 4 == 0) {
                    level.sendParticles(ParticleTypes.SNOWFLAKE, p.getX(), p.getY() + 1, p.getZ(),
                            3, 0.35, 0.6, 0.35, 0.01);
                }
            }
            if (s.cooked) {
                if (p.tickCount % 10 == 0) p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0, false, false, false));
                if (p.tickCount % 20 == 0) p.hurt(level.damageSources().generic(), 1.5f);
                if (p.tickCount % 4 == 0) {
                    level.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + 1, p.getZ(),
                            3, 0.35, 0.6, 0.35, 0.01);
                }
            }
        }
        // Full power data is synced every 10 ticks, which also carries any balance changes made
        // without a sync.
        if (p.tickCount % 10 == 0) {
            PowerManager.sync(p);
        }
        if (p.tickCount % 10 == 0) {
            // The cold fraction is sent as a whole-number percentage: a balance of -0.35 sends 35,
            // and values up to 0.02 send nothing.
            float cold = Math.max(0f, -d.getBalance()); // as a fraction
            if (cold > 0.02f) ActionFx.send(p, ActionFx.HC_FROST, 20, Math.round(cold * 100));
        }
        // Bit flags for the client gauge: 1 frozen, 2 cooked, 4 trance, 8 singularity.
        int flags = (s.frozen ? 1 : 0) | (s.cooked ? 2 : 0) | (s.phosphor > 0 ? 4 : 0) | (ofa ? 8 : 0);
        // The gauge packet goes only to this player's own connection, every 5 ticks.
        if (p.tickCount % 5 == 0) {
            p.connection.send(new ActionFxS2C(p.getId(), ActionFx.HC_GAUGE, 20,
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, flags));
        }
    }

    /**
     * Runs one tick of a climate rewrite: it samples 400 random columns within a circle and
     * changes the top block of each, freezing on the cold side and burning on the hot side.
     */
    private static void climate(ServerPlayer p, State s) {
        // Nothing is running unless tick started a rewrite by setting override to 0.
        if (s.override < 0) return;
        ServerLevel level = p.serverLevel();
        // If the weather destruction rule forbids it, the rewrite is cancelled outright rather
        // than paused.
        if (!GalririaRules.allows(GalririaRules.Destruction.WEATHER, level)) {
            s.override = -1; return;
        }
        BlockPos c = p.blockPosition();
        // The cold side reaches a radius of 50 blocks and the hot side 24.
        int r = s.overrideSide < 0 ? 50 : 24;
        for (int i = 0; i < 400; i++) { // sampled, not filled
            int dx = level.random.nextInt(r * 2 + 1) - r, dz = level.random.nextInt(r * 2 + 1) - r;
            // Samples from the square that fall outside the circle are dropped, so fewer than 400
            // columns change per tick.
            if (dx * dx + dz * dz > r * r) continue;
            // top is the first free space above the motion-blocking surface, and under is the
            // surface block itself.
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, c.offset(dx, 0, dz));
            BlockPos under = top.below();
            BlockState st = level.getBlockState(under);
            // Hot side: surface water evaporates to air, cobblestone melts to lava, and otherwise
            // there is a 1-in-6 chance of fire where fire can survive.
            if (s.overrideSide > 0) {
                if (st.is(Blocks.WATER)) {
                    level.setBlock(under, Blocks.AIR.defaultBlockState(), 3);
                    level.sendParticles(ParticleTypes.CLOUD, under.getX() + 0.5, under.getY() + 1,
                            under.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.02);
                } else if (st.is(Blocks.COBBLESTONE)) {
                    level.setBlock(under, Blocks.LAVA.defaultBlockState(), 3);
                } else if (level.random.nextInt(6) == 0 && level.getBlockState(top).isAir()
                        && Blocks.FIRE.defaultBlockState().canSurvive(level, top)) {
                    level.setBlock(top, Blocks.FIRE.defaultBlockState(), 3);
                }
            } else {
                // Cold side: lava becomes obsidian, water becomes ice through Ice.freezeAs, and
                // otherwise snow of 2 to 5 layers is placed where snow can survive.
                if (st.is(Blocks.LAVA)) {
                    level.setBlock(under, Blocks.OBSIDIAN.defaultBlockState(), 3);
                } else if (st.is(Blocks.WATER)) {
                    Ice.freezeAs(level, under, Blocks.ICE.defaultBlockState());
                } else if (level.getBlockState(top).isAir() && Blocks.SNOW.defaultBlockState().canSurvive(level, top)) {
                    level.setBlock(top, Blocks.SNOW.defaultBlockState().setValue(
                            net.minecraft.world.level.block.SnowLayerBlock.LAYERS, 2 + level.random.nextInt(4)), 3);
                }
            }
        }
        // Ambient particles every 20 rewrite ticks: a broad snowfall on the cold side, lava drips
        // on the hot side.
        if (s.overrideSide < 0 && s.override % 20 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, p.getX(), p.getY() + 6, p.getZ(), 300, 20, 6, 20, 0.02);
        } else if (s.override % 20 == 0) {
            level.sendParticles(ParticleTypes.LAVA, p.getX(), p.getY() + 2, p.getZ(), 40, 10, 2, 10, 0.0);
        }
        // The rewrite ends after 100 ticks, about 5 seconds, by returning to -1.
        if (++s.override >= 100) s.override = -1;
    }

    /**
     * World-level tick: continues queued icebergs and restores the jump of targets whose hold has
     * expired.
     */
    public static void tickWorld() {
        Iterator<Build> it = BUILDS.iterator();
        while (it.hasNext()) {
            Build b = it.next();
            // At most 3000 positions per build per call; a build whose queue is empty is removed,
            // and others continue on the next call.
            for (int i = 0; i < 3000 && !b.todo().isEmpty(); i++) {
                Ice.freeze(b.level(), b.todo().poll(), true);
            }
            if (b.todo().isEmpty()) it.remove();
        }
        // Expiry is checked against overworld game time, while hold stamps each entry with the
        // target's own level time.
        if (!HELD.isEmpty() && ServerLifecycleHooks.getCurrentServer() != null) {
            long now = ServerLifecycleHooks.getCurrentServer().overworld().getGameTime();
            // A hold that has run out gives the jump back, in whichever level the target is.
            for (Map.Entry<Integer, Long> e : HELD.entrySet()) {
                // Each expired entry is looked up by entity id in every level, because the target
                // may have changed dimension.
                if (e.getValue() > now) continue;
                for (ServerLevel level : ServerLifecycleHooks.getCurrentServer().getAllLevels()) {
                    if (level.getEntity(e.getKey()) instanceof LivingEntity t) {
                        t.getAttribute(Attributes.JUMP_STRENGTH).removeModifier(HELD_JUMP);
                    }
                }
            }
            // Entries are dropped only 200 ticks after expiry, so the jump modifier removal above
            // repeats for those ticks.
            HELD.values().removeIf(t -> t < now - 200);
        }
    }

    /**
     * Drops the player's per-player state; the next of() call starts again from a fresh State with
     * no trance, extremes or running rewrite.
     */
    public static void forget(ServerPlayer p) {
        STATES.remove(p.getUUID());
    }

    /**
     * Horizontal unit look vector; looking almost straight up or down falls back to +Z so that
     * ramp and spike geometry never divide by zero.
     */
    private static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        return flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    /**
     * Any holder of this power counts, whatever its variant or singularity.
     */
    public static boolean immune(Player player) {
        return PowerManager.hasPower(player, Power.HALF_COLD_HALF_HOT);
    }

    /**
     * True only for players who hold this power; every other entity, including non-player mobs,
     * returns false.
     */
    public static boolean isQuirk(Entity e) {
        return e instanceof Player p && immune(p);
    }
}
