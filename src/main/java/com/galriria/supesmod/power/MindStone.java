/*
 * Server-side handlers for four Mind Stone powers, each driven from a ServerPlayer: a ray-cast
 * bolt, an area status-effect burst, mob control and a scan of the entity in view. bolt and
 * looking share one ray test: block collision first, then the nearest pickable entity along the
 * shortened ray. Control state lives in the static CONTROLLED map from player UUID to entity ids,
 * which control fills, tickControl trims, and releaseAll, clear and forget empty. read runs
 * tickControl before scan, and scan records the shown target in PowerData so that an empty result
 * is sent only once.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.item.AiChip;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mind Stone powers: a damaging bolt, an area mind break, control of up to
 * {@link #CONTROL_LIMIT} mobs, and a scan of the entity in view.
 */
public final class MindStone {
    public static final int SLOT_BOLT = 0;
    public static final int SLOT_BREAK = 1;
    public static final int SLOT_CONTROL = 2;

    /**
     * Returns true whenever the player owns the Mind Stone power, with no other condition.
     */
    public static boolean grantsFlight(PowerData data) {
        return data.hasPowerId(Power.MIND_STONE.id());
    }

    // ---- bolt: 48 blocks ----------------------------------------------------

    private static final double BOLT_RANGE = 48;
    private static final float BOLT_DAMAGE = 10; // five hearts

    public static boolean bolt(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(BOLT_RANGE));
        // Clipping against block colliders first shortens the ray to the first wall, so the entity
        // search below cannot reach through blocks; fluids are ignored.
        BlockHitResult wall = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
        // The search box is the ray's bounding box grown by one block on every side, and the
        // filter excludes the caster and dead or unpickable entities.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player, eye, end,
                new AABB(eye, end).inflate(1), e -> e != player && e.isPickable() && e.isAlive());
        Vec3 stop = hit != null ? hit.getLocation() : end;
        // Three particles per block with a floor of two steps: a target 10 blocks away gives 30
        // steps, and because the loop includes both ends, 31 particles.
        int steps = (int) Math.max(2, eye.distanceTo(stop) * 3);
        for (int s = 0; s <= steps; s++) {
            Vec3 p = eye.lerp(stop, s / (double) steps);
            level.sendParticles(new DustParticleOptions(YELLOW, 1.1F),
                    p.x, p.y, p.z, 1, 0.04, 0.04, 0.04, 0);
        }
        // Damage and the burst apply only when the hit entity is living; the method reports
        // success even on a miss.
        if (hit != null && hit.getEntity() instanceof LivingEntity living) {
            living.hurt(level.damageSources().indirectMagic(player, player), BOLT_DAMAGE);
            level.sendParticles(new DustParticleOptions(YELLOW, 1.8F),
                    stop.x, stop.y, stop.z, 24, 0.3, 0.3, 0.3, 0.02);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0F, 1.6F);
        return true;
    }

    // ---- mind break: area confusion ----------------------------------------

    private static final double BREAK_RADIUS = 32;
    private static final int BREAK_TICKS = 2400; // 120 s

    public static boolean breakMinds(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        int caught = 0;
        // The query box is a cube around the player, so the distance test below trims it to a
        // sphere; a mob near a cube corner, about 55 blocks out, is skipped.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(BREAK_RADIUS),
                e -> e != player && e.isAlive())) {
            if (e.position().distanceTo(player.position()) > BREAK_RADIUS) continue;
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, BREAK_TICKS, 0, false, true, true));
            // Amplifier 2 is Slowness III, and all three effects last BREAK_TICKS.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, BREAK_TICKS, 2, false, true, true));
            e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, BREAK_TICKS, 0, false, true, true));
            caught++;
        }
        // Four rings at a quarter, a half, three quarters and all of the radius, that is 8, 16, 24
        // and 32 blocks, each drawn with 90 points one block above the player's feet.
        for (int ring = 1; ring <= 4; ring++) {
            double r = BREAK_RADIUS * (ring / 4.0);
            for (int t = 0; t < 90; t++) {
                double a = t / 90.0 * Math.PI * 2;
                level.sendParticles(new DustParticleOptions(YELLOW, 1.4F),
                        player.getX() + Math.cos(a) * r, player.getY() + 1, player.getZ() + Math.sin(a) * r,
                        1, 0, 0.2, 0, 0);
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE,
                SoundSource.PLAYERS, 1.6F, 1.4F);
        // The action-bar message receives the count of entities affected.
        player.displayClientMessage(Component.translatable("power.galriria.stone.mind_break", caught), true);
        return true;
    }

    // ---- mind control: mobs only, temporary, capped ------------------------

    private static final double READ_RANGE = 32;
    private static final int CONTROL_TICKS = 3600; // 180 s
    private static final int CONTROL_LIMIT = 5;
    /**
     * Per-player list of entity ids in capture order, oldest first, kept only in memory; ids are
     * looked up in the player's current level, so a mob not found there is dropped on the next
     * tickControl pass.
     */
    private static final Map<UUID, List<Integer>> CONTROLLED = new HashMap<>();

    public static boolean control(ServerPlayer player) {
        // Sneaking turns the power into a release of every held mob instead of a new capture.
        if (player.isShiftKeyDown()) return releaseAll(player);
        LivingEntity target = looking(player);
        if (!(target instanceof Mob mob)) {
            player.displayClientMessage(Component.translatable("power.galriria.stone.no_mind"), true);
            return false;
        }
        ServerLevel level = player.serverLevel();
        List<Integer> held = CONTROLLED.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        // A mob that is already held keeps its place in the order, but still goes through turn
        // below, which refreshes its effects and target.
        if (!held.contains(mob.getId())) {
            held.add(mob.getId());
            while (held.size() > CONTROL_LIMIT) { // the oldest controlled mob is released
                // remove(0) with an int picks the index overload, so this pops the oldest entry;
                // with five held, capturing a sixth releases the first, and only if that mob is
                // still in this level.
                int old = held.remove(0);
                if (level.getEntity(old) instanceof Mob dropped) release(dropped);
            }
        }
        turn(player, mob);
        level.sendParticles(new DustParticleOptions(YELLOW, 1.6F),
                mob.getX(), mob.getY() + mob.getBbHeight() * 0.7, mob.getZ(), 40, 0.4, 0.5, 0.4, 0.03);
        level.playSound(null, mob.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.2F, 0.7F);
        player.displayClientMessage(Component.translatable("power.galriria.stone.controlled",
                mob.getDisplayName(), held.size(), CONTROL_LIMIT), true);
        return true;
    }

    /** Makes the mob persistent, aims it at the owner's last victim and marks it with glowing and strength. */
    private static void turn(ServerPlayer owner, Mob mob) {
        mob.setPersistenceRequired();
        // The target is cleared when the owner has hurt nothing yet or last hurt this same mob.
        mob.setTarget(owner.getLastHurtMob() instanceof LivingEntity hostile && hostile != mob ? hostile : null);
        mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, CONTROL_TICKS, 0, false, false, false));
        // Amplifier 1 gives Strength II; unlike the glow, its icon is shown.
        mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, CONTROL_TICKS, 1, false, false, true));
    }

    /**
     * Undoes the target and the two effects from turn; the persistence flag set there stays on.
     */
    private static void release(Mob mob) {
        mob.setTarget(null);
        mob.removeEffect(MobEffects.GLOWING);
        mob.removeEffect(MobEffects.DAMAGE_BOOST);
    }

    private static boolean releaseAll(ServerPlayer player) {
        // Removing the entry before releasing means a second call finds nothing and returns false
        // without a message.
        List<Integer> held = CONTROLLED.remove(player.getUUID());
        if (held == null || held.isEmpty()) return false;
        ServerLevel level = player.serverLevel();
        for (int id : held) if (level.getEntity(id) instanceof Mob mob) release(mob);
        player.displayClientMessage(Component.translatable("power.galriria.stone.released_minds"), true);
        return true;
    }

    /** Keeps controlled mobs off their owner and on the owner's last victim; drops dead or missing ones. */
    private static void tickControl(ServerPlayer player) {
        List<Integer> held = CONTROLLED.get(player.getUUID());
        if (held == null || held.isEmpty()) return;
        ServerLevel level = player.serverLevel();
        LivingEntity quarry = player.getLastHurtMob();
        // Walks backwards so that remove(i) by index does not shift entries still to be visited.
        for (int i = held.size() - 1; i >= 0; i--) {
            if (!(level.getEntity(held.get(i)) instanceof Mob mob) || !mob.isAlive()) {
                held.remove(i); // died, or not found in this level
                continue;
            }
            // A turned mob should not attack its owner.
            if (mob.getTarget() == player) mob.setTarget(null);
            // Only picks up the owner's quarry when it has no other target.
            if (quarry != null && quarry.isAlive() && quarry != mob && mob.getTarget() == null) {
                mob.setTarget(quarry);
            }
            // A 40-tick glow renewed every 20 player ticks overlaps its own expiry by 20 ticks, as
            // long as this runs on those ticks.
            if (player.tickCount % 20 == 0) { // refresh the glow so it does not lapse
                mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false, false));
            }
        }
        // Dropping the empty list stops the map from keeping entries for players who control
        // nothing.
        if (held.isEmpty()) CONTROLLED.remove(player.getUUID());
    }

    /** Releases every mob the player controls. */
    public static void clear(ServerPlayer player) {
        releaseAll(player);
    }

    /**
     * Clears every player's entry without releasing any mob, so the effects from turn run out on
     * their own.
     */
    public static void forget() { CONTROLLED.clear(); }

    /** Keeps controlled mobs in line, then scans the entity in view. */
    public static void read(ServerPlayer player, PowerData data) {
        tickControl(player);
        scan(player, data);
    }

    // ---- scan: the entity in view ------------------------------------------

    /** Every 5 ticks, sends the name, health, effects and powers of the entity in view to the player. */
    public static void scan(ServerPlayer player, PowerData data) {
        // Runs on one tick in five of the player's own tick count.
        if (player.tickCount % 5 != 0) return;
        AiChip chip = AiChip.active(player);
        // The tint is 0 when no chip is active.
        int tint = chip == null ? 0 : chip.colour();
        LivingEntity target = looking(player);
        if (target == null) {
            // -1 means nothing is shown, so the empty update goes out only on the change from a
            // target to none, not on every fifth tick.
            if (data.getMindScanTarget() != -1) {
                data.setMindScanTarget(-1);
                GalririaNetwork.mindScan(player, -1, List.of(), tint);
            }
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add(target.getDisplayName().getString());
        // Health is rounded to whole numbers, so 7.5 of 20 shows as 8 / 20.
        lines.add(String.format("%.0f / %.0f", target.getHealth(), target.getMaxHealth()));
        // Each effect line is its translated name followed by amplifier + 1 from roman, so
        // amplifier 0 reads I, and levels above V fall back to digits.
        for (MobEffectInstance effect : target.getActiveEffects()) {
            lines.add(Component.translatable(effect.getDescriptionId()).getString()
                    + " " + roman(effect.getAmplifier() + 1));
        }
        if (target instanceof ServerPlayer other) {
            PowerData theirs = other.getData(GalririaAttachments.POWER.get());
            // Power ids that Power.byId cannot resolve are skipped.
            for (String id : theirs.ownedPowerIds()) {
                Power p = Power.byId(id).orElse(null);
                if (p != null) lines.add(Component.translatable(p.nameKey()).getString());
            }
        }
        // Unlike the empty case, a target update is sent on every scan tick, even when the target
        // is unchanged.
        data.setMindScanTarget(target.getId());
        GalririaNetwork.mindScan(player, target.getId(), lines, tint);
    }

    private static String roman(int n) {
        return switch (n) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III";
            case 4 -> "IV"; case 5 -> "V"; default -> String.valueOf(n);
        };
    }

    /**
     * The same ray test as bolt, but with READ_RANGE and a 1.5-block margin; it returns the living
     * entity hit, or null.
     */
    private static LivingEntity looking(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(READ_RANGE));
        BlockHitResult wall = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player, eye, end,
                new AABB(eye, end).inflate(1.5), e -> e != player && e.isPickable() && e.isAlive());
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * Dust colour shared by every particle effect in this class.
     */
    private static final Vector3f YELLOW = new Vector3f(0.95F, 0.82F, 0.14F);

    private MindStone() {}
}
