/*
 * Keeps a per-player charge meter from zero to five, which is built by sustained sprinting or
 * repeated sneak taps and jumps and then spent on one of three moves. tick runs wind to gain
 * charges, then leap to fire a primed jump, then body to hold the timed attribute boost, and
 * finally sends an aura effect. Short-lived per-player state sits in a concurrent map keyed by
 * UUID. tick and release create entries on demand, and forget removes them. The meter itself lives
 * in PowerData as a fraction, and every write goes through setCharges, which clamps the value and
 * syncs it. A primed punch is spent from the damage event in incoming.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * 发劲。
 *
 * <ul>
 *   <li>蓄劲：连续冲刺够久 → 一层；蹲起或起跳累计够多次 → 一层。最多 5 层。
 *   <li>拳：挂起后，空手直接击中的下一击按层数放大伤害并击退。
 *   <li>腿：挂起后，下一次离地起跳按层数弹射。
 *   <li>身：需满五层，立即获得一段时间的属性加成。
 * </ul>
 */
public final class FaJin {

    private FaJin() {
    }

    /** 辉光色：红（#E0302A）。 */
    public static final int COLOR = 0xFFE0302A;
    /** 最多蓄五层。 */
    public static final int MAX_CHARGES = 5;

    /** 连续冲刺多少 tick 得一层。 */
    private static final int WIND_TICKS = 60;
    /** 身劲持续多久。 */
    private static final int BODY_TICKS = 200;

    /**
     * These codes are both the argument to release and the aura mode sent to ActionFx. FULL is
     * only ever a display mode and is never primed.
     */
    public static final int NONE = 0, PUNCH = 1, LEAP = 2, BODY = 3, FULL = 4;

    /** 蹲起/起跳累计多少次得一层（起跳记三次）。 */
    private static final int REPS = 18;

    /**
     * Mutable tracking for one player. It is not stored in PowerData, so it lasts only as long as
     * its map entry. wasOnGround starts true.
     */
    private static final class State {
        /**
         * sprint counts consecutive sprinting ticks and drops to zero when sprinting stops. reps
         * sums sneak taps and jumps.
         */
        int sprint, reps, body, still; // body=身劲剩余 tick；still=没有蹲起/起跳的连续 tick
        boolean wasSneak, wasAir, wasOnGround = true;
        /** 挂起待发的招式（拳/腿）及其层数。 */
        int primed = NONE, primedCharges;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private static State of(ServerPlayer p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    private static ResourceLocation id(String what) {
        return ResourceLocation.fromNamespaceAndPath("galriria", "fajin_" + what);
    }

    private static final ResourceLocation FJ_ATK = id("attack");
    private static final ResourceLocation FJ_SPD = id("speed");
    private static final ResourceLocation FJ_JUMP = id("jump");
    private static final ResourceLocation FJ_ARMOR = id("armor");
    private static final ResourceLocation FJ_TOUGH = id("toughness");

    /** 当前蓄了几层。 */
    public static int charges(PowerData data) {
        // The stored fraction is scaled back to layers and rounded, so float error from the
        // division in setCharges cancels out. For example, 0.6 × 5 gives 3.
        return Math.round(data.getFaJin() * MAX_CHARGES);
    }

    private static void setCharges(ServerPlayer player, PowerData data, int n) {
        // The value is clamped before dividing. A request for 7 stores 1.0, and a request for -1
        // stores 0.
        data.setFaJin(Math.max(0, Math.min(MAX_CHARGES, n)) / (float) MAX_CHARGES);
        PowerManager.sync(player);
    }

    /** 每 tick：蓄劲（加速时门槛降为三分之一）、腿、维持身劲、状态特效。 */
    public static void tick(ServerPlayer player, PowerData data) {
        State s = of(player);
        wind(player, data, s);
        leap(player, s);
        body(player, s);
        // A primed move outranks an active body boost, which outranks a full meter. Only one aura
        // mode is shown at a time.
        int mode = s.primed != NONE ? s.primed
                : s.body > 0 ? BODY
                : charges(data) >= MAX_CHARGES ? FULL : NONE;
        // The aura is throttled to every fourth tick of the player's own tick counter.
        if (mode != NONE && player.tickCount % 4 == 0) {
            ActionFx.send(player, ActionFx.FJ_AURA, 8, mode);
        }
    }

    /** 蓄劲：冲刺够久或蹲起/起跳够多次，各得一层。 */
    private static void wind(ServerPlayer player, PowerData data, State s) {
        // While boosted, the sprint threshold drops from 60 to 20 ticks. The rep threshold below
        // drops from 18 to 6 in the same way.
        int need = Gearshift.boosted(data) ? WIND_TICKS / 3 : WIND_TICKS;
        s.sprint = player.isSprinting() ? s.sprint + 1 : 0;
        boolean sneak = player.isShiftKeyDown();
        boolean tapped = sneak && !s.wasSneak;
        s.wasSneak = sneak;
        boolean air = !player.onGround();
        // A jump is the rising edge of leaving the ground with upward speed above 0.2, so walking
        // off a ledge does not count. A tap is likewise the rising edge of the sneak key.
        boolean jumped = air && !s.wasAir && player.getDeltaMovement().y > 0.2;
        s.wasAir = air;
        // A jump adds 3, so six jumps reach the 18-rep threshold. On each tick without a rep,
        // still grows, and once it passes 40 the reps are zeroed again on every further idle tick
        // until the next rep.
        if (tapped || jumped) {
            s.reps += jumped ? 3 : 1;
            s.still = 0;
        } else if (++s.still > 40) {
            // 停下太久，累计的次数作废
            s.reps = 0;
        }
        int repsNeed = Gearshift.boosted(data) ? REPS / 3 : REPS;
        boolean fromReps = s.reps >= repsNeed;
        boolean fromSprint = s.sprint >= need;
        if (!fromReps && !fromSprint) {
            return;
        }
        if (fromReps) {
            s.reps = 0;
        }
        if (fromSprint) {
            s.sprint = 0;
        }
        // Both counters were already reset above, so progress made at five layers is thrown away
        // rather than saved up.
        int n = charges(data);
        if (n >= MAX_CHARGES) {
            return;
        }
        setCharges(player, data, n + 1);
        ServerLevel level = player.serverLevel();
        // Particle count and drum pitch rise with the layers held before the gain. Going from 0
        // layers gives 10 particles at pitch 0.8, and going from 4 gives 34 particles at pitch
        // 1.4.
        level.sendParticles(new DustParticleOptions(rgb(), 1.0F), player.getX(), player.getY() + 1.0, player.getZ(),
                10 + 6 * n, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), SoundSource.PLAYERS,
                0.6f, 0.8f + 0.15f * n);
    }

    /**
     * 释放蓄劲：身需满五层，立即生效；拳/腿挂起，等下一次出手。
     *
     * @return 是否成式
     */
    public static boolean release(ServerPlayer player, int what) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        State s = of(player);
        int n = charges(data);
        // Any move fails with zero layers, and BODY also fails below five. The message key shown
        // depends on whether BODY was asked for.
        if (n <= 0 || (what == BODY && n < MAX_CHARGES)) {
            player.displayClientMessage(Component.translatable(
                    what == BODY ? "power.galriria.fa_jin.need_five" : "power.galriria.fa_jin.slack"), true);
            return false;
        }
        // Every layer is spent whatever move was chosen, so a punch primed at three layers empties
        // the meter.
        setCharges(player, data, 0);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                0.8f + 0.1f * n, 1.3f);
        if (what == BODY) {
            // Starting the body boost cancels any punch or leap still primed.
            s.primed = NONE;
            s.body = BODY_TICKS;
            level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.0, player.getZ(),
                    1, 0, 0, 0, 0);
            level.sendParticles(new DustParticleOptions(rgb(), 2.0F), player.getX(), player.getY() + 1.0, player.getZ(),
                    80, 0.5, 0.9, 0.5, 0.1);
            player.displayClientMessage(Component.translatable("power.galriria.fa_jin.body"), true);
            return true;
        }
        // The layer count is copied here because the meter is now zero. Priming again overwrites
        // an earlier unused punch or leap.
        s.primed = what;
        s.primedCharges = n;
        // The ground flag is captured now so that leap judges the takeoff against the player's
        // state at release time.
        s.wasOnGround = player.onGround();
        player.displayClientMessage(Component.translatable(what == PUNCH
                ? "power.galriria.fa_jin.punch_ready" : "power.galriria.fa_jin.leap_ready", n), true);
        return true;
    }

    /** 拳：空手直接击中时，挂起的拳放大伤害并击退目标。 */
    public static void incoming(LivingIncomingDamageEvent event) {
        // Only hits where the player is both the direct and the causing entity count, and the main
        // hand must be empty. A projectile would be the direct entity, so it is excluded.
        if (!(event.getSource().getDirectEntity() instanceof ServerPlayer player)
                || event.getSource().getEntity() != player
                || !player.getMainHandItem().isEmpty()) {
            return;
        }
        // get is used rather than of, so a damage event never creates state for a player.
        State s = STATES.get(player.getUUID());
        if (s == null || s.primed != PUNCH) {
            return;
        }
        int n = s.primedCharges;
        s.primed = NONE;
        // 伤害下限：按层数折算的剑伤
        float wall = 8.0f * n / MAX_CHARGES;
        event.setAmount(Math.max(event.getAmount() * n, wall));
        LivingEntity target = event.getEntity();
        // Pitch is dropped so the knockback is horizontal. At n = 5 the target is pushed 4.0
        // horizontally and 0.85 upward, and hurtMarked makes the new velocity reach clients.
        Vec3 dir = player.getLookAngle().multiply(1, 0, 1).normalize();
        target.setDeltaMovement(dir.scale(0.8 * n).add(0, 0.25 + 0.12 * n, 0));
        target.hurtMarked = true;
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.EXPLOSION, target.getX(), target.getY() + 1.0, target.getZ(),
                1, 0, 0, 0, 0);
        level.sendParticles(new DustParticleOptions(rgb(), 1.6F), target.getX(), target.getY() + 1.0, target.getZ(),
                30, 0.3, 0.4, 0.3, 0.2);
        level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.5f, 0.5f);
    }

    /** 腿：挂起后离地起跳的那一刻，按层数把玩家弹上去。 */
    private static void leap(ServerPlayer player, State s) {
        boolean ground = player.onGround();
        // The leap fires only on the tick the player leaves the ground while rising faster than
        // 0.1. This tick's ground state is recorded at the end for the next comparison.
        if (s.primed == LEAP && s.wasOnGround && !ground && player.getDeltaMovement().y > 0.1) {
            int n = s.primedCharges;
            s.primed = NONE;
            // 满五层对应 30 格高度
            double v = launchFor(30.0 * n / MAX_CHARGES);
            Vec3 m = player.getDeltaMovement();
            // Horizontal speed is kept but multiplied by 1.5, while the vertical speed is replaced
            // by the computed launch value.
            m = new Vec3(m.x * 1.5, v, m.z * 1.5);
            player.setDeltaMovement(m);
            player.hurtMarked = true;
            // The motion packet goes straight to the player's own connection, so their client
            // takes the new velocity.
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
            // 落地免坠落伤害
            PowerManager.graceFall(player, 300);
            ServerLevel level = player.serverLevel();
            level.sendParticles(new DustParticleOptions(rgb(), 1.8F), player.getX(), player.getY(),
                    player.getZ(), 40, 0.4, 0.1, 0.4, 0.15);
            level.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY(), player.getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7f, 1.4f);
        }
        s.wasOnGround = ground;
    }

    /** 纵向目标高度 → 起跳 v（按引力与阻力逐 tick 积分）。 */
    private static double launchFor(double height) {
        // The search starts at the plain jump speed and steps up by 0.05 at most 60 times, which
        // caps the result at 3.42. Each trial sums the per-tick rise under gravity 0.08 and drag
        // 0.98 until upward speed is gone. A height of 0 returns 0.42 at once, and an unreachable
        // height returns the cap.
        double v = 0.42; // 起手 = 普跳速度
        for (int i = 0; i < 60; i++) {
            double y = 0, vv = v;
            while (vv > 0) {
                y += vv;
                vv = (vv - 0.08) * 0.98;
            }
            if (y >= height) {
                break;
            }
            v += 0.05;
        }
        return v;
    }

    /** 身：身劲期间维持属性加成，到时清除。 */
    private static void body(ServerPlayer player, State s) {
        if (s.body <= 0) {
            return;
        }
        // The timer is decremented before the modifiers are applied. Starting from 200, the boost
        // is still applied on the tick the timer hits zero, and clearBurst then removes it in that
        // same tick.
        s.body--;
        set(player, Attributes.ARMOR, FJ_ARMOR, 15.0, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR_TOUGHNESS, FJ_TOUGH, 0.0, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ATTACK_DAMAGE, FJ_ATK, 5.0, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.MOVEMENT_SPEED, FJ_SPD, 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.JUMP_STRENGTH, FJ_JUMP, 0.2, AttributeModifier.Operation.ADD_VALUE);
        // set is called every tick, but it returns early when the modifier already has that
        // amount. A zero amount, as for toughness, removes the modifier and adds nothing back.
        if (s.body == 0) {
            clearBurst(player);
            player.displayClientMessage(Component.translatable("power.galriria.fa_jin.body_ends"), true);
        }
    }

    /** 移除身劲的属性加成，并清空身劲与待发招式。 */
    public static void clearBurst(ServerPlayer player) {
        // Each identifier is matched to its attribute by reference, and anything unmatched falls
        // through to armor toughness. The list and the chain must stay in step with the five
        // identifiers.
        for (ResourceLocation rl : new ResourceLocation[] {FJ_ATK, FJ_SPD, FJ_JUMP, FJ_ARMOR, FJ_TOUGH}) {
            Holder<Attribute> attr = rl == FJ_ATK ? Attributes.ATTACK_DAMAGE
                    : rl == FJ_SPD ? Attributes.MOVEMENT_SPEED
                    : rl == FJ_JUMP ? Attributes.JUMP_STRENGTH
                    : rl == FJ_ARMOR ? Attributes.ARMOR : Attributes.ARMOR_TOUGHNESS;
            AttributeInstance inst = player.getAttribute(attr);
            if (inst != null) {
                inst.removeModifier(rl);
            }
        }
        State s = STATES.get(player.getUUID());
        if (s != null) {
            s.body = 0;
            s.primed = NONE;
        }
    }

    /**
     * 加速状态下满五层时，消耗全部层数打出一记特效。
     *
     * @return 是否成式
     */
    public static boolean fauxHundred(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Three things are required: the power itself, the Gearshift boost and a full meter. The
        // method only empties the meter and sends effects; it applies no damage or movement
        // itself.
        if (!data.hasPowerId(Power.FA_JIN.id()) || !Gearshift.boosted(data) || charges(data) < MAX_CHARGES) {
            return false;
        }
        setCharges(player, data, 0);
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(new DustParticleOptions(rgb(), 2.0F), player.getX(), player.getY() + 1.0, player.getZ(),
                60, 0.5, 0.9, 0.5, 0.1);
        level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), SoundSource.PLAYERS, 1.5f, 0.5f);
        player.displayClientMessage(Component.translatable("power.galriria.fa_jin.faux"), true);
        return true;
    }

    /**
     * Only the map entry is dropped here. clearBurst is the call that removes attribute modifiers.
     */
    public static void forget(ServerPlayer player) {
        STATES.remove(player.getUUID());
    }

    /**
     * These are the red, green and blue channels of COLOR, scaled to 0–1, without the alpha.
     */
    private static Vector3f rgb() {
        return new Vector3f(0xE0 / 255f, 0x30 / 255f, 0x2A / 255f);
    }

    private static void set(ServerPlayer player, Holder<Attribute> attr,
            ResourceLocation rl, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) {
            return;
        }
        AttributeModifier had = inst.getModifier(rl);
        // Only the amount is compared, not the operation. A match skips the remove and re-add, so
        // the per-tick calls from body make no change. Changed amounts are added as transient
        // modifiers.
        if (had != null && Math.abs(had.amount() - amount) < 1e-4) {
            return;
        }
        inst.removeModifier(rl);
        if (amount > 0.001) {
            inst.addTransientModifier(new AttributeModifier(rl, amount, op));
        }
    }

}
