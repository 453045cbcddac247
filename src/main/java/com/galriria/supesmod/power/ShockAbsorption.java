/*
 * Turns kinetic damage taken by a player with this power into a stored charge, kept in PowerData
 * as a fraction of a full bar, and spends that charge through a forward punch, a crouching radial
 * vent, an aerial crater slam and a full discharge. absorb and eatRecoil add charge. When charge
 * reaches 1, overload empties the store, starts a recovery counter in a per-player State map and
 * raises the cooldowns of slots 0–4. While that counter runs, active() is false, so absorbing,
 * eating recoil and the abilities stop working until tick counts it back to zero. Charge is a
 * fraction of capacity: the Singularity capacity makes each hit add less, but the same fraction
 * converts back into more force.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shock Absorption — every kinetic hit is converted into stored vibration (charge), which
 * can be released as a directional shockwave, a radial vent or a crater slam. The Singularity
 * form (together with One For All) stretches the store 6× and hits harder.
 *
 * <p>Overfilling the gauge overloads the user: backlash damage and locked ability slots
 * while the wounds close.</p>
 */
public final class ShockAbsorption {

    public static final int COLOR = 0xFF3FD8D8;
    /** Most damage absorbed from a single hit; the rest passes through. */
    private static final float THRESHOLD = 10f;
    /** Charge units that equal a full bar — super form stretches it 6x. */
    private static final float CAPACITY = 60f;
    /**
     * capacity() returns this in the Singularity form, so a 10-point hit adds 10/360 ≈ 0.028 of a
     * bar instead of 10/60 ≈ 0.167.
     */
    private static final float OFA_CAPACITY = 360f;
    /** Backlash damage on overload. */
    private static final float OVERLOAD_DAMAGE = 12f;
    /**
     * Serves both as the overload recovery counter and as the minimum cooldown forced onto slots
     * 0–4; at 20 ticks per second that is 30 seconds.
     */
    private static final int OVERLOAD_TICKS = 600;
    /**
     * Fraction of a bar at or below which punch, vent and discharge refuse with the empty message;
     * 0.03 of a 60-unit bar is 1.8 units.
     */
    private static final float MIN_USEFUL = 0.03f;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ShockAbsorption() {}

    /**
     * Per-player transient data that is kept outside PowerData. Entries are created lazily by of()
     * and live in STATES until forget removes them.
     */
    private static final class State {
        /** Remaining overload recovery ticks. */
        int overload;
        /**
         * Set by craterSlam and cleared by slamLanding, by overload, or by tick in water or
         * flight. While it is true, a second craterSlam is refused.
         */
        boolean slamming;
        /** Output of an eaten blast recoil, released by the next Singularity punch. */
        float echo;
    }

    /**
     * A ConcurrentHashMap, so computeIfAbsent in of() cannot create two States for the same
     * player.
     */
    private static final java.util.Map<UUID, State> STATES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Creates the entry on demand. active and slamLanding use STATES.get instead, so checking a
     * player does not add an entry, and a missing entry means no overload and no slam.
     */
    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    /**
     * Charge and ability cooldowns come from this attachment. Overload, echo and slam flags live
     * in State.
     */
    private static PowerData data(Player p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    public static boolean has(Player p) {
        return data(p).hasPowerId(Power.SHOCK_ABSORPTION.id());
    }

    /** The Singularity form: Shock Absorption together with a non-Embers One For All. */
    public static boolean singularity(Player p) {
        // Needs both powers, and the One For All variant must not count as Embers. A missing
        // variant is passed to isEmbers as an empty string.
        PowerData d = data(p);
        return has(p) && d.hasPowerId(Power.ONE_FOR_ALL.id())
                && !OneForAllWielder.isEmbers(d.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(""));
    }

    /**
     * Charge units per full bar. absorb and eatRecoil divide by it; shockwavePunch multiplies by
     * it to turn charge back into force.
     */
    private static float capacity(Player p) {
        return singularity(p) ? OFA_CAPACITY : CAPACITY;
    }

    /**
     * A player with the power but no State entry counts as active, since that player has never
     * overloaded.
     */
    public static boolean active(Player p) {
        if (!has(p)) return false;
        State s = STATES.get(p.getUUID());
        return s == null || s.overload <= 0;
    }

    /**
     * The two abilities that execute dispatches.
     */
    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.SA_PUNCH || a == PowerAbility.SA_CRATER;
    }

    /** Kinetic = every direct and projectile/blast source; body-chemistry deaths aren't absorbed. */
    public static boolean kinetic(DamageSource src) {
        // The exclusion list is checked first, so a source carrying an excluded tag or type is
        // rejected even if it has an attacking entity.
        if (src.is(DamageTypeTags.IS_FIRE) || src.is(DamageTypeTags.IS_FREEZING) || src.is(DamageTypeTags.IS_DROWNING)
                || src.is(DamageTypeTags.IS_LIGHTNING) || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || src.is(DamageTypes.MAGIC) || src.is(DamageTypes.INDIRECT_MAGIC) || src.is(DamageTypes.WITHER)
                || src.is(DamageTypes.WITHER_SKULL) || src.is(DamageTypes.STARVE) || src.is(DamageTypes.IN_WALL)
                || src.is(DamageTypes.DRY_OUT) || src.is(DamageTypes.DRAGON_BREATH) || src.is(DamageTypes.HOT_FLOOR)
                || src.is(DamageTypes.SONIC_BOOM) || src.is(DamageTypes.GENERIC_KILL)
                || src.is(DamageTypes.OUTSIDE_BORDER))
            return false;
        // Explosion Quirk's own blasts are the owner's power effect, not stored shock.
        if (src.is(DamageTypeTags.IS_EXPLOSION) && src.getEntity() instanceof Player bomber
                && data(bomber).hasPowerId(Power.EXPLOSION_QUIRK.id()))
            return false;
        // The final getEntity() != null accepts any remaining source that has an attacker, so an
        // ordinary melee hit with none of these tags still counts as kinetic.
        return src.is(DamageTypeTags.IS_FALL) || src.is(DamageTypeTags.IS_PROJECTILE)
                || src.is(DamageTypeTags.IS_EXPLOSION) || src.is(DamageTypes.FALLING_BLOCK)
                || src.is(DamageTypes.FALLING_ANVIL) || src.is(DamageTypes.FALLING_STALACTITE)
                || src.is(DamageTypes.STALAGMITE) || src.is(DamageTypes.FLY_INTO_WALL)
                || src.is(DamageTypes.CRAMMING) || src.is(DamageTypes.CACTUS)
                || src.is(DamageTypes.SWEET_BERRY_BUSH) || src.is(DamageTypes.STING)
                || src.is(DamageTypes.THORNS) || src.getEntity() != null;
    }

    // --- the absorb step -----------------------------------------------------------

    /** Converts a landed kinetic hit into charge; returns what should actually damage the player. */
    public static float absorb(Player player, DamageSource src, float amount) {
        // Zero or negative damage, an overloaded or powerless player, or a non-kinetic source
        // passes through unchanged and stores nothing.
        if (amount <= 0 || !active(player) || !kinetic(src)) return amount;
        // Stores at most THRESHOLD per hit: 25 damage keeps 10 and lets 15 through, while 4 damage
        // keeps 4 and lets 0 through.
        float kept = Math.min(amount, THRESHOLD);
        float through = amount - kept;
        PowerData d = data(player);
        float cap = capacity(player);
        float before = d.getAbsorbed();
        // Adds the kept damage as a fraction of a bar: 10 kept adds 0.167 normally or 0.028 in the
        // Singularity form. Nothing clamps it here; going past 1 is handled by overload below.
        d.setAbsorbed(before + kept / cap);
        // Effects, the overload check and syncing run only for a server player. For any other
        // Player the charge is updated but nothing else happens.
        if (player instanceof ServerPlayer sp) {
            net.minecraft.server.level.ServerLevel level = sp.serverLevel();
            // The particle count grows with the hit: 10 kept gives 6 + 15 = 21 particles.
            level.sendParticles(new DustParticleOptions(rgb(), 1.3f), sp.getX(), sp.getY() + 1, sp.getZ(),
                    6 + (int) (kept * 1.5f), 0.4, 0.5, 0.4, 0.02);
            // Pitch rises with the new fill, from 1.0 when empty to 1.8 at a full bar. After this,
            // a store at 0.9 taking 10 kept on a 60 bar reaches 1.067 and overloads; overload
            // syncs on its own, so the plain sync runs only on the other path.
            level.playSound(null, sp.blockPosition(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.0f + d.getAbsorbed() * 0.8f);
            // A hit that fills the gauge overflows it.
            if (before + kept / cap >= 1f) overload(sp);
            else PowerManager.sync(sp);
        }
        // Only the excess over THRESHOLD reaches the player, including on the hit that triggers an
        // overload.
        return through;
    }

    /**
     * The order matters: s.overload is set before the backlash hurt, so active() is already false
     * when that damage arrives. Clearing slamming here cancels a slam still in progress.
     */
    private static void overload(ServerPlayer p) {
        State s = of(p);
        PowerData d = data(p);
        d.setAbsorbed(0f);
        s.overload = OVERLOAD_TICKS;
        s.slamming = false;
        // Raises each of slots 0–4 to at least OVERLOAD_TICKS and never shortens a longer cooldown
        // that is already running.
        for (int i = 0; i < 5; i++) d.setCooldown(i, Math.max(d.getCooldown(i), OVERLOAD_TICKS));

        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.DAMAGE_INDICATOR,
                p.getX(), p.getY() + 1, p.getZ(), 20, 0.4, 0.6, 0.4, 0.2);
        level.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.8f, 0.1f, 0.1f), 1.6f),
                p.getX(), p.getY() + 1, p.getZ(), 30, 0.5, 0.7, 0.5, 0.0);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.5f);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.6f);
        p.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.shock.overload"), true);
        // Magic damage is on kinetic's exclusion list, and the player is already inactive, so the
        // backlash cannot feed the store again.
        p.hurt(p.damageSources().magic(), OVERLOAD_DAMAGE);
        PowerManager.sync(p);
    }

    // --- interactions with other powers -------------------------------------------

    /** Called when a player owning Shock Absorption takes a blast recoil. */
    public static boolean eatRecoil(ServerPlayer p, float overshoot, float output) {
        // Returns false and stores nothing while the player lacks the power or is overloaded.
        if (!active(p)) return false;
        State s = of(p);
        PowerData d = data(p);
        float cap = capacity(p);
        // The recoil goes into the store; its output arms the echo.
        d.setAbsorbed(d.getAbsorbed() + overshoot * 6f / cap);
        // Keeps the strongest output armed, so a weaker recoil does not replace a bigger pending
        // echo. Before this, the recoil adds overshoot × 6 / capacity: an overshoot of 2 adds 0.2
        // of a 60 bar or about 0.033 of a 360 bar.
        s.echo = Math.max(s.echo, output);
        p.serverLevel().sendParticles(new DustParticleOptions(rgb(), 1.4f), p.getX(), p.getY() + 1.2, p.getZ(),
                16, 0.4, 0.4, 0.4, 0.0);
        // Shows the output as a percentage, so 0.75 becomes 75.
        p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "power.galriria.shock.recoil", Math.round(output * 100)), true);
        // The store is checked after the recoil has been added, so a recoil that fills the bar
        // overloads just as a hit does.
        if (d.getAbsorbed() >= 1f) overload(p);
        return true;
    }

    // --- abilities -----------------------------------------------------------------

    public static boolean execute(ServerPlayer p, PowerAbility a, int slot) {
        // Overloaded or powerless players get the torn message, and the ability counts as failed.
        if (!active(p)) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.shock.torn"), true);
            return false;
        }
        // For SA_PUNCH, crouching picks the radial vent instead of the forward punch.
        boolean crouch = p.isShiftKeyDown();
        boolean good = switch (a) {
            case SA_PUNCH -> crouch ? radialVent(p) : shockwavePunch(p);
            case SA_CRATER -> craterSlam(p);
            // Any ability that owns() does not claim fails here.
            default -> false;
        };
        return good;
    }

    /** A forward vibration smash; with an armed echo it fires a blast projectile instead. */
    private static boolean shockwavePunch(ServerPlayer p) {
        PowerData d = data(p);
        State s = of(p);
        net.minecraft.server.level.ServerLevel level = p.serverLevel();

        // The Singularity echo: release the eaten blast output as a projectile.
        if (s.echo > 0f && singularity(p)) {
            // The echo is spent only in the Singularity form; otherwise it stays armed and the
            // normal punch runs. This path halves the store but skips the MIN_USEFUL check, so it
            // fires even on an empty gauge.
            float o = s.echo;
            s.echo = 0f;
            d.setAbsorbed(d.getAbsorbed() * 0.5f);
            Vec3 look = p.getLookAngle();
            var shot = new com.galriria.supesmod.entity.BlastProjectile(level, p,
                    BlastType.SMASH, o);
            shot.setPos(p.getX(), p.getEyeY() - 0.15, p.getZ());
            // Projectile speed grows with the echo: an output of 1 gives 1.6 + 0.9 = 2.5 blocks
            // per tick.
            shot.setDeltaMovement(look.scale(1.6 + 0.9 * o));
            level.addFreshEntity(shot);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    p.getX() + look.x, p.getEyeY() + look.y, p.getZ() + look.z, 2, 0.2, 0.2, 0.2, 0.0);
            ring(level, p.getEyePosition().add(look), 2f);
            level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f + o, 0.8f);
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "power.galriria.shock.double", Math.round(o * 100)), true);
            com.galriria.supesmod.power.ActionFx.send(p, ActionFx.SA_PUNCH, 10);
            PowerManager.sync(p);
            return true;
        }

        float stored = d.getAbsorbed();
        // Too little charge is refused with no cost.
        if (stored <= MIN_USEFUL) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.shock.empty"), true);
            return false;
        }
        // Spends half the store. A store of 0.6 spends 0.3 and keeps 0.3, giving a force of 18 on
        // a 60 bar or 108 on a 360 bar.
        float e = stored * 0.5f;
        d.setAbsorbed(stored - e);
        float force = e * capacity(p);
        Vec3 look = p.getLookAngle();
        Vec3 eye = p.getEyePosition();
        // Reach grows with force: 18 gives 4.44 blocks and 108 gives 11.64.
        double reach = 3.0 + force * 0.08;
        // The box is only a coarse prefilter. Each candidate is then checked by distance from the
        // eye to its mid-height and by the cone test.
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(reach),
                t -> t != p && t.isAlive())) {
            Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(eye);
            // A dot product below 0.65 rejects targets more than about 49 degrees off the look
            // direction.
            if (to.length() > reach || to.normalize().dot(look) < 0.65) continue;
            // Clearing invulnerableTime lets the hit land even on a target that was just damaged.
            t.invulnerableTime = 0;
            // Damage is 3 + 0.9 × force, so a force of 18 deals 19.2.
            t.hurt(p.damageSources().playerAttack(p), 3f + force * 0.9f);
            // Knockback follows the look direction with 0.8 + 0.07 × force plus a 0.3 lift.
            // hurtMarked makes the server send the new velocity to clients.
            t.setDeltaMovement(look.scale(0.8 + force * 0.07).add(0, 0.3, 0));
            t.hurtMarked = true;
        }
        // Draws one widening particle puff per whole block of reach: a reach of 4.44 gives 4
        // puffs.
        for (int i = 1; i <= (int) reach; i++) {
            Vec3 at = eye.add(look.scale(i));
            level.sendParticles(new DustParticleOptions(rgb(), 1.6f), at.x, at.y, at.z, 4, 0.2 + i * 0.05,
                    0.2 + i * 0.05, 0.2 + i * 0.05, 0.0);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SONIC_BOOM,
                eye.x + look.x * 1.5, eye.y + look.y * 1.5, eye.z + look.z * 1.5, 1, 0, 0, 0, 0);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.5f + e, 1.5f);
        com.galriria.supesmod.power.ActionFx.send(p, ActionFx.SA_PUNCH, 10);
        PowerManager.sync(p);
        return true;
    }

    /** Crouching punch: radial vibration vent — strength scales with stored charge. */
    private static boolean radialVent(ServerPlayer p) {
        // Unlike the punch, the vent empties the whole store.
        PowerData d = data(p);
        float stored = d.getAbsorbed();
        if (stored <= MIN_USEFUL) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.shock.empty"), true);
            return false;
        }
        d.setAbsorbed(0f);
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        Vec3 c = p.position();
        // A store of 0.6 gives a push of 1 + 1.5 = 2.5.
        float push = 1.0f + stored * 2.5f;
        // The box is inflated by 10 and then trimmed to a true 10-block distance.
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(10),
                t -> t != p && t.isAlive() && t.distanceTo(p) <= 10)) {
            // Only the horizontal direction is used. A target standing on the player's position
            // would give a zero vector, so it is pushed along +X instead.
            Vec3 out = t.position().subtract(c).multiply(1, 0, 1);
            out = out.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : out.normalize();
            // The falloff divides by 12, not 10, so targets at the edge keep about 0.17 of the
            // push. A target 4 blocks away gets 0.667, or 1.67 horizontal speed with a push of
            // 2.5.
            double fall = 1.0 - t.distanceTo(p) / 12.0;
            // Lift is 0.45 + 0.4 × stored regardless of distance. The vent moves targets but deals
            // no damage.
            t.setDeltaMovement(out.scale(push * fall).add(0, 0.45 + 0.4 * stored, 0));
            t.hurtMarked = true;
        }
        ring(level, c.add(0, 0.2, 0), 10f);
        // Debris particles take the look of the block under the player.
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.BLOCK, level.getBlockState(p.blockPosition().below())),
                c.x, c.y + 0.1, c.z, 60, 2.5, 0.1, 2.5, 0.2);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.6f);
        com.galriria.supesmod.power.ActionFx.send(p, ActionFx.SA_STOMP, 12);
        PowerManager.sync(p);
        return true;
    }

    /** Aerial crater slam — dives straight down while falling. */
    private static boolean craterSlam(ServerPlayer p) {
        State s = of(p);
        // The slam needs the player airborne, not rising faster than 0.05, and not already
        // slamming.
        if (p.onGround() || p.getDeltaMovement().y > 0.05 || s.slamming) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.shock.falling"), true);
            return false;
        }
        s.slamming = true;
        // Horizontal speed is cut to 30% and the fall is forced to at least 1.2 downward. A faster
        // existing fall is kept.
        p.setDeltaMovement(p.getDeltaMovement().x * 0.3, Math.min(p.getDeltaMovement().y, -1.2),
                p.getDeltaMovement().z * 0.3);
        p.hurtMarked = true;
        // The motion packet goes straight to the player's own client, so that client actually
        // starts the dive.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
        com.galriria.supesmod.power.ActionFx.send(p, ActionFx.SA_SLAM, 100);
        p.serverLevel().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.6f);
        return true;
    }

    /** Called on landing while crater-slamming; returns true if it cratered. */
    public static boolean slamLanding(Player player, float distance) {
        // Only server players can crater, so client calls return false.
        if (!(player instanceof ServerPlayer p)) return false;
        State s = STATES.get(p.getUUID());
        // An ordinary landing without an active slam does nothing and returns false.
        if (s == null || !s.slamming) return false;
        s.slamming = false;
        com.galriria.supesmod.power.ActionFx.stop(p, ActionFx.SA_SLAM);
        PowerData d = data(p);
        // The store never drops here, and it stays just below the overload point of 1 unless it
        // was already higher.
        d.setAbsorbed(Math.max(d.getAbsorbed(), 0.99f)); // a crater nearly fills the store

        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        boolean ofa = singularity(p);
        // Radius grows with the fall: a 30-block fall gives 4 + 5 = 9, capped at 12 from 48 blocks
        // up.
        float r = 4f + Math.min(8f, distance / 6f);
        // A 30-block fall deals 6 + 27 = 33, or 66 in the Singularity form. The 40 cap is reached
        // at about 37.8 blocks.
        float dmg = Math.min(40f, 6f + distance * 0.9f) * (ofa ? 2f : 1f);
        Vec3 c = p.position();
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(r, 2, r),
                t -> t != p && t.isAlive() && t.distanceTo(p) <= r)) {
            // Dividing by r + 1 keeps some damage at the edge: with r = 9, a target at 9 blocks
            // takes 0.1 of the damage and one at 0 takes all of it.
            double k = 1.0 - t.distanceTo(p) / (r + 1);
            t.invulnerableTime = 0;
            t.hurt(p.damageSources().playerAttack(p), (float) (dmg * k));
            t.setDeltaMovement(t.getDeltaMovement().add(0, 0.4 + 0.5 * k, 0));
            t.hurtMarked = true;
        }
        // From high enough, the Singularity slam detonates (no entity damage) and launches
        // everything nearby upward.
        if (ofa && distance >= 20f) {
            // The game rule decides whether the blast may affect blocks, choosing MOB when IMPACTS
            // is allowed and NONE otherwise.
            net.minecraft.world.level.Level.ExplosionInteraction how =
                    GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level)
                    ? net.minecraft.world.level.Level.ExplosionInteraction.MOB
                    : net.minecraft.world.level.Level.ExplosionInteraction.NONE;
            // This calculator returns 0 for every entity, so the 7-power, fireless explosion hurts
            // no one.
            level.explode(p, null, new net.minecraft.world.level.ExplosionDamageCalculator() {
                @Override
                public float getEntityDamageAmount(net.minecraft.world.level.Explosion e,
                                                   net.minecraft.world.entity.Entity t) { return 0f; }
            }, c.x, c.y, c.z, 7f, false, how);
            // The launch uses the whole 16-block box without a distance check and adds 1.6 to 2.2
            // upward speed.
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(16), t -> t != p && t.isAlive())) {
                t.setDeltaMovement(t.getDeltaMovement().add(0, 1.6 + level.random.nextDouble() * 0.6, 0));
                t.hurtMarked = true;
            }
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                    c.x, c.y, c.z, 2, 1.0, 0.2, 1.0, 0.0);
        }
        // The shockwave ring matches the damage radius.
        ring(level, c.add(0, 0.2, 0), r);
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.BLOCK, level.getBlockState(p.blockPosition().below())),
                c.x, c.y + 0.1, c.z, 80, r * 0.4, 0.2, r * 0.4, 0.3);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.ANVIL_LAND,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.5f);
        p.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.shock.slammed"), true);
        PowerManager.sync(p);
        return true;
    }

    /** Releases all stored charge as a radial burst around the player. */
    public static boolean discharge(ServerPlayer player) {
        // Like execute, discharge refuses while the player lacks the power or is overloaded.
        if (!active(player)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.shock.torn"), true);
            return false;
        }
        PowerData data = data(player);
        float stored = data.getAbsorbed();
        if (stored <= MIN_USEFUL) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.shock.empty"), true);
            return false;
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // Radius and damage scale with the store: 0.6 gives a radius of 4 and damage of 8.4, or
        // 25.2 in the Singularity form.
        float radius = 1.0f + 5.0f * stored;
        float damage = 14f * stored * (singularity(player) ? 3f : 1f);
        // Distances are measured from one block above the feet to each target's mid-height.
        Vec3 centre = player.position().add(0, 1, 0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(centre, centre).inflate(radius), e -> e != player && e.isAlive())) {
            Vec3 mid = target.position().add(0, target.getBbHeight() * 0.5, 0);
            double dist = mid.distanceTo(centre);
            if (dist > radius) continue;
            // Damage falls from full at the centre to half at the edge: at 2 of 4 blocks, 8.4 ×
            // 0.75 = 6.3.
            float falloff = 1f - (float) (dist / radius) * 0.5f;
            target.hurt(level.damageSources().playerAttack(player), damage * falloff);
            // The push is outward with magnitude 0.6 + stored. Only its horizontal part is
            // applied, together with a fixed 0.4 lift.
            Vec3 push = mid.subtract(centre).normalize().scale(0.6 + stored);
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.4, push.z));
            target.hurtMarked = true;
        }
        ring(level, centre, radius);
        level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7f + 0.6f * stored, 1.6f);
        // The store is cleared only after the damage loop, which reads the stored value.
        data.setAbsorbed(0f);
        com.galriria.supesmod.power.ActionFx.send(player, ActionFx.SA_STOMP, 10);
        PowerManager.sync(player);
        return true;
    }

    // --- mechanics -------------------------------------------------------------------

    private static void ring(net.minecraft.server.level.ServerLevel level, Vec3 centre, float radius) {
        // Four concentric shells, with the point count scaled to each shell's radius.
        int shells = 4;
        // Shells sit at quarter steps of the radius. A radius of 10 gives shells at 2.5, 5, 7.5
        // and 10 with 30, 60, 90 and 120 points; small shells still get at least 10 points.
        for (int r = 1; r <= shells; r++) {
            double rad = radius * ((double) r / shells);
            int points = Math.max(10, (int) (rad * 12));
            for (int i = 0; i < points; i++) {
                double a = (double) i / points * Math.PI * 2;
                level.sendParticles(new DustParticleOptions(rgb(), 1.6f), centre.x + Math.cos(a) * rad,
                        centre.y, centre.z + Math.sin(a) * rad, 1, 0, 0, 0, 0);
            }
        }
        // A single flash marks the centre of the ring.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, centre.x, centre.y, centre.z, 1, 0, 0, 0, 0);
    }

    /**
     * Must run each server tick, since it is the only place the overload counter counts down.
     */
    public static void tick(ServerPlayer player, PowerData data) {
        State s = of(player);
        // It decrements only while positive, so the recovered message and sync fire exactly once,
        // on the tick the counter reaches zero.
        if (s.overload > 0 && --s.overload == 0) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.shock.recovered"), true);
            PowerManager.sync(player);
        }
        if (s.slamming) {
            player.serverLevel().sendParticles(new DustParticleOptions(rgb(), 1.2f), player.getX(),
                    player.getY() + 0.5, player.getZ(), 3, 0.3, 0.4, 0.3, 0.0);
            // Water or flight cancels a pending slam and stops its effect without a crater.
            if (player.isInWater() || player.getAbilities().flying) {
                s.slamming = false;
                com.galriria.supesmod.power.ActionFx.stop(player, ActionFx.SA_SLAM);
            }
        }
        // A faint vibration hum around a charged user — more charge, sooner.
        float stored = data.getAbsorbed();
        // The hum interval shrinks with charge: 0.25 gives every 8 ticks and 0.9 gives every 2,
        // never faster. Particle count is 1 + (int)(3 × stored).
        if (s.overload <= 0 && stored > 0.05f && (player.tickCount % Math.max(2, (int) (10f - stored * 8f))) == 0)
            player.serverLevel().sendParticles(new DustParticleOptions(rgb(), 0.6f + stored),
                    player.getX(), player.getY() + 1, player.getZ(), 1 + (int) (stored * 3), 0.35, 0.6, 0.35, 0.0);
    }

    /**
     * Drops the overload counter, the armed echo and the slam flag. A later of() starts the player
     * from a fresh State.
     */
    public static void forget(ServerPlayer p) {
        STATES.remove(p.getUUID());
    }

    /**
     * Gives the same answer as active().
     */
    public static boolean bracing(Player player) {
        return active(player); // absorbing is continuous while the power is intact
    }

    /**
     * Returns a new colour vector on each call, which the absorption particles share.
     */
    private static org.joml.Vector3f rgb() {
        return new org.joml.Vector3f(0.24705882f, 0.84705883f, 0.84705883f);
    }
}
