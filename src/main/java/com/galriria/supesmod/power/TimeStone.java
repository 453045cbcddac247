package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Time Stone.
 *
 * <p>It controls time three ways, each a toggle:
 * <ul>
 *   <li><b>Stop (T1)</b> - every entity in every level is held fixed, except the wielder,
 *       other Time Stone wielders and speedsters.</li>
 *   <li><b>Shift (T2)</b> - aims at a creature, a crop or the held tool and carries it
 *       forward (while sneaking) or back in time.</li>
 *   <li><b>Day (T3)</b> - pushes the day on, or pulls it back while sneaking, and can
 *       hold it in place.</li>
 * </ul>
 *
 * <p>The freeze does three things:
 * <ul>
 *   <li><b>It zeroes the velocity</b>, and sets {@code hurtMarked} so the client is told
 *       at once.</li>
 *   <li><b>It turns off gravity</b>, and the AI of mobs.</li>
 *   <li><b>Thawing restores the motion</b> the entity had when it was caught.</li>
 * </ul>
 *
 * <p>Freezes are kept per wielder, and an entity is only thawed once no wielder still
 * holds it.
 */
public final class TimeStone {
    private TimeStone() {
    }

    // Toggle slots.
    public static final int SLOT_STOP = 0;
    public static final int SLOT_SHIFT = 1;
    public static final int SLOT_DAY = 2;

    public static final int SLOT_LOOP = 3;

    /** The stone's glow, used to read its work. */
    private static final Vector3f GREEN = new Vector3f(0.25F, 0.88F, 0.42F);
    /** How far the shift reaches, in blocks. */
    private static final double REACH = 24D;
    /** Ticks a creature must be held to come apart entirely. */
    private static final int UNMAKE_TICKS = 60;
    /** Ticks of the day turned per tick while the day toggle is on. */
    private static final int DAY_RATE = 90;

    /** The entities each wielder holds frozen, keyed by wielder. */
    private static final Map<UUID, Set<UUID>> FROZEN = new HashMap<>();
    /** Entities waiting to be thawed, once no wielder holds them any more. */
    private static final Set<UUID> RELEASING = new HashSet<>();
    /** How fast a creature was moving when time took it. */
    private static final Map<UUID, Vec3> CAUGHT_MOTION = new HashMap<>();

    /** A recent death, kept as its saved data so the shift can bring it back. */
    private record Echo(
        ResourceKey<Level> level,
        Vec3 at,
        CompoundTag nbt,
        long when
    ) {
    }

    private static final List<Echo> ECHOES = new ArrayList<>();
    /** Ticks a creature stays findable to be put back. */
    private static final long ECHO_TICKS = 600L;
    /** How close to the aimed point a death must be, in blocks. */
    private static final double ECHO_RANGE = 3.0D;

    /** Keep a death so time can be turned back on it. */
    public static void remember(LivingEntity dead) {
        // Players are not kept.
        if (dead instanceof ServerPlayer
            || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        var nbt = new CompoundTag();
        // If the entity writes no saved data, nothing is kept.
        if (!dead.saveAsPassenger(nbt)) {
            return;
        }
        long now = level.getGameTime();
        // Expired echoes are pruned on every add, so the list only holds deaths from the last 600
        // ticks (30 seconds at 20 ticks a second).
        ECHOES.removeIf(e -> now - e.when() > ECHO_TICKS);
        ECHOES.add(new Echo(level.dimension(), dead.position(), nbt, now));
    }

    /**
     * Bring back the nearest recent death within range of the point, if there is one.
     *
     * <p>It is loaded from its saved data with a new UUID and at full health.
     */
    private static boolean unspill(ServerPlayer player, ServerLevel level, Vec3 at) {
        long now = level.getGameTime();
        ECHOES.removeIf(e -> now - e.when() > ECHO_TICKS);
        Echo best = null;
        // Squared distances are compared, so the limit is ECHO_RANGE squared: 3 gives 9, and a
        // death 2.5 blocks away (6.25) qualifies. Because of <=, the later echo wins a tie, and
        // since ECHOES is appended in time order, that is the newer death.
        double nearest = ECHO_RANGE * ECHO_RANGE;
        for (Echo echo : ECHOES) {
            if (!echo.level().equals(level.dimension())) {
                continue;
            }
            double d = echo.at().distanceToSqr(at);
            if (d <= nearest) {
                nearest = d;
                best = echo;
            }
        }
        if (best == null) {
            return false;
        }
        final Echo found = best;
        EntityType.loadEntityRecursive(found.nbt(), level, e -> {
            // The copy gets a fresh UUID, so it never shares one with the entity that died.
            e.setUUID(UUID.randomUUID());
            e.moveTo(found.at().x, found.at().y, found.at().z, e.getYRot(), e.getXRot());
            // The copy returns at full health, not with the health it died with.
            if (e instanceof LivingEntity living) {
                living.setHealth(living.getMaxHealth());
            }
            level.addFreshEntity(e);
            return e;
        });
        // A death can be brought back only once.
        ECHOES.remove(found);

        level.sendParticles(new DustParticleOptions(GREEN, 1.8F),
            found.at().x, found.at().y + 0.6D, found.at().z, 50, 0.4D, 0.6D, 0.4D, 0.04D
        );
        level.playSound(null, BlockPos.containing(found.at()),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2F, 1.5F
        );
        player.displayClientMessage(Component.translatable("power.galriria.stone.unspilled"), true);
        return true;
    }

    /** How long each wielder has been shifting the same creature, and which one it is. */
    private static final Map<UUID, Integer> SHIFT_HELD = new HashMap<>();
    private static final Map<UUID, Integer> SHIFT_ON = new HashMap<>();

    public static void tick(ServerPlayer player, PowerData data) {
        tickStop(player, data);
        tickShift(player, data);
        tickDay(player, data);

        // A speedster's stop or an armed TimeLoop also counts as running, not just this stone's
        // toggles.
        boolean running = stopping(data)
            || TimeLoop.armed(data)
            || (data.getPower().orElse(null) == Power.TIME_STONE
                && (data.getToggle(SLOT_SHIFT) || data.getToggle(SLOT_DAY)));

        boolean shown = SHOWING.contains(player.getUUID());
        boolean held = stopping(data);
        boolean wasHeld = STOPPED_SHOWN.contains(player.getUUID());

        // The state is broadcast only when either flag changes, not every tick.
        if (running != shown || held != wasHeld) {
            if (running) {
                SHOWING.add(player.getUUID());
            } else {
                SHOWING.remove(player.getUUID());
            }
            if (held) {
                STOPPED_SHOWN.add(player.getUUID());
            } else {
                STOPPED_SHOWN.remove(player.getUUID());
            }
            GalririaNetwork.broadcastTime(player, running, held);
        }

    }

    /** Who is currently on it, so the state is broadcast once rather than every tick. */
    private static final Set<UUID> SHOWING = new HashSet<>();
    private static final Set<UUID> STOPPED_SHOWN = new HashSet<>();

    /** Off the stone: nothing held. */
    public static void clear(ServerPlayer player) {
        thawAll(player);
        SHIFT_HELD.remove(player.getUUID());
        SHIFT_ON.remove(player.getUUID());
    }

    /** Off the server: none of it survives a restart. */
    public static void forget() {
        ECHOES.clear();
        CAUGHT_MOTION.clear();
        HELD_DAY.clear();
        RELEASING.clear();
        SHOWING.clear();
        STOPPED_SHOWN.clear();
        FROZEN.clear();
        SHIFT_HELD.clear();
        SHIFT_ON.clear();
    }

    /** True while this wielder has stopped the world. */
    public static boolean stopping(PowerData data) {
        // A Speedster's stop counts too.
        if (Speedster.stopping(data)) {
            return true;
        }
        return data.hasPowerId(Power.TIME_STONE.id()) && data.toggleFor(Power.TIME_STONE.id(), SLOT_STOP);
    }

    /** Run the stop for a player, without the particles. */
    public static void tickStopFor(ServerPlayer player, PowerData data) {
        tickStop(player, data, false);
    }

    /** Thaw everything this player holds. */
    public static void thawFor(ServerPlayer player) {
        thawAll(player);
    }

    private static void tickStop(ServerPlayer player, PowerData data) {
        tickStop(player, data, true);
    }

    private static void tickStop(ServerPlayer player, PowerData data, boolean dressing) {
        if (!stopping(data)) {
            thawAll(player);
            return;
        }

        // Everything in every dimension except the wielder and exempt players.
        Set<UUID> held = FROZEN.computeIfAbsent(player.getUUID(), k -> new HashSet<>());
        for (ServerLevel world : player.server.getAllLevels()) {
            for (Entity e : world.getAllEntities()) {
                if (e == player || exempt(e)) {
                    continue;
                }
                freeze(e);
                held.add(e.getUUID());
                // Held again, so it no longer waits to be thawed.
                RELEASING.remove(e.getUUID());
            }
        }

        // A green seal flickers over the caster so the freeze reads.
        if (dressing && player.tickCount % 10 == 0) {
            player.serverLevel().sendParticles(
                new DustParticleOptions(GREEN, 1.2F),
                player.getX(), player.getY() + 1.0D, player.getZ(),
                8, 1.2D, 1.0D, 1.2D, 0D
            );
        }
    }

    /** Other Time Stone wielders and speedsters keep moving. */
    private static boolean exempt(Entity e) {
        return e instanceof ServerPlayer other
            && (other.getData(GalririaAttachments.POWER.get()).hasPowerId(Power.TIME_STONE.id())
            || Speedster.isSpeedster(other));
    }

    private static void freeze(Entity e) {
        // Only the first freeze keeps the motion it caught.
        CAUGHT_MOTION.putIfAbsent(e.getUUID(), e.getDeltaMovement());

        e.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the zeroed velocity reach the client at once.
        e.hurtMarked = true;
        e.setNoGravity(true);
        if (e instanceof Mob mob && !mob.isNoAi()) {
            mob.setNoAi(true);
        }
    }

    private static void thaw(Entity e) {
        e.setNoGravity(false);

        Vec3 was = CAUGHT_MOTION.remove(e.getUUID());
        // Motion with a squared length at or below 1.0E-6 (under 0.001 blocks a tick) is not given
        // back.
        if (was != null && was.lengthSqr() > 1.0E-6) {
            // Give back the caught motion; hurtMarked sends it to the client.
            e.setDeltaMovement(was);
            e.hurtMarked = true;
        }

        if (e instanceof Mob mob) {
            mob.setNoAi(false);
        }
    }

    /**
     * Hand everything this wielder froze back to time, unless another wielder still
     * holds it.
     */
    private static void thawAll(ServerPlayer player) {
        Set<UUID> held = FROZEN.remove(player.getUUID());
        if (held == null || held.isEmpty()) {
            return;
        }
        // This wielder's set was already removed from FROZEN above, so stillHeld holds only what
        // other wielders freeze. An entity another wielder still holds stays frozen and is not
        // queued.
        Set<UUID> stillHeld = new HashSet<>();
        for (Set<UUID> other : FROZEN.values()) {
            stillHeld.addAll(other);
        }
        for (UUID id : held) {
            if (!stillHeld.contains(id)) {
                RELEASING.add(id);
            }
        }
        // Release runs right away, so queued entities thaw on the same tick the wielder lets go.
        release(player.server);
    }

    /** Thaw every entity waiting to be released that can be found in a level. */
    public static void release(MinecraftServer server) {
        if (RELEASING.isEmpty()) {
            return;
        }
        for (ServerLevel world : server.getAllLevels()) {
            // Stops scanning levels once everything queued has been found.
            if (RELEASING.isEmpty()) {
                return;
            }
            for (Entity e : world.getAllEntities()) {
                // remove returns true only if the id was queued, so each entity thaws once. Ids
                // not found in any level stay queued until a later call finds them.
                if (RELEASING.remove(e.getUUID())) {
                    thaw(e);
                }
            }
        }
    }

    /**
     * Shift: every tenth tick, carries what the wielder looks at forward in time while
     * sneaking, and back otherwise.
     */
    private static void tickShift(ServerPlayer player, PowerData data) {
        if (!data.getToggle(SLOT_SHIFT) || data.getPower().orElse(null) != Power.TIME_STONE) {
            SHIFT_HELD.remove(player.getUUID());
            SHIFT_ON.remove(player.getUUID());
            return;
        }
        boolean forward = player.isShiftKeyDown();

        ServerLevel level = player.serverLevel();

        // Forward/back is read every tick, but the shift acts only on every tenth tick.
        if (player.tickCount % 10 != 0) {
            return;
        }

        trail(level, player);

        LivingEntity mob = lookedAtEntity(player);
        if (mob != null) {
            shiftEntity(player, level, mob, forward);
            return;
        }
        BlockPos crop = lookedAtBlock(player);

        // Going back at a block first tries to return a recent death there.
        if (!forward && crop != null && unspill(player, level, Vec3.atCenterOf(crop.above()))) {
            return;
        }
        if (crop != null && shiftCrop(level, crop, forward)) {
            return;
        }

        // Nothing alive and nothing planted: wear or mend the held tool.
        ItemStack held = player.getMainHandItem();
        if (held.isDamageableItem()) {
            int change = forward ? 1 : -1;
            // Each step moves damage by 8, clamped to 0..maxDamage-1, so wearing never breaks the
            // tool. Example: max 250 and damage 245 going forward gives 253, which is clamped to
            // 249.
            held.setDamageValue(Math.max(0,
                Math.min(held.getMaxDamage() - 1, held.getDamageValue() + change * 8)));
        }
    }

    /**
     * Shift a creature. Going back first tries to undo how it came to be; players are
     * healed and fed; ageable mobs change between baby and adult. A creature kept under
     * the shift long enough comes apart.
     */
    private static void shiftEntity(ServerPlayer player, ServerLevel level, LivingEntity target, boolean forward) {
        UUID who = player.getUUID();
        int on = SHIFT_ON.getOrDefault(who, -1);
        // Shift runs only every tenth tick, so each step adds 10 ticks while the same target stays
        // under the crosshair, and switching targets restarts at 10. With UNMAKE_TICKS at 60, the
        // sixth step in a row on one creature unmakes it (10, 20, ... 60). The target is tracked
        // by its entity id, not its UUID.
        int held = target.getId() == on ? SHIFT_HELD.getOrDefault(who, 0) + 10 : 10;
        SHIFT_ON.put(who, target.getId());
        SHIFT_HELD.put(who, held);
        // undo also returns true when there is no room to rebuild, so the streak is cleared even
        // though nothing changed.
        if (!forward && undo(player, level, target)) {
            SHIFT_HELD.remove(who);
            SHIFT_ON.remove(who);
            return;
        }

        // Going back, a player is healed and fed a little.
        if (target instanceof ServerPlayer other && !forward) {
            other.heal(2.0F);
            other.getFoodData().eat(2, 0.4F);
            return;
        }

        if (target instanceof AgeableMob ageable) {
            boolean baby = ageable.isBaby();
            // Only the baby/adult boundary is crossed here. An adult pushed forward or a baby
            // pushed back falls through to the unmake count.
            if (!forward && !baby) {
                ageable.setBaby(true);
                mark(level, target);
                return;
            }
            if (forward && baby) {
                ageable.setBaby(false);
                mark(level, target);
                return;
            }
        }

        if (held >= UNMAKE_TICKS) {
            unmake(level, target, forward);
            SHIFT_HELD.remove(who);
            SHIFT_ON.remove(who);
        } else {
            mark(level, target);
        }
    }

    /**
     * Undo how a creature came to be: a zombie villager starts curing, and a wither or
     * golem goes back to the blocks it was built from.
     *
     * @return false if the creature is none of these
     */
    private static boolean undo(ServerPlayer player, ServerLevel level, LivingEntity target) {
        if (target instanceof ZombieVillager zombie) {
            zombie.startConverting(player.getUUID(), 1);

            level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                zombie.getX(), zombie.getY() + 1.0D, zombie.getZ(),
                40, 0.4D, 0.6D, 0.4D, 0.02D
            );
            level.playSound(null, zombie.blockPosition(),
                SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.PLAYERS, 1.0F, 1.2F);
            player.displayClientMessage(Component.translatable("power.galriria.stone.cured"), true);
            return true;
        }

        // The building pattern is rebuilt at the creature's position, turned to its heading.
        Direction facing = Direction.fromYRot(target.getYRot());
        Direction arm = facing.getClockWise();
        BlockPos base = target.blockPosition();

        // Insertion order is placement order: the head goes down first, then the body below it.
        LinkedHashMap<BlockPos, BlockState> pile = new LinkedHashMap<>();
        if (target instanceof WitherBoss) {
            BlockState skull = Blocks.WITHER_SKELETON_SKULL.defaultBlockState();
            BlockState sand = Blocks.SOUL_SAND.defaultBlockState();
            pile.put(base.above(2), skull);
            pile.put(base.above(2).relative(arm), skull);
            pile.put(base.above(2).relative(arm.getOpposite()), skull);
            pile.put(base.above(), sand);
            pile.put(base.above().relative(arm), sand);
            pile.put(base.above().relative(arm.getOpposite()), sand);
            pile.put(base, sand);
        } else if (target instanceof IronGolem) {
            BlockState iron = Blocks.IRON_BLOCK.defaultBlockState();
            pile.put(base.above(2), pumpkin(facing));
            pile.put(base.above(), iron);
            pile.put(base.above().relative(arm), iron);
            pile.put(base.above().relative(arm.getOpposite()), iron);
            pile.put(base, iron);
        } else if (target instanceof SnowGolem) {
            BlockState snow = Blocks.SNOW_BLOCK.defaultBlockState();
            pile.put(base.above(2), pumpkin(facing));
            pile.put(base.above(), snow);
            pile.put(base, snow);
        } else {
            return false;
        }

        // Every spot is checked before anything is touched. If any is blocked, the creature stays
        // and no block is placed.
        for (BlockPos pos : pile.keySet()) {
            if (!level.getBlockState(pos).canBeReplaced()) {
                player.displayClientMessage(Component.translatable("power.galriria.stone.no_room"), true);
                return true;
            }
        }

        // Remove the creature before placing its blocks.
        target.discard();
        for (Map.Entry<BlockPos, BlockState> at : pile.entrySet()) {
            level.setBlock(at.getKey(), at.getValue(), Block.UPDATE_ALL);
        }

        level.sendParticles(
            new DustParticleOptions(GREEN, 1.6F),
            base.getX() + 0.5D, base.getY() + 1.2D, base.getZ() + 0.5D,
            60, 0.6D, 0.8D, 0.6D, 0.04D
        );
        level.playSound(null, base, SoundEvents.AMETHYST_BLOCK_BREAK,
            SoundSource.PLAYERS, 1.2F, 1.4F);
        player.displayClientMessage(
            Component.translatable("power.galriria.stone.unmade", target.getType().getDescription()), true
        );
        return true;
    }

    private static BlockState pumpkin(Direction facing) {
        return Blocks.CARVED_PUMPKIN.defaultBlockState().setValue(CarvedPumpkinBlock.FACING, facing);
    }

    /** The creature comes apart: ash going forward, green going back. */
    private static void unmake(ServerLevel level, LivingEntity target, boolean forward) {
        level.sendParticles(
            forward ? ParticleTypes.ASH : new DustParticleOptions(GREEN, 1.6F),
            target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
            60, 0.4D, 0.6D, 0.4D, 0.04D
        );
        level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
            SoundSource.PLAYERS, 1.2F, forward ? 0.6F : 1.6F);
        // A player is killed rather than removed.
        if (target instanceof ServerPlayer) {
            target.hurt(level.damageSources().magic(), Float.MAX_VALUE);
            return;
        }

        target.discard();
    }

    /**
     * Carry the crop one stage forward or back.
     *
     * @return false if the block has no age, so the caller can try something else
     */
    private static boolean shiftCrop(ServerLevel level, BlockPos pos, boolean forward) {
        BlockState state = level.getBlockState(pos);

        IntegerProperty age = null;
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty ip && "age".equals(ip.getName())) {
                age = ip;
                break;
            }
        }
        if (age == null) {
            return false;
        }

        int now = state.getValue(age);
        // orElse(now) only applies if the property lists no values.
        int max = age.getPossibleValues().stream().max(Integer::compareTo).orElse(now);
        // The next stage is clamped to 0..max, so both ends hold.
        int next = Math.max(0, Math.min(max, now + (forward ? 1 : -1)));

        // At either end there is nowhere to carry it, but the crop still counts as handled.
        if (next == now) {
            return true;
        }
        level.setBlock(pos, state.setValue(age, next), Block.UPDATE_ALL);
        level.sendParticles(
            new DustParticleOptions(GREEN, 1.0F),
            pos.getX() + 0.5D, pos.getY() + 0.6D, pos.getZ() + 0.5D,
            12, 0.3D, 0.3D, 0.3D, 0D
        );
        return true;
    }

    /** The day time each held dimension is kept at. */
    private static final Map<ResourceKey<Level>, Long> HELD_DAY = new HashMap<>();

    public static boolean dayHeld(ServerLevel level) {
        return HELD_DAY.containsKey(level.dimension());
    }

    /**
     * Hold the day in the wielder's dimension, or let it run again.
     *
     * @return false if the day toggle of the Time Stone is not on
     */
    public static boolean toggleDayHold(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.TIME_STONE
            || !data.getToggle(TimeStone.SLOT_DAY)) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        // A non-null result means the day was held, so this call releases it.
        if (HELD_DAY.remove(level.dimension()) != null) {
            player.displayClientMessage(Component.translatable("power.galriria.stone.day_running"), true);
        } else {
            HELD_DAY.put(level.dimension(), level.getDayTime());
            player.displayClientMessage(Component.translatable("power.galriria.stone.day_held"), true);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.PLAYERS, 1.0F, dayHeld(level) ? 0.6F : 1.6F);
        return true;
    }

    /** Put every held dimension back where it was stopped. */
    public static void holdDay(MinecraftServer server) {
        if (HELD_DAY.isEmpty()) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Long at = HELD_DAY.get(level.dimension());
            // The day time is only written when it has drifted from the held value.
            if (at != null && level.getDayTime() != at) {
                level.setDayTime(at);
            }
        }
    }

    private static void tickDay(ServerPlayer player, PowerData data) {
        if (!data.getToggle(SLOT_DAY) || data.getPower().orElse(null) != Power.TIME_STONE) {
            return;
        }
        ServerLevel level = player.serverLevel();
        if (dayHeld(level)) {
            if (player.tickCount % 10 == 0) {
                trail(level, player);
            }
            return;
        }

        long now = level.getDayTime();
        // 90 day ticks per game tick turns a 24000-tick day in about 267 ticks. Clamping at 0
        // means going back stops at day time 0.
        long moved = now + (player.isShiftKeyDown() ? -DAY_RATE : DAY_RATE);
        level.setDayTime(Math.max(0L, moved));

        if (player.tickCount % 5 == 0) {
            trail(level, player);
            player.displayClientMessage(
                Component.translatable("power.galriria.stone.time_of_day", level.getDayTime() % 24000L),
                true
            );
        }
    }

    /** The living thing under the crosshair. */
    private static LivingEntity lookedAtEntity(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(REACH));
        BlockHitResult wall = level.clip(new ClipContext(
            eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player
        ));
        if (wall.getType() != HitResult.Type.MISS) {
            end = wall.getLocation();
        }

        // The box is widened by a block so entities at the edge of the ray are considered. The
        // filter skips the wielder and anything dead.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
            level, player, eye, end,
            new AABB(eye, end).inflate(1.0D),
            e -> e != player && e.isPickable() && e.isAlive()
        );
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /** The block under the crosshair, ignoring what flows through it. */
    private static BlockPos lookedAtBlock(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(REACH));
        BlockHitResult hit = level.clip(new ClipContext(
            eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player
        ));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
    }

    /** A few particles on the target, so the shift reads. */
    private static void mark(ServerLevel level, Entity target) {
        level.sendParticles(
            new DustParticleOptions(GREEN, 1.3F),
            target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(),
            14, 0.3D, 0.4D, 0.3D, 0.01D
        );
    }

    /** A ring of particles around the wielder. */
    private static void trail(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < 12; i++) {
            // 12 points, 30 degrees apart, on a circle of radius 0.9.
            double a = (i / 12.0D) * Math.PI * 2.0D;
            level.sendParticles(
                new DustParticleOptions(GREEN, 1.0F),
                player.getX() + Math.cos(a) * 0.9D, player.getY() + 1.1D, player.getZ() + Math.sin(a) * 0.9D,
                1, 0D, 0.05D, 0D, 0D
            );
        }
    }
}
