/*
 * Implements the Sentry power on the server around one darkness value stored in PowerData, which
 * damage taken, kills, healing, daylight and some abilities push up or down. The value decides
 * between three forms: a timed stay in the Void when it reaches 0, an ascended form at 0.999 or
 * more, and a normal form otherwise. tick is the per-tick entry point: it counts down transforms
 * and Void time, then runs tickSentry outside the Void or tickVoid inside it. Runtime state lives
 * only in memory, in STATES per player and DEATHS shared by all players, while darkness, Void time
 * and cooldowns live in the PowerData attachment. Abilities enter through use, which routes by
 * ability and crouch and sets a cooldown only when the action reports success; world blocks
 * changed along the way are recorded so they can be put back later.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * THE SENTRY. His state is one float, {@code darkness}, moved by what the
 * player does (see {@link #psyche}):
 *
 *  - at 0 he falls into the Void for {@link #VOID_TICKS} ticks;
 *  - at 0.999 or more he ascends (regeneration, stronger strikes) until the
 *    value drops below 0.7.
 *
 * Instead of dying he falls into the Void at full health (see {@link #fallen}).
 */
public final class Sentry {
    /**
     * Holds only static members and per-player maps, so it is never instantiated.
     */
    private Sentry() {}

    // ------------------------------------------------------------ constants
    public static final int VOID_TICKS = 20 * 120;   // length of a stay in the Void
    /**
     * Transform lengths in ticks: FALL_TICKS when darkness runs out, RISE_TICKS when a prevented
     * death sends him into the Void, and LIFT_TICKS when he leaves it.
     */
    private static final int FALL_TICKS = 50;
    private static final int LIFT_TICKS = 40;
    private static final int RISE_TICKS = 80;
    /**
     * Cap on recorded trail blocks; once reached, no further ground is converted until the trail
     * is restored and cleared.
     */
    private static final int TRAIL_LIMIT = 3000;
    /** Gamma Wheel slot of the Realm option, and its option values. */
    public static final int WHEEL = 2;
    /**
     * choose only accepts these two values, and a new State starts on REALM_BANISH.
     */
    public static final int REALM_BANISH = 0, REALM_HOPE = 1;

    /**
     * Warm gold dust at scale 1.4, used for the ascended glow, strikes, the aura and Black Sun
     * hits.
     */
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.25F), 1.4F);
    /**
     * Near-black dust at scale 1.8, used for the cocoon, tendril hits and the orb's path.
     */
    private static final DustParticleOptions SHADOW =
            new DustParticleOptions(new Vector3f(0.02F, 0.00F, 0.04F), 1.8F);

    // ---------------------------------------------------------------- state
    private record Changed(ServerLevel level, BlockPos pos, BlockState was) {}
    /**
     * One recorded player death; when is game time in ticks, compared against the current game
     * time to expire the record after five minutes.
     */
    private record Death(ResourceKey<Level> dimension, Vec3 at, long when) {}

    /**
     * Per-player runtime state, held only in STATES and never written to PowerData, so none of it
     * survives beyond this process.
     */
    private static final class State {
        /**
         * init is set on the first tick of a new State so the darkness reset to 0.5 happens once
         * per State.
         */
        boolean init, ascended;
        int transform;                      // fall / rise / lift countdown
        int sun, sunWait;                   // Black Sun window + recharge
        /**
         * The light block placed at his head, recorded with AIR as its former state.
         */
        Changed light;
        /**
         * Every block turned to sculk or black concrete in the Void, with its original state, in
         * the order changed.
         */
        final List<Changed> trail = new ArrayList<>();
        int realm = REALM_BANISH;           // gamma wheel: banish vs. Hope
        UUID banished;                      // whoever was sent to the Void realm
        /**
         * pullId is the entity's numeric id (getId), not its UUID; 0 means no pull is running.
         */
        int pullId, pullTicks;
        /**
         * orb is null when no orb is in flight; orbVel is its movement per tick and orbLeft its
         * remaining lifetime in ticks.
         */
        Vec3 orb, orbVel = Vec3.ZERO; int orbLeft;
        /**
         * implode counts down from 30 once the orb stops; the pull runs while it is above 0 and
         * the blast fires on the tick it reaches 0.
         */
        Vec3 implodeAt; int implode;
        /**
         * sphereAge counts ticks since Consuming Shadow started and drives both its radius and its
         * 15-second limit.
         */
        boolean sphere; int sphereAge;
        /**
         * Ticks left in the cocoon; 0 means no cocoon.
         */
        int cocoon;
        /**
         * rooted records whether the held-still modifiers are applied, so tick changes them only
         * on a transition.
         */
        boolean rooted;                     // held still by a fall / rise / lift
    }
    /**
     * Concurrent maps keyed by player UUID; entries are only removed by forget, while death resets
     * fields in place.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * One entry per player; a later death overwrites the earlier one.
     */
    private static final Map<UUID, Death> DEATHS = new ConcurrentHashMap<>();

    /**
     * of creates a State on demand, while peek returns null when none exists yet and creates
     * nothing.
     */
    private static State of(Player p) { return STATES.computeIfAbsent(p.getUUID(), u -> new State()); }
    private static State peek(Player p) { return STATES.get(p.getUUID()); }

    /**
     * The same id is removed before it is added, so at most one held-still modifier sits on each
     * attribute.
     */
    private static final ResourceLocation HELD_STILL =
            ResourceLocation.fromNamespaceAndPath("galriria", "sentry_held_still");

    private static PowerData data(ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }
    /**
     * An empty power maps to null, which never equals SENTRY, so a player with no power is not a
     * Sentry.
     */
    private static boolean is(ServerPlayer p) { return data(p).getPower().orElse(null) == Power.SENTRY; }
    private static boolean voided(ServerPlayer p) { return data(p).getVoidTicks() > 0; }
    /**
     * Reads the full attack damage attribute including modifiers; strike, disintegrate and tendril
     * damage scale from it.
     */
    private static float attack(ServerPlayer p) {
        return (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    // ------------------------------------------------------------ DARKNESS

    /**
     * Shifts the darkness value by {@code by}. Ignored while in the Void and
     * during a transform; gains are ignored while ascended.
     */
    private static void psyche(ServerPlayer p, float by) {
        // Every darkness change from gameplay goes through here; daylight, death, fallen and
        // leaveVoid set the value directly instead.
        PowerData data = data(p);
        State s = of(p);
        // Darkness is frozen while in the Void or during a fall, rise or lift.
        if (data.getVoidTicks() > 0 || s.transform > 0) return;
        // Only gains are blocked while ascended, so losses can still pull him below 0.7; for
        // example at 1.0 a 10-damage hit lowers it by 0.12 to 0.88.
        if (by > 0 && s.ascended) return;
        data.setDarkness(data.getDarkness() + by);
    }

    /**
     * Pushes the darkness value (or the remaining Void time) and the form to
     * this player's client, only when the quantized value changes.
     */
    public static void sync(ServerPlayer p, PowerData data) {
        // Computes what the client shows and sends it only when a coarse bucket of it changes.
        State s = of(p);
        boolean v = data.getVoidTicks() > 0;
        // In the Void the client gets the fraction of Void time left, for example 1200 of 2400
        // ticks gives 0.5.
        float value = v ? data.getVoidTicks() / (float) VOID_TICKS : data.getDarkness();
        int form = v ? 1 : (s.ascended ? 3 : 0);   // 0 normal, 1 void, 3 ascended
        // The value is rounded to steps of 1/50 and packed with the form in the low two bits, so a
        // change in either alters the bucket; value 0.5 ascended gives 25 * 4 + 3 = 103, and in
        // the Void 101.
        int bucket = Math.round(value * 50) * 4 + form;
        // Because of the bucket, small drifts such as daylight's 0.0001 per tick are sent only
        // after they add up to a new 1/50 step.
        if (bucket != data.getDarknessBucket()) {
            data.setDarknessBucket(bucket);
            GalririaNetwork.syncSentry(p, value, form);
        }
    }

    // ------------------------------------------------------- DAMAGE HOOKS

    /** Taking a hit of 6 or more lowers the darkness value. */
    public static void hurt(ServerPlayer p, float dealt) {
        // Hits under 6 leave darkness alone; a 10-damage hit lowers it by 0.12.
        if (!is(p) || dealt < 6) return;
        psyche(p, -dealt * 0.012F);
    }

    /** Hitting a monster raises the darkness value a little. */
    public static void dealt(LivingEntity target, DamageSource cause, float dealt) {
        // Counts only positive damage dealt by a Sentry player to someone other than himself.
        if (!(cause.getEntity() instanceof ServerPlayer p) || !is(p) || target == p || dealt <= 0) return;
        // Only monsters count, gaining 0.004 per point capped at 0.06: 10 damage gives 0.04, 20
        // damage is capped at 0.06.
        if (target instanceof Enemy) psyche(p, Math.min(0.06F, dealt * 0.004F));
    }

    /** A dying Sentry is fully reset; every player death is recorded for
     *  {@link #resurrect}; a Sentry killing a monster raises the darkness
     *  value, killing anything else that isn't a player lowers it. */
    public static void death(LivingEntity dead, DamageSource cause) {
        // Reached when a Sentry actually dies, for example after damage that fallen lets through.
        if (dead instanceof ServerPlayer dp && is(dp)) {
            // Restore the trail and reset every running effect.
            State s = of(dp);
            PowerData data = data(dp);
            for (Changed c : s.trail) {
                BlockState now = c.level.getBlockState(c.pos);
                // Only blocks still sculk or black concrete are put back, so a trail block changed
                // by something else since then is left as it is.
                if (now.is(Blocks.SCULK) || now.is(Blocks.BLACK_CONCRETE)) {
                    c.level.setBlock(c.pos, c.was, 3);
                }
            }
            // dropLight removes the head light if it is still there.
            s.trail.clear(); dropLight(s);
            s.sphere = false; s.cocoon = 0; s.orb = null; s.implode = 0;
            s.pullId = 0; s.sun = 0;
            s.transform = 0; s.ascended = false;
            s.banished = null;
            // With init cleared the next tick treats the State as new, and darkness is reset to
            // 0.5 here as well.
            s.init = false;
            data.setVoidTicks(0);
            data.setDarkness(0.5F);
            dp.setData(GalririaAttachments.BANISHED_ORIGIN.get(), "");
            PowerManager.broadcastForm(dp);
        }
        // Recorded for every player death, Sentry or not, including the Sentry's own.
        if (dead instanceof ServerPlayer dp) {
            // Where this player died, for resurrect.
            DEATHS.put(dp.getUUID(), new Death(dp.level().dimension(), dp.position(), dp.level().getGameTime()));
        }
        // The rest only applies when the killer is a Sentry player and not the one who died.
        if (!(cause.getEntity() instanceof ServerPlayer p) || !is(p) || dead == p) return;
        if (dead instanceof Enemy) {
            // A monster kill gains 0.03, another non-player kill loses 0.15, and killing a player
            // leaves darkness unchanged.
            psyche(p, 0.03F);
        } else if (!(dead instanceof Player)) {
            psyche(p, -0.15F);
        }
    }

    /** Being healed by 1 or more raises the darkness value a little. */
    public static void healed(LivingEntity who, float amount) {
        // Heals under 1 are ignored; the gain is 0.004 per point capped at 0.02, so 2 healed gives
        // 0.008 and 10 healed gives 0.02.
        if (who instanceof ServerPlayer p && is(p) && amount >= 1) {
            psyche(p, Math.min(0.02F, amount * 0.004F));
        }
    }

    // -------------------------------------------------------------- TICK

    /**
     * Runs every tick for a Sentry. Returns true while the player is in the Void.
     */
    public static boolean tick(ServerPlayer p, PowerData data) {
        // Ordering matters here: the transform countdown runs before the form checks in
        // tickSentry, and the held-still check runs after, so it sees the transform a Void entry
        // or exit just set.
        State s = of(p);
        ServerLevel level = (ServerLevel) p.level();

        // A State created while PowerData still holds Void time keeps the stored darkness.
        if (!s.init) {
            s.init = true;
            if (data.getVoidTicks() <= 0) data.setDarkness(0.5F);
        }
        // Decremented first, so a 50-tick fall ends on the 50th tick after it was set.
        if (s.transform > 0) s.transform--;

        boolean voided = data.getVoidTicks() > 0;
        if (voided) {
            // Void time counts down one per tick; a full stay of 2400 ticks is 120 s at 20 ticks
            // per second, after which leaveVoid restores darkness to 0.5.
            data.setVoidTicks(data.getVoidTicks() - 1);
            if (data.getVoidTicks() <= 0) leaveVoid(p, data, s, 0.5F);
            else tickVoid(p, data, s, level);
        } else {
            tickSentry(p, data, s, level);
        }

        // Held still while a fall, rise or lift plays.
        boolean still = s.transform > 0;
        // Applies or removes the modifiers only when the held-still state flips.
        if (still != s.rooted) {
            s.rooted = still;
            for (Holder<Attribute> a : List.<Holder<Attribute>>of(
                    Attributes.MOVEMENT_SPEED, Attributes.FLYING_SPEED)) {
                AttributeInstance inst = p.getAttribute(a);
                if (inst == null) continue;
                // ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by 1 + (-1) = 0,
                // stopping walking and flying while the modifier is present.
                inst.removeModifier(HELD_STILL);
                if (still) inst.addTransientModifier(new AttributeModifier(
                        HELD_STILL, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        // Velocity is zeroed every held tick and hurtMarked pushes that to the client, which also
        // cancels knockback taken during a transform.
        if (still) { p.setDeltaMovement(Vec3.ZERO); p.hurtMarked = true; }

        // Read after any leaveVoid, so it is false on the tick the Void ends.
        return data.getVoidTicks() > 0;
    }

    // ------------------------------------------------------------ IN LIGHT

    private static void tickSentry(ServerPlayer p, PowerData data, State s, ServerLevel level) {
        // Daylight under open sky slowly raises the darkness value.
        if (!s.ascended && s.transform <= 0 && level.isDay() && !level.isRaining()
                && level.canSeeSky(p.blockPosition().above())) {
            // Bypasses psyche, so the condition above repeats its rules; at 0.0001 per tick, going
            // from 0.5 to 0.999 takes 4990 ticks, about 250 s.
            data.setDarkness(data.getDarkness() + 0.0001F);
        }

        if (s.transform <= 0) {
            // Reaching 0 or less starts a fall (FALL_TICKS) and skips the rest of this tick.
            if (data.getDarkness() <= 0F) {
                enterVoid(p, data, s, false);
                return;
            }
            // The gap between 0.999 and 0.7 keeps him in the current form; both checks wait until
            // no transform is running.
            if (!s.ascended && data.getDarkness() >= 0.999F) ascend(p, s);
            else if (s.ascended && data.getDarkness() < 0.7F) s.ascended = false;
        }

        if (s.ascended) {
            // Heals 2 health every 20 ticks, one heart per second, while below max health.
            if (p.tickCount % 20 == 0 && p.getHealth() < p.getMaxHealth()) p.heal(2);
            if (p.tickCount % 4 == 0) {
                level.sendParticles(GOLD, p.getX(), p.getY() + 1, p.getZ(), 3, 0.35, 0.7, 0.35, 0.0);
            }
        }

        // A light block follows his head.
        BlockPos eye = BlockPos.containing(p.getEyePosition());
        // The old light is removed when his eye moves to another block or he changes level.
        if (s.light != null && (s.light.level != level || !s.light.pos.equals(eye))) dropLight(s);
        // A new light is placed only into air; when the eye block is not air he has no light until
        // he moves into air again.
        if (s.light == null && level.getBlockState(eye).isAir()) {
            level.setBlock(eye, Blocks.LIGHT.defaultBlockState(), 3);
            s.light = new Changed(level, eye, Blocks.AIR.defaultBlockState());
        }

        // Only runs outside the Void, so both the Black Sun and its recharge pause there.
        tickSun(p, s, level);

        // Deaths are kept for five minutes and marked for him within 64 blocks.
        if (p.tickCount % 20 == 0) {
            long now = level.getGameTime();
            // Drops records older than 6000 ticks (5 minutes) and any whose time is ahead of the
            // current game time.
            DEATHS.values().removeIf(d -> now - d.when > 20L * 60 * 5 || now < d.when);
            for (Death d : DEATHS.values()) {
                if (d.dimension != level.dimension()) continue;
                if (d.at.distanceToSqr(p.position()) < 64 * 64) {
                    // Sent only to this Sentry, with the force flag so the marker shows at long
                    // range; 64 blocks is a squared distance of 4096.
                    level.sendParticles(p, ParticleTypes.END_ROD, true,
                            d.at.x, d.at.y + 1, d.at.z, 6, 0.15, 0.9, 0.15, 0.005);
                }
            }
        }
    }

    /**
     * The block is cleared only if it is still a light block, but the reference is dropped either
     * way.
     */
    private static void dropLight(State s) {
        if (s.light == null) return;
        if (s.light.level.getBlockState(s.light.pos).is(Blocks.LIGHT)) {
            s.light.level.setBlock(s.light.pos, Blocks.AIR.defaultBlockState(), 3);
        }
        s.light = null;
    }

    /**
     * Sets the flag and plays effects only; darkness is not changed here.
     */
    private static void ascend(ServerPlayer p, State s) {
        s.ascended = true;
        ServerLevel level = (ServerLevel) p.level();
        ActionFx.send(p, ActionFx.S_ASCEND, 40);
        level.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1, p.getZ(), 80, 0.4, 0.9, 0.4, 0.25);
        Fantastic.sound(p, SoundEvents.BEACON_ACTIVATE, 1.6F, 1.4F);
        Fantastic.sound(p, SoundEvents.TOTEM_USE, 0.6F, 1.5F);
        p.displayClientMessage(Component.translatable("power.galriria.sentry.ascended"), true);
    }

    /**
     * Instead of dying, a Sentry outside the Void is healed to full and falls
     * into it. Damage that bypasses invulnerability still kills. Returns true
     * when the death was prevented.
     */
    public static boolean fallen(ServerPlayer p, DamageSource source) {
        // Returns false for non-Sentries and while already in the Void, letting the death go
        // ahead.
        if (!is(p) || voided(p)) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        PowerData data = data(p);
        // Full health and darkness 0, then the Void entry uses the longer rise transform
        // (RISE_TICKS) instead of the fall.
        p.setHealth(p.getMaxHealth());
        p.clearFire();
        data.setDarkness(0F);
        enterVoid(p, data, of(p), true);
        return true;
    }

    // ---------------------------------------------------------- FALL & RISE

    private static void enterVoid(ServerPlayer p, PowerData data, State s, boolean risen) {
        ServerLevel level = (ServerLevel) p.level();
        // Called from tickSentry when darkness runs out and from fallen; both paths reset the same
        // fields.
        data.setVoidTicks(VOID_TICKS);
        data.setDynamicBeam(-1);   // clear any active beam
        s.ascended = false;
        // The transform holds him still and blocks darkness changes and abilities for its length.
        s.transform = risen ? RISE_TICKS : FALL_TICKS;
        // The Black Sun ends at once, but its recharge keeps its remaining time.
        s.sun = 0;
        ActionFx.stop(p, ActionFx.SUN);
        dropLight(s);
        // Cooldown slots 0 to 4 are cleared on entry, and again by leaveVoid.
        for (int i = 0; i < 5; i++) data.setCooldown(i, 0);   // the Void clears all

        ActionFx.send(p, risen ? ActionFx.VOID_RISE : ActionFx.VOID_FALL, risen ? 80 : 50);
        level.sendParticles(ParticleTypes.SQUID_INK, p.getX(), p.getY() + 0.1, p.getZ(), 90, 0.6, 0.05, 0.6, 0.03);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() + 0.6, p.getZ(), 50, 0.4, 0.8, 0.4, 0.01);
        Fantastic.sound(p, SoundEvents.WARDEN_HEARTBEAT, 2.0F, 0.6F);
        Fantastic.sound(p, SoundEvents.WARDEN_EMERGE, 1.4F, 0.7F);
        Fantastic.sound(p, SoundEvents.AMBIENT_CAVE.value(), 1.6F, 0.5F);
        p.displayClientMessage(Component.translatable("power.galriria.sentry.void"), true);
        // Form and data are pushed to clients after every field above is set.
        PowerManager.broadcastForm(p);
        PowerManager.sync(p);
    }

    private static void leaveVoid(ServerPlayer p, PowerData data, State s, float psyche) {
        // Runs first, while banished is still set, so the banished target and the Sentry are
        // returned from the realm before the state is reset.
        endRealm(p, s);
        ServerLevel level = (ServerLevel) p.level();
        data.setVoidTicks(0);
        // 0.5 when Void time runs out, 1.0 when he finds Hope.
        data.setDarkness(psyche);
        data.setSentrySizeActive(false);
        for (int i = 0; i < 5; i++) data.setCooldown(i, 0);
        // Same restore rule as on death: only blocks still sculk or black concrete get their
        // original state back.
        for (Changed c : s.trail) {
            BlockState now = c.level.getBlockState(c.pos);
            if (now.is(Blocks.SCULK) || now.is(Blocks.BLACK_CONCRETE)) {
                c.level.setBlock(c.pos, c.was, 3);
            }
        }
        s.trail.clear();
        s.sphere = false; s.cocoon = 0; s.orb = null; s.implode = 0; s.pullId = 0;
        // The lift holds him still for 40 ticks and blocks abilities during it.
        s.transform = LIFT_TICKS;

        for (int id : new int[] { ActionFx.DARK_SPHERE, ActionFx.COCOON, ActionFx.ORB, ActionFx.TENDRIL_GRAB, ActionFx.VOID_FALL }) {
            ActionFx.stop(p, id);
        }
        ActionFx.send(p, ActionFx.VOID_LIFT, 40);
        level.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1, p.getZ(), 60, 0.4, 0.9, 0.4, 0.15);
        level.sendParticles(ParticleTypes.SQUID_INK, p.getX(), p.getY() + 1, p.getZ(), 40, 0.4, 0.8, 0.4, 0.08);
        Fantastic.sound(p, SoundEvents.BEACON_POWER_SELECT, 1.4F, 1.2F);
        // Ascends at once; waiting for tickSentry would only ascend after the lift ends, since its
        // checks need transform to be 0.
        if (psyche >= 0.999F) ascend(p, s);
        PowerManager.broadcastForm(p);
        PowerManager.sync(p);
    }

    // -------------------------------------------------------------- IN VOID

    private static void tickVoid(ServerPlayer p, PowerData data, State s, ServerLevel level) {
        // Clears any light block on every Void tick.
        dropLight(s);   // no light while in the Void

        // the ground under his feet turns to sculk and black concrete
        if (s.trail.size() < TRAIL_LIMIT && level.dimension() != SentryVoid.VOID_LEVEL) {
            // Covers a 3 by 3 area over two layers, the block under his feet and the one below it,
            // 18 positions in all.
            BlockPos under = BlockPos.containing(p.getX(), p.getY() - 0.6, p.getZ());
            for (BlockPos pos : BlockPos.betweenClosed(
                    under.offset(-1, -1, -1), under.offset(1, 0, 1))) {
                BlockState st = level.getBlockState(pos);
                // Skips blocks already converted and blocks holding a block entity.
                if (st.is(Blocks.SCULK) || st.is(Blocks.BLACK_CONCRETE) || st.hasBlockEntity()) continue;
                if (st.getDestroySpeed(level, pos) < 0) continue;   // unbreakable
                // Only full solid cubes are changed.
                if (!st.isCollisionShapeFullBlock(level, pos)) continue;
                BlockPos up = pos.above();
                // Only blocks with nothing solid on top, so the exposed surface is changed.
                if (!level.getBlockState(up).getCollisionShape(level, up).isEmpty()) continue;
                // betweenClosed yields a reused mutable position, so an immutable copy is stored
                // with the original state.
                s.trail.add(new Changed(level, pos.immutable(), st));
                // A fixed hash of the position picks the block, so the pattern is stable; (0, 64,
                // 0) gives h = 64, 64 & 3 = 0, black concrete, while (1, 64, 0) gives 95 & 3 = 3,
                // sculk.
                int h = pos.getX() * 31 + pos.getZ() * 17 + pos.getY();
                level.setBlock(pos, (h & 3) == 0 ? Blocks.BLACK_CONCRETE.defaultBlockState()
                        : Blocks.SCULK.defaultBlockState(), 3);
            }
        }

        // Inside the Void realm he is stronger and faster; the realm ends once
        // whoever was banished is gone.
        if (level.dimension() == SentryVoid.VOID_LEVEL) {
            // Strength amplifier 3 and Speed amplifier 1 for 40 ticks, renewed every tick, with no
            // particles or icon.
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 3, false, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, false, false, false));
            // Looks the banished entity up only in this level; if it is absent or dead the realm
            // ends.
            if (s.banished != null) {
                Entity other = level.getEntity(s.banished);
                if (other == null || !other.isAlive()) endRealm(p, s);
            }
        }

        // Pull, orb and sphere only advance here, so they progress only while he is in the Void.
        tickPull(p, s);
        tickOrb(p, s, level);
        tickSphere(p, s, level);

        // Counts down only here, on Void ticks.
        if (s.cocoon > 0) {
            s.cocoon--;
            if (s.cocoon == 0) {
                ActionFx.stop(p, ActionFx.COCOON);
                // When the cocoon ends, cooldown slot 3 is set to 400 ticks (20 s) and synced.
                data.setCooldown(3, 400);
                PowerManager.sync(p);
            } else if (s.cocoon % 5 == 0) {
                ActionFx.send(p, ActionFx.COCOON, 10);
                level.sendParticles(SHADOW, p.getX(), p.getY() + 1, p.getZ(), 6, 0.5, 0.9, 0.5, 0.0);
            }
        }
    }

    // ----------------------------------------------------------- ABILITIES

    public static boolean owns(PowerAbility a) {
        // Lists the eight abilities this power handles.
        return switch (a) {
            case MOLECULAR_STRIKE, GOLDEN_REPEL, VITALITY_AURA, SHADOW_TENDRIL,
                 ANTIMATTER_SPHERE, SHADOW_STEP, CONSUMING_SHADOW, VOID_REALM -> true;
            default -> false;
        };
    }

    /**
     * Ready when the slot's cooldown is 0 or less.
     */
    private static boolean ready(ServerPlayer p, PowerData data, int slot) {
        return data.getCooldown(slot) <= 0;
    }
    /**
     * Sets the cooldown and syncs it to the client at once.
     */
    private static void rest(ServerPlayer p, PowerData data, int slot, int ticks) {
        data.setCooldown(slot, ticks);
        PowerManager.sync(p);
    }

    public static void use(ServerPlayer p, PowerData data, PowerAbility a) {
        State s = of(p);
        // Every ability is ignored during a fall, rise or lift.
        if (s.transform > 0) return;            // mid fall / rise / lift
        boolean crouched = p.isShiftKeyDown();
        int slot = SentryAbilities.cooldownSlot(a);

        // While cocooned only Consuming Shadow works, and it ends the cocoon.
        if (s.cocoon > 0) {
            // Setting 1 makes the next tickVoid count it to 0, which ends the cocoon and applies
            // its cooldown; any other ability is ignored.
            if (a == PowerAbility.CONSUMING_SHADOW) s.cocoon = 1;
            return;
        }

        switch (a) {
            case MOLECULAR_STRIKE -> {
                if (!ready(p, data, slot)) return;
                // A cooldown is set only on success: 200 ticks after disintegrate, 20 after a
                // strike, which always reports success.
                if (crouched ? disintegrate(p) : strike(p, s)) rest(p, data, slot, crouched ? 10 * 20 : 1 * 20);
            }
            case GOLDEN_REPEL -> {
                if (!ready(p, data, slot)) return;
                if (repel(p)) rest(p, data, slot, 8 * 20);
            }
            case VITALITY_AURA -> {
                if (!ready(p, data, slot)) return;
                // 60 s after a resurrection, 30 s after the aura; a failed resurrection sets none.
                if (crouched ? resurrect(p) : aura(p)) rest(p, data, slot, crouched ? 60 * 20 : 30 * 20);
            }
            case SHADOW_TENDRIL -> {
                if (!ready(p, data, slot)) return;
                // 4 s after a pull that found a target, 1 s after a tendril.
                if (crouched ? pull(p, s) : tendril(p)) rest(p, data, slot, crouched ? 4 * 20 : 1 * 20);
            }
            case ANTIMATTER_SPHERE -> {
                // Crouch: Shadow Step. Stand: launch the orb.
                if (crouched) {
                    // Recurses as Shadow Step, so the step's own cooldown slot and rules apply.
                    use(p, data, PowerAbility.SHADOW_STEP);
                    return;
                }
                if (!ready(p, data, slot)) return;
                if (orb(p, s)) rest(p, data, slot, 8 * 20);
            }
            case SHADOW_STEP -> {
                if (!ready(p, data, slot)) return;
                if (step(p)) rest(p, data, slot, 3 * 20);
            }
            case CONSUMING_SHADOW -> {
                // Using it again while the sphere is up ends it early, which applies the cooldown.
                if (s.sphere) {
                    endSphere(p, data, s);
                    return;
                }
                if (!ready(p, data, slot)) return;
                if (crouched) {
                    // Crouched: wrap himself in a healing cocoon.
                    s.cocoon = 8 * 20;
                    ActionFx.send(p, ActionFx.COCOON, 10);
                    Fantastic.sound(p, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6F, 0.5F);
                    return;
                }
                // Resets the age so the radius starts again at 2.
                s.sphere = true;
                s.sphereAge = 0;
                Fantastic.sound(p, SoundEvents.WARDEN_SONIC_CHARGE, 1.4F, 0.5F);
                // The cooldown is set when the sphere ends.
            }
            // Neither realm action checks or sets a cooldown.
            case VOID_REALM -> {
                if (s.realm == REALM_HOPE) findHope(p, data, s);
                else banish(p, s);
            }
            default -> {}
        }
    }

    /** Gamma Wheel's realm slot: 0 = banish, 1 = find Hope. */
    public static void choose(ServerPlayer p, int option) {
        // Ignores non-Sentries and any option other than 0 or 1; the option also picks the message
        // key.
        if (!is(p) || option < 0 || option > 1) return;
        of(p).realm = option;
        p.displayClientMessage(Component.translatable("gui.galriria.gamma_wheel.2." + option), true);
    }

    /**
     * Damage multiplier, 1.3 while ascended and 1.0 otherwise.
     */
    private static float surge(State s) { return s.ascended ? 1.3F : 1.0F; }

    // -- Molecular Strike ----------------------------------------------------

    private static boolean strike(ServerPlayer p, State s) {
        // Reaches targets within 6 blocks; a miss still swings and counts as a use.
        LivingEntity target = Fantastic.target(p, 6.0);
        ActionFx.send(p, ActionFx.S_PUNCH, 8);
        p.swing(InteractionHand.MAIN_HAND, true);
        if (target == null) return true;
        ServerLevel level = (ServerLevel) p.level();
        // With attack 10 this deals (15 + 12) = 27, or 35.1 while ascended.
        target.hurt(p.damageSources().playerAttack(p), (attack(p) * 1.5F + 12F) * surge(s));
        Fantastic.shove(target, p.position(), 2.0, 0.35);
        level.sendParticles(GOLD, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                target.getZ(), 40, 0.3, 0.4, 0.3, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                target.getZ(), 20, 0.2, 0.3, 0.2, 0.2);
        Fantastic.sound(p, SoundEvents.PLAYER_ATTACK_CRIT, 1.4F, 1.5F);
        return true;
    }

    /** Bosses by tag, or anything with at least 150 max health. */
    private static boolean boss(LivingEntity e) {
        // True for entity types tagged as bosses or anything with at least 150 max health.
        return e.getType().is(Tags.EntityTypes.BOSSES) || e.getMaxHealth() >= 150F;
    }

    // -- Molecular Strike, crouched: disintegrate ----------------------------

    private static boolean disintegrate(ServerPlayer p) {
        LivingEntity target = Fantastic.target(p, 6.0);
        // No target means failure and no cooldown.
        if (target == null) return false;
        ServerLevel level = (ServerLevel) p.level();
        ActionFx.send(p, ActionFx.S_PUNCH, 8);
        Vec3 c = target.getBoundingBox().getCenter();

        // Players and bosses take heavy damage; anything else is removed.
        if (target instanceof Player || boss(target)) {
            // With attack 10 this deals 40; unlike strike it is not scaled by surge.
            target.hurt(p.damageSources().playerAttack(p), attack(p) * 2.0F + 20.0F);
        } else {
            // Removed outright rather than killed.
            target.discard();
        }

        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(GOLD, c.x, c.y, c.z, 70, target.getBbWidth() * 0.4,
                target.getBbHeight() * 0.4, target.getBbWidth() * 0.4, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 30, 0.1, 0.1, 0.1, 0.3);
        Fantastic.sound(p, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.4F, 1.8F);
        Fantastic.sound(p, SoundEvents.AMETHYST_BLOCK_BREAK, 1.6F, 0.6F);
        // Costs 0.15 darkness whether the target was damaged or removed.
        psyche(p, -0.15F);
        return true;
    }

    // -- Golden Repel ---------------------------------------------------------

    private static boolean repel(ServerPlayer p) {
        ServerLevel level = (ServerLevel) p.level();
        Vec3 r = p.position();
        // Takes living entities and dropped items within 10 blocks of his bounding box, excluding
        // himself.
        for (Entity e : level.getEntities(p, p.getBoundingBox().inflate(10.0),
                  ent -> ent.isAlive() && !ent.isSpectator()
                  && (ent instanceof LivingEntity || ent instanceof ItemEntity))) {
            Vec3 away = e.position().subtract(r);
            // Pushes along the ground only; the vertical part is set by the fling below.
            away = new Vec3(away.x, 0, away.z);
            // An entity at his exact spot has no direction, so it is pushed along +x.
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
            away = away.normalize();
            // 2.6 outward horizontally and 0.75 upward.
            Fantastic.fling(e, new Vec3(away.x * 2.6, 0.75, away.z * 2.6));
            // Only players are blinded, for 30 ticks.
            if (e instanceof Player blinded) {
                blinded.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false, false));
            }
        }
        ActionFx.send(p, ActionFx.S_FLASH, 14);
        level.sendParticles(ParticleTypes.FLASH, r.x, r.y + 1, r.z, 2, 0.2, 0.2, 0.2, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, r.x, r.y + 1, r.z, 120, 0.3, 0.3, 0.3, 0.7);
        Fantastic.sound(p, SoundEvents.WIND_CHARGE_BURST.value(), 1.6F, 1.2F);
        Fantastic.sound(p, SoundEvents.BEACON_ACTIVATE, 1.2F, 2.0F);
        return true;
    }

    // -- Vitality Aura --------------------------------------------------------

    private static boolean aura(ServerPlayer p) {
        ServerLevel level = (ServerLevel) p.level();
        // Fully heals him and every friend within 10 blocks.
        p.setHealth(p.getMaxHealth());
        for (LivingEntity e : Fantastic.around(p, p.position(), 10.0)) {
            // Only entities that Fantastic.friend accepts are healed.
            if (!Fantastic.friend(p, e)) continue;
            e.setHealth(e.getMaxHealth());
            level.sendParticles(ParticleTypes.HEART, e.getX(), e.getY() + e.getBbHeight() + 0.3,
                    e.getZ(), 4, 0.3, 0.2, 0.3, 0.0);
        }
        ActionFx.send(p, ActionFx.S_AURA, 20);
        level.sendParticles(GOLD, p.getX(), p.getY() + 0.3, p.getZ(), 160, 5.0, 0.2, 5.0, 0.0);
        Fantastic.sound(p, SoundEvents.BEACON_POWER_SELECT, 1.4F, 1.6F);
        // Gains 0.1 darkness.
        psyche(p, 0.1F);
        return true;
    }

    /**
     * Vitality Aura, crouched: brings back the online player whose recorded
     * death is nearest to where he looks, at the spot where they died.
     */
    private static boolean resurrect(ServerPlayer p) {
        ServerLevel level = (ServerLevel) p.level();
        // The point he looks at, up to 30 blocks away.
        Vec3 look = Fantastic.sight(p, 30.0).getLocation();
        // Nearest other player's death in this dimension (squared distance).
        UUID who = null;
        // Starts at a squared distance of 25, so only deaths within 5 blocks of the look point
        // qualify.
        double best = 25.0;
        for (var e : DEATHS.entrySet()) {
            Death d = e.getValue();
            // Only deaths in his current dimension, never his own.
            if (d.dimension != level.dimension() || e.getKey().equals(p.getUUID())) continue;
            double dd = d.at.distanceToSqr(look);
            if (dd < best) { best = dd; who = e.getKey(); }
        }
        if (who == null) {
            p.displayClientMessage(Component.translatable("power.galriria.sentry.nobody_fell"), true);
            return false;
        }
        // The record is removed before the online check, so it is consumed even if the player is
        // offline.
        Death gone = DEATHS.remove(who);
        ServerPlayer loved = p.server.getPlayerList().getPlayer(who);
        if (loved == null) {
            p.displayClientMessage(Component.translatable("power.galriria.sentry.nobody_fell"), true);
            return false;
        }
        // Still dead: respawn them first.
        if (loved.isDeadOrDying() || loved.isRemoved()) {
            loved = p.server.getPlayerList().respawn(loved, false, Entity.RemovalReason.KILLED);
            loved.connection.player = loved;   // point the connection at the respawned player
        }
        // Returned to the death spot in this level, which matches the death's dimension from the
        // check above.
        loved.teleportTo(level, gone.at.x, gone.at.y, gone.at.z, loved.getYRot(), loved.getXRot());
        loved.setHealth(loved.getMaxHealth());
        // Resistance amplifier 4 for 100 ticks, hidden.
        loved.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4, false, false, false));
        ActionFx.send(loved, ActionFx.REVIVED, 5);
        ActionFx.send(p, ActionFx.S_AURA, 20);
        level.sendParticles(ParticleTypes.END_ROD, gone.at.x, gone.at.y + 1, gone.at.z,
                120, 0.3, 1.0, 0.3, 0.2);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, gone.at.x, gone.at.y + 1, gone.at.z,
                80, 0.4, 0.8, 0.4, 0.4);
        level.playSound(null, BlockPos.containing(gone.at), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.2F, 1.2F);
        // Gains 0.2 darkness on success.
        psyche(p, 0.2F);
        return true;
    }

    // -- THE BLACK SUN --------------------------------------------------------

    /** Raises the Black Sun over him for 30 s; usable again 75 s after casting. */
    public static void sunDrop(ServerPlayer p) {
        State s = of(p);
        // Not while in the Void, during a transform, or for non-Sentries.
        if (!is(p) || voided(p) || s.transform > 0) return;
        // Blocked while the sun burns and until the recharge runs out.
        if (s.sunWait > 0 || s.sun > 0) {
            p.displayClientMessage(Component.translatable("power.galriria.sentry.sun_spent"), true);
            return;
        }
        s.sun = 30 * 20;
        // Recharge starts at the cast, so after the 30 s burn 45 s more remain; it only counts
        // down outside the Void.
        s.sunWait = 75 * 20;
        ActionFx.send(p, ActionFx.S_ASCEND, 14);
        ActionFx.send(p, ActionFx.SUN, 10);
        Fantastic.sound(p, SoundEvents.BEACON_ACTIVATE, 1.2F, 1.8F);
    }

    private static Vec3 sunAt(ServerPlayer p) {
        // 2.2 blocks above the top of his hitbox.
        return p.position().add(0, p.getBbHeight() + 2.2, 0);
    }

    private static void tickSun(ServerPlayer p, State s, ServerLevel level) {
        if (s.sunWait > 0) s.sunWait--;
        if (s.sun <= 0) return;
        s.sun--;
        // The final tick stops the effect without firing.
        if (s.sun == 0) {
            ActionFx.stop(p, ActionFx.SUN);
            return;
        }
        // The 10-tick effect is renewed every 5 ticks so it stays visible.
        if (s.sun % 5 == 0) ActionFx.send(p, ActionFx.SUN, 10);

        // Every 8 ticks it burns the nearest monster it can see within 20 blocks.
        if (s.sun % 8 != 0) return;
        Vec3 src = sunAt(p);
        LivingEntity best = null;
        // Starts at a squared distance of 400, so only monsters within 20 blocks of the sun count,
        // not the corners of the search box.
        double bd = 20 * 20;
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(src, src).inflate(20.0),
                e -> e instanceof Enemy && e.isAlive())) {
            Vec3 at = t.getBoundingBox().getCenter();
            double d = at.distanceToSqr(src);
            if (d >= bd) continue;
            // A monster counts only if no block lies between the sun and its centre.
            if (level.clip(new ClipContext(src, at, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS) continue;
            best = t; bd = d;
        }
        if (best == null) return;
        Vec3 at = best.getBoundingBox().getCenter();
        // Clears hurt invulnerability so the hit lands even on a monster hit moments ago.
        best.invulnerableTime = 0;
        // A fixed 8 damage, not scaled by attack or surge.
        best.hurt(p.damageSources().playerAttack(p), 8F);
        best.igniteForSeconds(2);
        ActionFx.send(p, ActionFx.SUN_LASER, 5, at);
        level.sendParticles(GOLD, at.x, at.y, at.z, 10, 0.2, 0.3, 0.2, 0.0);
        level.playSound(null, BlockPos.containing(src), SoundEvents.BLAZE_SHOOT,
                SoundSource.PLAYERS, 0.5F, 1.9F);
    }

    // -- Shadow Tendril -------------------------------------------------------

    private static boolean tendril(ServerPlayer p) {
        LivingEntity target = Fantastic.target(p, 15.0);
        // Without a target the effect goes to the point he looks at, up to 15 blocks.
        Vec3 at = target != null ? target.getBoundingBox().getCenter()
                : Fantastic.sight(p, 15.0).getLocation();
        ActionFx.send(p, ActionFx.TENDRIL, 10, at);
        Fantastic.sound(p, SoundEvents.SCULK_CLICKING, 1.6F, 0.5F);
        if (target != null) {
            // With attack 10 this deals 15, plus Wither II for 4 s.
            target.hurt(p.damageSources().playerAttack(p), attack(p) * 0.5F + 10F);
            target.addEffect(new MobEffectInstance(MobEffects.WITHER, 4 * 20, 1));
            Fantastic.shove(target, p.position(), 0.8, 0.25);
            ((ServerLevel) p.level()).sendParticles(SHADOW, at.x, at.y, at.z, 24, 0.3, 0.4, 0.3, 0.0);
        }
        // Reports success even on a miss, so the 1 s cooldown still applies.
        return true;
    }

    // -- Shadow Tendril, crouched: pull ----------------------------------------

    private static boolean pull(ServerPlayer p, State s) {
        LivingEntity target = Fantastic.target(p, 20.0);
        // No target within 20 blocks means failure and no cooldown.
        if (target == null) return false;
        s.pullId = target.getId();
        s.pullTicks = 24;   // ~1.2 s, the first 4 ticks without pulling
        ActionFx.send(p, ActionFx.TENDRIL_GRAB, 10, target.getId());
        Fantastic.sound(p, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.8F, 0.6F);
        return true;
    }

    private static void tickPull(ServerPlayer p, State s) {
        // Nothing to do without an active pull.
        if (s.pullId == 0) return;
        Entity target = p.level().getEntity(s.pullId);
        // pullTicks is only decremented when the target exists and is alive; the pull ends on a
        // lost or dead target, on timeout, or within 1.8 blocks.
        if (target == null || !target.isAlive() || --s.pullTicks <= 0
                || target.distanceTo(p) < 1.8) {
            // The target is stopped in place when the pull ends.
            if (target != null) { target.setDeltaMovement(Vec3.ZERO); target.hurtMarked = true; }
            s.pullId = 0;
            ActionFx.stop(p, ActionFx.TENDRIL_GRAB);
            return;
        }
        // Since pullTicks is decremented first, 23, 22 and 21 skip the pull and pulling starts at
        // 20.
        if (s.pullTicks > 20) return;   // no pull during the first few ticks
        Vec3 to = p.position().subtract(target.position());
        // At 5 blocks this is 0.6 + 1.6 = 2.2; at 10 blocks 3.8 is capped to 2.8.
        double strength = Math.min(2.8, 0.60 + to.length() * 0.32);   // stronger the farther away
        Fantastic.fling(target, to.normalize().scale(strength).add(0, 0.08, 0));
        // Fall distance is reset each tick so the pull does not build up fall damage.
        target.fallDistance = 0;
        // The grab effect is renewed every 4 ticks.
        if (s.pullTicks % 4 == 0) ActionFx.send(p, ActionFx.TENDRIL_GRAB, 8, target.getId());
    }

    // -- Antimatter Sphere ------------------------------------------------------

    private static boolean orb(ServerPlayer p, State s) {
        // Only one orb or implosion at a time; refusing skips the cooldown.
        if (s.orb != null || s.implode > 0) return false;
        // Starts 1.2 blocks ahead of his eyes and moves 0.45 blocks per tick along his look.
        s.orb = p.getEyePosition().add(p.getLookAngle().scale(1.2));
        s.orbVel = p.getLookAngle().scale(0.45);
        // 200 ticks of flight, so at most 90 blocks.
        s.orbLeft = 200;
        ActionFx.send(p, ActionFx.VOID_CAST, 10);
        ActionFx.send(p, ActionFx.ORB, s.orbLeft, s.orb, s.orbVel, 0);
        Fantastic.sound(p, SoundEvents.WARDEN_SONIC_CHARGE, 1.0F, 1.6F);
        return true;
    }

    private static void tickOrb(ServerPlayer p, State s, ServerLevel level) {
        if (s.orb != null) {
            Vec3 next = s.orb.add(s.orbVel);
            // The step from the current to the next position is checked against block collision
            // shapes.
            HitResult hit = level.clip(new ClipContext(s.orb, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            boolean out = hit.getType() == HitResult.Type.BLOCK;
            if (!out) {
                // Without a block hit, any living entity other than him within 0.6 of the step's
                // box also stops the orb.
                out = !level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(s.orb, next).inflate(0.6), e -> e != p && e.isAlive()).isEmpty();
            }
            // Stops on contact or when its lifetime runs out.
            if (out || --s.orbLeft <= 0) {
                // The implosion sits at the block hit point, or at the next position for an entity
                // hit or a timeout.
                s.implodeAt = (out && hit.getType() == HitResult.Type.BLOCK)
                        ? hit.getLocation() : next;
                s.implode = 30;   // 1.5 s of pull before the blast
                s.orb = null;
                ActionFx.stop(p, ActionFx.ORB);
                ActionFx.send(p, ActionFx.IMPLODE, 30, s.implodeAt);
                level.playSound(null, BlockPos.containing(s.implodeAt),
                        SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                        SoundSource.PLAYERS, 2.0F, 0.5F);
            } else {
                // Moves on and leaves a trail of shadow dust.
                s.orb = next;
                level.sendParticles(SHADOW, next.x, next.y, next.z, 3, 0.15, 0.15, 0.15, 0.0);
            }
        }

        if (s.implode <= 0) return;
        s.implode--;
        Vec3 c = s.implodeAt;
        // Pulls everything within 9 blocks in, then explodes.
        List<LivingEntity> sucked = Fantastic.around(p, c, 9.0);
        // After a stop at 30, the 29 ticks where implode is still above 0 pull, and the tick it
        // reaches 0 fires the blast.
        if (s.implode > 0) {
            for (LivingEntity e : sucked) {
                Vec3 in = c.subtract(e.getBoundingBox().getCenter());
                double d = in.length();
                // Entities within 0.3 of the centre are not pulled, avoiding a division by a
                // near-zero length.
                if (d > 0.3) {
                    // Dividing by d gives a unit direction at speed min(1.3, 0.25 + 0.16 * d):
                    // 1.05 at 5 blocks, capped at 1.3 from about 6.6 blocks.
                    Fantastic.fling(e, in.scale(Math.min(1.3, 0.25 + d * 0.16) / d));
                    e.fallDistance = 0;
                }
            }
            level.sendParticles(ParticleTypes.SQUID_INK, c.x, c.y, c.z, 8, 2.5, 2.5, 2.5, -0.4);
            return;
        }

        for (LivingEntity e : sucked) {
            // Falls off linearly from 1.0 at the centre to 0.5 at 9 blocks, measured from the
            // feet: 34 damage at 0, 25.5 at 4.5, 17 at 9.
            float f = (float) (1.0 - Math.min(1.0, e.position().distanceTo(c) / 9.0) * 0.5);
            // Cleared so the blast lands even right after other hits.
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().explosion(p, p), 34F * f);
            Fantastic.shove(e, c, 1.8, 0.6);
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 2, 0.5, 0.5, 0.5, 0.0);
        level.sendParticles(ParticleTypes.SQUID_INK, c.x, c.y, c.z, 160, 0.3, 0.3, 0.3, 0.6);
        level.playSound(null, BlockPos.containing(c), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 3.0F, 0.4F);
    }

    // -- Shadow Step (also crouched Antimatter Sphere) --------------------------

    private static boolean step(ServerPlayer p) {
        // Targets within 30 blocks; no target means failure and no cooldown.
        LivingEntity target = Fantastic.target(p, 30.0);
        if (target == null) return false;
        ServerLevel level = (ServerLevel) p.level();
        // Teleport behind the target, or onto it if there is no room behind.
        Vec3 facing = Vec3.directionFromRotation(0, target.getYRot());
        // The distance behind is 1.2 plus half the target's width, 1.5 blocks for a width of 0.6.
        Vec3 behind = target.position().subtract(facing.scale(1.2 + target.getBbWidth() * 0.5));
        // His own hitbox is tested at the spot behind; if anything blocks it he lands on the
        // target's position instead.
        if (!level.noCollision(p, p.getBoundingBox().move(behind.subtract(p.position())))) {
            behind = target.position();
        }
        Vec3 from = p.position();
        level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y + 1, from.z, 30, 0.3, 0.8, 0.3, 0.02);
        level.sendParticles(ParticleTypes.SQUID_INK, from.x, from.y + 1, from.z, 20, 0.3, 0.8, 0.3, 0.02);
        // Faces the way the target faces, with level pitch.
        p.teleportTo(level, behind.x, behind.y, behind.z, target.getYRot(), 0);
        // Teleporting clears fall distance so he takes no fall damage from it.
        p.fallDistance = 0;
        level.sendParticles(ParticleTypes.LARGE_SMOKE, behind.x, behind.y + 1, behind.z, 30, 0.3, 0.8, 0.3, 0.02);
        level.sendParticles(ParticleTypes.SQUID_INK, behind.x, behind.y + 1, behind.z, 20, 0.3, 0.8, 0.3, 0.02);
        Fantastic.sound(p, SoundEvents.ENDERMAN_TELEPORT, 1.0F, 0.4F);
        return true;
    }

    // -- Consuming Shadow ------------------------------------------------------------

    private static double sphereRadius(State s) {
        // Grows by 0.05 per tick from 2 and reaches the 12-block cap at age 200 (10 s); at age 20
        // it is 3.
        return Math.min(12.0, 2.0 + s.sphereAge * 0.05);
    }

    /**
     * Whether ended early or by the time limit, slot 3 gets a 15 s cooldown.
     */
    private static void endSphere(ServerPlayer p, PowerData data, State s) {
        s.sphere = false;
        ActionFx.stop(p, ActionFx.DARK_SPHERE);
        rest(p, data, 3, 15 * 20);
    }

    private static void tickSphere(ServerPlayer p, State s, ServerLevel level) {
        if (!s.sphere) return;
        // Pre-increment, so it ends on the 301st tick, after 300 ticks of hold.
        if (++s.sphereAge > 300) {      // 15 s hold
            endSphere(p, data(p), s);
            return;
        }
        double radius = sphereRadius(s);
        Vec3 c = p.position().add(0, 1, 0);
        // The visual, sized by the radius, is renewed every 4 ticks.
        if (s.sphereAge % 4 == 1) {
            ActionFx.send(p, ActionFx.DARK_SPHERE, 10, new Vec3(radius, 0, 0));
        }
        if (s.sphereAge % 20 == 1) Fantastic.sound(p, SoundEvents.WARDEN_HEARTBEAT, 2.0F, 0.5F);
        // Every entity Fantastic.around returns within the current radius is affected.
        for (LivingEntity e : Fantastic.around(p, c, radius)) {
            // Every 8 ticks 3 wither damage lands, with invulnerability cleared, and the hurt is
            // credited to him as a player kill.
            if (s.sphereAge % 8 == 0) {
                e.invulnerableTime = 0;
                e.hurt(p.damageSources().wither(), 3F);
                e.setLastHurtByPlayer(p);
            }
            // Wither II for 40 ticks, renewed every tick while inside.
            e.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 1, false, false, false));
            if (e instanceof ServerPlayer inside) {
                // Players inside also get Darkness and their HUD turned off.
                inside.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
                if (s.sphereAge % 4 == 1) ActionFx.send(inside, ActionFx.HUD_OFF, 10);
            }
        }
    }

    // -- Void Realm --------------------------------------------------------------

    private static boolean banish(ServerPlayer p, State s) {
        // Targets within 32 blocks; no target means failure.
        LivingEntity target = Fantastic.target(p, 32.0);
        if (target == null) return false;
        // Only players and bosses can be banished; anything else gets a message and nothing
        // happens.
        if (!(target instanceof Player) && !boss(target)) {
            // only players and bosses can be banished
            p.displayClientMessage(Component.translatable("power.galriria.sentry.not_worth_it"), true);
            return false;
        }
        // Cannot banish from inside the realm itself.
        if (p.level().dimension() == SentryVoid.VOID_LEVEL) return false;
        UUID primeId = target.getUUID();
        ServerLevel level = (ServerLevel) p.level();
        level.sendParticles(ParticleTypes.SQUID_INK, target.getX(), target.getY() + 1, target.getZ(),
                80, 0.5, 1.0, 0.5, 0.05);
        Fantastic.sound(p, SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.5F);
        // The particles and sound above play even when the duel cannot start.
        if (!SentryVoid.duel(p, target)) {
            p.displayClientMessage(Component.translatable("power.galriria.void.unavailable"), true);
            return false;
        }
        // Recorded so tickVoid can end the realm when the target is gone and endRealm can send it
        // back.
        s.banished = primeId;
        return true;
    }

    /**
     * Sends whoever was banished, if still alive, and Sentry himself back out
     * of the Void realm.
     */
    private static void endRealm(ServerPlayer p, State s) {
        // Looks the banished entity up in the Void realm level; nothing is done when the server or
        // that level is unavailable.
        if (s.banished != null && p.getServer() != null) {
            ServerLevel vl = p.getServer().getLevel(SentryVoid.VOID_LEVEL);
            Entity prime = vl == null ? null : vl.getEntity(s.banished);
            // Only a living entity that is still alive is sent back.
            if (prime instanceof LivingEntity lp && lp.isAlive()) {
                SentryVoid.returnToOrigin(lp);
            }
        }
        // Cleared in every case, so endRealm can run again without sending anyone twice.
        s.banished = null;
        // He is sent back only if he is currently in the realm.
        if (p.level().dimension() == SentryVoid.VOID_LEVEL) {
            SentryVoid.returnToOrigin(p);
        }
    }

    /** Leaves the Void at full darkness, which ascends him. */
    private static void findHope(ServerPlayer p, PowerData data, State s) {
        // Darkness 1.0 passed to leaveVoid makes him ascend as he leaves.
        p.displayClientMessage(Component.translatable("power.galriria.sentry.hope"), true);
        leaveVoid(p, data, s, 1F);
    }

    // --------------------------------------------------------- INCOMING HOOK

    /**
     * Cancels damage dealt by a cocooned Sentry, and shields a Sentry during a
     * transform, inside his cocoon, and (outside the Void) from lava, falls,
     * explosions and magic.
     */
    public static void incoming(LivingIncomingDamageEvent e) {
        DamageSource source = e.getSource();

        // A cocooned Sentry can't hurt anyone else.
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != e.getEntity()) {
            State attackerState = peek(attacker);
            if (attackerState != null && attackerState.cocoon > 0) {
                // A cocooned attacker deals no damage to others.
                e.setCanceled(true);
                return;
            }
        }

        if (!(e.getEntity() instanceof ServerPlayer p) || !is(p)) return;
        State s = peek(p);
        // A Sentry with no State yet gets none of the protections below.
        if (s == null) return;

        // Mid fall / rise / lift: untouchable except by invulnerability-bypassing damage.
        if (s.transform > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            e.setCanceled(true);
            return;
        }

        // Inside the cocoon incoming damage heals him instead.
        if (s.cocoon > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Heals by the full incoming amount; a 6-damage hit heals 6.
            p.heal(e.getAmount());
            ((ServerLevel) p.level()).sendParticles(SHADOW, p.getX(), p.getY() + 1, p.getZ(), 16, 0.5, 0.9, 0.5, 0.0);
            e.setCanceled(true);
            return;
        }

        // Outside the Void he ignores lava, falls, explosions and magic.
        if (voided(p)) return;
        // Lava, fall, explosion, magic and indirect magic damage are cancelled outside the Void.
        if (source.is(DamageTypes.LAVA)
                || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC)) {
            e.setCanceled(true);
        }
    }

    /**
     * For a player that is no longer Sentry but still has Sentry state: clears
     * the remaining Void time and the state (see {@link #forget}).
     */
    public static void tickOther(ServerPlayer p) {
        // Only for players who have state but are no longer a Sentry.
        if (!STATES.containsKey(p.getUUID()) || is(p)) return;
        PowerData data = data(p);
        // Nothing is cleared while PowerData still lists the Sentry power id.
        if (data.hasPowerId(Power.SENTRY.id())) return;
        // Void time is zeroed before forget clears the state.
        data.setVoidTicks(0);
        forget(p);
    }

    /** Removes the light block, restores the trail and ends the realm. */
    public static void forget(ServerPlayer p) {
        // Removed first, so later calls find no state; a player without one is a no-op.
        State s = STATES.remove(p.getUUID());
        if (s == null) return;
        dropLight(s);
        // Same restore rule as elsewhere: only blocks still sculk or black concrete get their
        // original state back.
        for (Changed c : s.trail) {
            BlockState now = c.level.getBlockState(c.pos);
            if (now.is(Blocks.SCULK) || now.is(Blocks.BLACK_CONCRETE)) {
                c.level.setBlock(c.pos, c.was, 3);
            }
        }
        // Sends the banished target and the player back if either is in the Void realm.
        endRealm(p, s);
    }
}
