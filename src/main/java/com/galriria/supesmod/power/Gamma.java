/*
 * Runs the server side of three gamma powers (HULK, RED_HULK, ABOMINATION). execute handles a
 * pressed ability, with crouching choosing an alternate move, and wheel applies an option sent
 * back from a client ring or passes other ring ids on to their own classes. Moves that last beyond
 * one press keep counters in a per-player State held in STATES, and tick advances them each server
 * tick in a fixed order: worldbreaker, heat, bomb, charge, combo, scales, then leap landing. The
 * damage hooks incoming and landed read the same State to cancel or reshape damage and to feed
 * rage, which lives in PowerData rather than State.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.GammaProjectile;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/** The gamma powers: the Hulk, the Red Hulk and the Abomination, with their
 *  per-player state ticked on the server. */
public final class Gamma {
    /**
     * Every member is static; per-player data lives in STATES keyed by UUID, so no instance is
     * ever needed.
     */
    private Gamma() {}

    // ── state ────────────────────────────────────────────────────────────

    private static final class State {
        /** Worldbreaker ticks remaining; fires {@code [pos.asLong, ticks]} */
        int worldbreaker;
        /**
         * Each entry is a two-element array: the packed block position from BlockPos.asLong and
         * the ticks it still burns. tickWorldbreaker counts these down and prunes them, and keeps
         * doing so after Worldbreaker ends until the list drains.
         */
        final List<long[]> fires = new ArrayList<>();
        /** Red Hulk: pinned at full rage, counting the thermal punishment. */
        boolean overheated;
        /** Leap Smash: the form that was armed (0 = unarmed, 1 = Hulk, 2 = Red Hulk) */
        int landing;
        /**
         * Ticks since the leap was armed; tick uses it to ignore ground contact for the first four
         * ticks and to disarm the landing after 200.
         */
        int airTicks;
        /** Berserker Combo frames remaining. */
        int combo;
        /** Juggernaut Charge: frames remaining. */
        int charge;
        /**
         * Unit horizontal direction fixed when the charge starts, so the rush does not follow
         * later turning.
         */
        Vec3 chargeDir = Vec3.ZERO;
        /**
         * Entity ids swept up by the charge; each id is looked up again every tick, and one whose
         * entity is gone or dead is skipped.
         */
        final Set<Integer> carried = new HashSet<>();
        /** Apex Predator: scales ticks remaining. */
        int scales;
        /** Gamma Bomb: countdown frames remaining. */
        int bomb;
        /** The bomb's blast: its owner is immune to their own detonation. */
        boolean blast;
    }

    /**
     * ConcurrentHashMap keyed by player UUID. of creates an entry on first use and peek never
     * does, which keeps tick, holdsMeter and incoming no-ops for players who never held a gamma
     * power.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private static State of(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), id -> new State());
    }

    private static State peek(Player player) {
        return STATES.get(player.getUUID());
    }

    /**
     * Id of the transient scale modifier Worldbreaker adds; the same id is used to test for it,
     * add it and remove it, so only one copy is applied at a time.
     */
    private static final ResourceLocation WORLDBREAKER_SCALE =
            ResourceLocation.fromNamespaceAndPath("galriria", "worldbreaker_scale");

    /** Movement modifier that roots the player while the bomb charges. */
    private static final ResourceLocation ROOTED =
            ResourceLocation.fromNamespaceAndPath("galriria", "gamma_rooted");

    /**
     * Green dust of size 1.6, shared by the Worldbreaker aura and footprints and by the bomb's
     * swirl and final flash.
     */
    private static final DustParticleOptions GREEN =
            new DustParticleOptions(new Vector3f(0.25F, 1.0F, 0.25F), 1.6F);

    /** Worldbreaker lasts thirty seconds. */
    public static final int WORLDBREAKER_TICKS = 600;

    /**
     * At twenty ticks a second this is 100 ticks, five seconds, for the crouched thunderclap;
     * onOwnClock starts it.
     */
    private static final int CLAP_COOLDOWN = 20 * 5;
    /**
     * 120 ticks, six seconds, for the crouched incendiary clap.
     */
    private static final int EMBER_COOLDOWN = 20 * 6;

    private static boolean is(ServerPlayer player, Power power) {
        // Both tests must pass: the held power must be exactly this one and toggle 0 must be on,
        // so a player with the power switched off counts as not having it.
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        return data.getPower().orElse(null) == power
                && data.getToggle(0);
    }

    private static PowerData data(ServerPlayer player) {
        return player.getData(GalririaAttachments.POWER.get());
    }

    /**
     * Current attack damage with modifiers; the melee moves scale from it, so 10 attack makes a
     * 12.5 heavy blow.
     */
    private static float attack(ServerPlayer player) {
        return (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /**
     * The true flag shows the translated key on the action bar instead of in chat.
     */
    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }

    // ── world verbs ──────────────────────────────────────────────────────

    private static LivingEntity target(ServerPlayer player, double reach) {
        // Picks the nearest living entity along the look ray. A block struck first shortens the
        // limit, so nothing behind a wall can be chosen.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(reach));
        HitResult wall = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // limit and nearest are squared distances: reach 4.5 gives 20.25, and a wall 3 blocks away
        // cuts that to 9.
        double limit = wall.getType() == HitResult.Type.BLOCK
                ? wall.getLocation().distanceToSqr(eye) : reach * reach;
        LivingEntity best = null;
        double nearest = limit;
        // The broad search box is the player's box swept along the look and grown by 1.5; an
        // entity counts only if the ray crosses its box grown by 0.4, so a ray just missing the
        // edge still hits.
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.5),
                candidate -> candidate != player && candidate.isAlive()
                        && candidate.isPickable())) {
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.4).clip(eye, end);
            if (hit.isPresent()) {
                double d = hit.get().distanceToSqr(eye);
                // Strict less-than keeps the earlier-found of two equally near hits.
                if (d < nearest) { nearest = d; best = e; }
            }
        }
        // Null when nothing is in reach; the callers treat that as a failed press.
        return best;
    }

    /** Everything within a cone ahead of the player (line-of-sight irrelevant). */
    private static List<LivingEntity> cone(ServerPlayer player, double range, double tightness) {
        // tightness is the least cosine allowed between the look vector and the direction to an
        // entity's centre: 0.45 admits about 63 degrees either side, 0.55 about 57.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range),
                candidate -> candidate != player && candidate.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // Entities whose centre is within 1.5 blocks of the eye are caught at any angle, which
            // also keeps the division by d away from zero.
            if (d <= range && (d < 1.5 || to.scale(1.0 / d).dot(look) >= tightness)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Everything inside a sphere around a point. */
    private static List<LivingEntity> around(ServerPlayer player, Vec3 centre, double radius) {
        // The box is only a coarse filter; the distance test from each entity's feet position to
        // the centre makes the final shape a sphere. The player is excluded.
        return player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(radius),
                e -> e != player && e.isAlive() && e.position().distanceTo(centre) <= radius);
    }

    /** Push an entity horizontally away from a point and lift it
     *  (hurtMarked so the new motion is sent). */
    private static void shove(Entity e, Vec3 from, double strength, double lift) {
        // Sets motion rather than adding to it: horizontal speed becomes exactly strength and
        // vertical exactly lift, whatever the entity was doing. An entity standing on the point
        // gets no horizontal push, only the lift, because its flat offset is too short to
        // normalise.
        Vec3 away = e.position().subtract(from);
        Vec3 flat = new Vec3(away.x, 0, away.z);
        flat = flat.lengthSqr() < 0.0001 ? Vec3.ZERO : flat.normalize().scale(strength);
        e.setDeltaMovement(flat.x, lift, flat.z);
        // hurtMarked makes the server send the new velocity to clients; without it a player being
        // shoved would not see the knockback.
        e.hurtMarked = true;
    }

    private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // A null player argument means everyone nearby, the user included, hears the sound.
        player.level().playSound(null, player.blockPosition(), sound,
                SoundSource.PLAYERS, volume, pitch);
    }

    /** Adds or removes the modifier that zeroes movement speed and jump
     *  strength. */
    private static void root(ServerPlayer player, boolean on) {
        // An ADD_MULTIPLIED_TOTAL of -1 multiplies the final value by zero, so speed and jump
        // strength read 0 whatever other modifiers apply.
        for (Holder<Attribute> attribute : List.of(
                Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) continue;
            // Removing first means rooting twice still leaves a single modifier, and root(false)
            // only clears it.
            instance.removeModifier(ROOTED);
            if (on) instance.addTransientModifier(new AttributeModifier(ROOTED, -1.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        // No block breaks unless GalririaRules allows impact destruction in this level.
        if (!GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level)) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks unbreakable blocks such as bedrock; the limit of 30 and the
        // block-entity test also leave very hard blocks and blocks with block entities alone.
        return !state.isAir() && hardness >= 0 && hardness < 30
                && !state.hasBlockEntity();
    }

    /** Crater tool: destroy the breakable blocks in a disc just below the
     *  centre. */
    private static void crater(ServerLevel level, BlockPos centre, int radius) {
        // Each column of the square is tested against the disc: radius 3 keeps dx² + dz² ≤ 9,
        // which is 29 columns, all one block below the centre.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) continue;
                BlockPos pos = centre.offset(dx, -1, dz);
                BlockState state = level.getBlockState(pos);
                // The false flag drops no items.
                if (breakable(level, pos, state)) level.destroyBlock(pos, false);
            }
        }
    }

    // ── the verbs ────────────────────────────────────────────────────────

    public static boolean owns(PowerAbility ability) {
        // The ten abilities this class handles; execute's switch covers the same ten.
        return switch (ability) {
            case HEAVY_BLOW, TERRAIN_TEAR, WORLDBREAKER, SCORCHING_STRIKE,
                    HEAT_VENT, GAMMA_BOMB, BRUTAL_COMBO, JUGGERNAUT_CHARGE,
                    BONE_SPIKES, APEX_PREDATOR -> true;
            default -> false;
        };
    }

    public static boolean execute(ServerPlayer player, PowerAbility ability) {
        // of creates the State on first use, so the bomb check below always has one to read.
        State state = of(player);
        if (state.bomb > 0) return false; // rooted and cooking: nothing else fires
        // Crouching selects each key's alternate; the key is read once so every branch sees the
        // same value.
        boolean crouch = player.isShiftKeyDown();
        return switch (ability) {
            // The result says whether the main move fired; the crouched claps pass through
            // onOwnClock, which handles their cooldown and returns false.
            case HEAVY_BLOW -> crouch
                    ? onOwnClock(player, ability, thunderclap(player), CLAP_COOLDOWN)
                    : heavyBlow(player);
            case TERRAIN_TEAR -> crouch ? boulder(player) : fissure(player);
            case WORLDBREAKER -> worldbreaker(player, state);
            case SCORCHING_STRIKE -> crouch
                    ? onOwnClock(player, ability, incendiaryClap(player), EMBER_COOLDOWN)
                    : scorchingStrike(player);
            case HEAT_VENT -> heatVent(player, crouch);
            case GAMMA_BOMB -> gammaBomb(player, state);
            case BRUTAL_COMBO -> crouch ? impale(player) : combo(player, state);
            case JUGGERNAUT_CHARGE -> charge(player, state);
            case BONE_SPIKES -> spikes(player, crouch);
            case APEX_PREDATOR -> apex(player);
            default -> false;
        };
    }

    /** Crouch alternates run on their own clock: start the key's cooldown
     *  here if the alternate fired, and report nothing to the caller. */
    private static boolean onOwnClock(ServerPlayer player, PowerAbility key,
                                      boolean fired, int ticks) {
        // key names the cooldown to start, with the alternate's own length in ticks, so its timing
        // is separate from the main move's.
        if (fired) PowerManager.startCooldown(player, key, ticks);
        // Returns false whether or not the alternate fired.
        return false;
    }

    // ── hulk: heavy blow ─────────────────────────────────────────────────

    /** A heavy punch that knocks the target far back. */
    private static boolean heavyBlow(ServerPlayer player) {
        // 4.5-block reach; no target means the press fails and nothing else happens.
        LivingEntity hit = target(player, 4.5);
        if (hit == null) return false;
        // 1.25 times attack damage as a player attack, followed by a 3.2 horizontal shove with 0.5
        // lift away from the player.
        hit.hurt(player.damageSources().playerAttack(player),
                attack(player) * 1.25F);
        shove(hit, player.position(), 3.2, 0.5);
        ((ServerLevel) player.level()).sendParticles(ParticleTypes.EXPLOSION,
                hit.getX(), hit.getY() + hit.getBbHeight() * 0.5, hit.getZ(),
                1, 0, 0, 0, 0);
        sound(player, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4F, 0.6F);
        // The true flag also sends the swing animation to the acting player's own client.
        player.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /** A leap was made: arm the landing impact for the Hulk or Red Hulk form. */
    public static void leapt(ServerPlayer player) {
        // kind records which form was active at takeoff; land uses it on touchdown without
        // checking the power again.
        int kind = is(player, Power.HULK) ? 1
                : is(player, Power.RED_HULK) ? 2 : 0;
        if (kind == 0) return;
        State state = of(player);
        state.landing = kind;
        // Resetting airTicks restarts the four-tick grace and the 200-tick disarm for each new
        // leap.
        state.airTicks = 0;
    }

    /** The armed landing impact (called from the tick on touchdown). */
    private static void land(ServerPlayer player, State state) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 at = player.position();
        if (state.landing == 1) {
            // Crouching on touchdown in the first form also breaks a radius-3 disc under the feet,
            // subject to breakable.
            if (player.isShiftKeyDown()) crater(level, player.blockPosition(), 3);
            for (LivingEntity e : around(player, at, 5)) {
                // Flat 6 damage and a 1.6 shove with 0.7 lift to each living entity within 5
                // blocks.
                e.hurt(player.damageSources().playerAttack(player), 6);
                shove(e, at, 1.6, 0.7);
            }
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3,
                    at.z, 6, 1.5, 0.2, 1.5, 0);
            sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.2F, 0.7F);
        } else {
            // Any kind other than 1: fire damage that falls off with distance across 10 blocks.
            for (LivingEntity e : around(player, at, 10)) {
                // fall runs from 1 at the centre to 0 at the edge: an entity 5 blocks away gets
                // fall 0.5, so 6 + 12 × 0.5 = 12 damage and a 1.5 shove.
                float fall = (float) (1 - e.position().distanceTo(at) / 10);
                e.hurt(player.damageSources().onFire(), 6 + 12 * fall);
                e.igniteForSeconds(8);
                shove(e, at, 1.0 + fall, 0.5);
            }
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 0.2, at.z,
                    260, 4.0, 0.3, 4.0, 0.12);
            level.sendParticles(ParticleTypes.LAVA, at.x, at.y + 0.3, at.z,
                    50, 3.0, 0.2, 3.0, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
            sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 0.5F);
        }
        // Disarmed after either branch, so one leap lands once.
        state.landing = 0;
    }

    // ── hulk: thunderclap and earth splitter ─────────────────────────────

    /** Crouch heavy blow: a cone of sound that hurts what it catches,
     *  confuses and slows it, and destroys incoming projectiles ahead. */
    private static boolean thunderclap(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // Cone of 10 blocks at cosine 0.45: 6 damage, a 2.0 shove, 160 ticks of nausea (CONFUSION)
        // and 120 ticks of Slowness II (amplifier 1).
        for (LivingEntity e : cone(player, 10, 0.45)) {
            e.hurt(player.damageSources().playerAttack(player), 6);
            shove(e, player.position(), 2.0, 0.4);
            e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 0));
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 1));
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The player's own projectiles are spared. Any other within 12 blocks is removed if it
        // lies inside a wider cone (cosine 0.35) or within 2 blocks in any direction.
        for (Projectile shot : level.getEntitiesOfClass(Projectile.class,
                player.getBoundingBox().inflate(12),
                p -> p.getOwner() != player)) {
            Vec3 to = shot.position().subtract(eye);
            double d = to.length();
            if (d <= 12 && (d < 2 || to.scale(1.0 / d).dot(look) >= 0.35)) {
                level.sendParticles(ParticleTypes.POOF, shot.getX(), shot.getY(),
                        shot.getZ(), 4, 0.1, 0.1, 0.1, 0.02);
                shot.discard();
            }
        }
        // Sonic boom particles at 2, 4, 6, 8 and 10 blocks along the look mark the cone's axis.
        for (int i = 2; i <= 10; i += 2) {
            Vec3 at = eye.add(look.scale(i));
            level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y, at.z,
                    1, 0, 0, 0, 0);
        }
        sound(player, SoundEvents.WARDEN_SONIC_BOOM, 1.5F, 1.2F);
        // Always true even when nothing is caught, so its cooldown starts on every use.
        return true;
    }

    /** A line of broken ground in front of him that throws up what stands on it. */
    private static boolean fissure(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // Only the horizontal part of the look is used; looking straight up or down leaves almost
        // nothing, and the press fails.
        Vec3 dir = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z);
        if (dir.lengthSqr() < 0.0001) return false;
        dir = dir.normalize();
        // Sample spheres are 1 block apart with radius 1.8, so they overlap; the id set makes each
        // entity take the 8 damage and the launch only once.
        Set<Integer> thrown = new HashSet<>();
        for (int i = 1; i <= 14; i++) {
            Vec3 at = player.position().add(dir.scale(i));
            // The block half a block below the path point is read only for the dust particles'
            // texture.
            BlockPos under = BlockPos.containing(at.x, at.y - 0.5, at.z);
            BlockState ground = level.getBlockState(under);
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        at.x, at.y + 0.2, at.z, 14, 0.4, 0.5, 0.4, 0.15);
            }
            for (LivingEntity e : around(player, at, 1.8)) {
                if (thrown.add(e.getId())) {
                    e.hurt(player.damageSources().playerAttack(player), 8);
                    // The launch is mostly upward (1.1) with a small 0.4 push along the fissure.
                    e.setDeltaMovement(dir.x * 0.4, 1.1, dir.z * 0.4);
                    e.hurtMarked = true;
                }
            }
        }
        sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.6F);
        return true;
    }

    // ── hulk: granite boulder ────────────────────────────────────────────

    /** Crouch: scoop a 3×3 of ground and throw it at the crosshair. */
    private static boolean boulder(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // The 3×3 is centred on the block under the feet.
        BlockPos centre = player.blockPosition().below();
        // looks becomes the boulder's appearance: the centre block if it is breakable and not air,
        // otherwise the first breakable block taken.
        BlockState looks = level.getBlockState(centre);
        int taken = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = centre.offset(dx, 0, dz);
                BlockState state = level.getBlockState(pos);
                if (breakable(level, pos, state)) {
                    if (looks.isAir() || !breakable(level, centre, looks)) looks = state;
                    // Flag 3 updates neighbours and sends the change to clients; the blocks vanish
                    // without drops.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    taken++;
                }
            }
        }
        // If none of the nine blocks could be taken, for example on bedrock or with impact
        // destruction off, nothing is thrown and the press fails.
        if (taken == 0) {
            say(player, "power.galriria.gamma.no_ground");
            return false;
        }
        GammaProjectile rock = GammaProjectile.boulder(level, player, looks);
        // Thrown from the player's rotation at speed 1.7 with 0.5 inaccuracy.
        rock.shootFromRotation(player, player.getXRot(), player.getYRot(),
                0.0F, 1.7F, 0.5F);
        level.addFreshEntity(rock);
        sound(player, SoundEvents.STONE_BREAK, 1.6F, 0.5F);
        return true;
    }

    // ── hulk: worldbreaker ───────────────────────────────────────────────

    /** Demands a full rage meter and becomes the Worldbreaker. */
    private static boolean worldbreaker(ServerPlayer player, State state) {
        PowerData data = data(player);
        // Any rage of 0.995 or more counts as full.
        if (data.getRage() < 0.995F) {
            say(player, "power.galriria.gamma.need_rage");
            return false;
        }
        // Only sets the timer; tickWorldbreaker applies the growth, the rage top-up and the
        // footprints from the next tick on.
        state.worldbreaker = WORLDBREAKER_TICKS;
        sound(player, SoundEvents.RAVAGER_ROAR, 2.0F, 0.5F);
        say(player, "power.galriria.gamma.worldbreaker");
        return true;
    }

    private static void tickWorldbreaker(ServerPlayer player, State state, PowerData data) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        // Runs only while the timer is positive and the HULK power is held and toggled on; each
        // such tick uses one of the 600.
        if (state.worldbreaker > 0 && is(player, Power.HULK)) {
            state.worldbreaker--;
            data.setRage(1.0F);                // hulk runs on anger: top it up
            // The rage grace is set back to 40 every tick for as long as the form lasts.
            data.setRageGrace(40);
            // Adds 0.3 to the scale attribute once; checking for the modifier first stops it being
            // added again each tick.
            if (scale != null && scale.getModifier(WORLDBREAKER_SCALE) == null) {
                scale.addTransientModifier(new AttributeModifier(
                        WORLDBREAKER_SCALE, 0.3, AttributeModifier.Operation.ADD_VALUE));
            }
            ServerLevel level = (ServerLevel) player.level();
            level.sendParticles(GREEN, player.getX(),
                    player.getY() + player.getBbHeight() * 0.5, player.getZ(),
                    6, 0.6, player.getBbHeight() * 0.4, 0.6, 0);
            // the footprint: fire where he walks
            if (player.onGround() && player.tickCount % 3 == 0) {
                // While grounded, every third tick leaves a footprint that lasts 60 ticks.
                state.fires.add(new long[]{player.blockPosition().asLong(), 60});
            }
        } else if (state.worldbreaker > 0 || (scale != null
                && scale.getModifier(WORLDBREAKER_SCALE) != null)) {
            // Cleanup branch, reached when the power changed mid-form or the timer ran out with
            // the modifier still on. Zeroing the timer ends the form and removing the modifier
            // restores the player's size.
            state.worldbreaker = 0;
            if (scale != null) scale.removeModifier(WORLDBREAKER_SCALE);
        }
        // Footprints go on burning after the form ends, until each runs out.
        if (state.fires.isEmpty()) return;
        ServerLevel level = (ServerLevel) player.level();
        Iterator<long[]> it = state.fires.iterator();
        while (it.hasNext()) {
            long[] fire = it.next();
            BlockPos pos = BlockPos.of(fire[0]);
            // Decrement first, then remove at zero: a new footprint at 60 is live for values 59
            // down to 1 and is dropped on its 60th pass.
            if (--fire[1] <= 0) { it.remove(); continue; }
            // Particles on every fourth remaining tick.
            if (fire[1] % 4 == 0) {
                level.sendParticles(GREEN, pos.getX() + 0.5, pos.getY() + 0.2,
                        pos.getZ() + 0.5, 3, 0.3, 0.15, 0.3, 0);
                level.sendParticles(ParticleTypes.SMALL_FLAME, pos.getX() + 0.5,
                        pos.getY() + 0.1, pos.getZ() + 0.5, 1, 0.3, 0.05, 0.3, 0.01);
            }
            // Burns when the count is 50, 40, 30, 20 and 10: five rounds of 3 magic damage and two
            // seconds of fire to anyone in the slightly grown block box, the player excepted.
            if (fire[1] % 10 == 0) {
                // burn what stands in the footprint
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pos).inflate(0.3, 0.6, 0.3),
                        candidate -> candidate != player && candidate.isAlive())) {
                    e.hurt(player.damageSources().magic(), 3);
                    e.igniteForSeconds(2);
                }
            }
        }
    }

    // ── red hulk: scorching strike + the clap ────────────────────────────

    private static boolean scorchingStrike(ServerPlayer player) {
        // Same 4.5-block pick as heavyBlow, but 1.1 times attack, six seconds of fire and a
        // lighter 1.4 shove.
        LivingEntity hit = target(player, 4.5);
        if (hit == null) return false;
        hit.hurt(player.damageSources().playerAttack(player), attack(player) * 1.1F);
        hit.igniteForSeconds(6);
        shove(hit, player.position(), 1.4, 0.35);
        ((ServerLevel) player.level()).sendParticles(ParticleTypes.FLAME,
                hit.getX(), hit.getY() + hit.getBbHeight() * 0.5, hit.getZ(),
                30, 0.3, 0.4, 0.3, 0.08);
        sound(player, SoundEvents.FIRECHARGE_USE, 1.2F, 0.7F);
        player.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /** The alternate clap throws cinders (its own six-second clock). */
    private static boolean incendiaryClap(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // Seven embers fired from the same rotation at speed 1.5; the wide 14 inaccuracy scatters
        // them into a spray.
        for (int i = 0; i < 7; i++) {
            GammaProjectile ember = GammaProjectile.ember(level, player);
            ember.shootFromRotation(player, player.getXRot(), player.getYRot(),
                    0.0F, 1.5F, 14.0F);
            level.addFreshEntity(ember);
        }
        Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(1.5));
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z,
                40, 0.5, 0.5, 0.5, 0.1);
        sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.3F);
        return true;
    }

    // ── red hulk: heat vent ──────────────────────────────────────────────

    /** Vent (crouch: the wheel). Half the meter leaves as flame. */
    private static boolean heatVent(ServerPlayer player, boolean choose) {
        // At least 0.1 rage is needed both to vent and to open the ring.
        if (data(player).getRage() < 0.1F) {
            say(player, "power.galriria.gamma.no_heat");
            return false;
        }
        if (choose) {
            // Crouching opens ring 0 and returns false; the chosen shape comes back through wheel,
            // which spends the heat and starts the cooldown itself.
            GalririaNetwork.openGammaWheel(player, 0);
            return false;
        }
        vent(player, 1); // nova unless picked on the wheel
        return true;
    }

    /** shape: 0 = cone, 1 = nova, 2 = beam */
    private static void vent(ServerPlayer player, int shape) {
        PowerData data = data(player);
        // Half the current meter is spent and force grows with it: rage 0.8 spends 0.4, leaves 0.4
        // and gives 6 + 28 × 0.4 = 17.2, so 34.4 for the beam, about 22.4 for the cone and 17.2
        // for the nova.
        float spent = data.getRage() * 0.5F;
        data.setRage(data.getRage() - spent);
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        float force = 6 + 28 * spent;
        // The shape is compared with the constants: 2 is the beam, 0 the cone and any other value
        // falls to the nova.
        if (shape == VENT_BEAM) { // beam: a line of fire to the block struck
            Vec3 end = eye.add(look.scale(24));
            BlockHitResult wall = level.clip(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // The beam runs to the first block struck, or the full 24 blocks through open air.
            double reach = wall.getType() == HitResult.Type.BLOCK
                    ? wall.getLocation().distanceTo(eye) : 24;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.5),
                    candidate -> candidate != player && candidate.isAlive())) {
                Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
                // along is the entity centre's projection onto the look line; it must lie between
                // the eye and the beam's end, and its distance off the line must be 1.3 or less.
                double along = to.dot(look);
                if (along > 0 && along <= reach
                        && to.subtract(look.scale(along)).length() <= 1.3) {
                    e.hurt(player.damageSources().onFire(), force * 2.0F);
                    e.igniteForSeconds(8);
                }
            }
            // Flame every half block along the beam.
            for (double i = 1; i <= reach; i += 0.5) {
                Vec3 at = eye.add(look.scale(i));
                level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z,
                        3, 0.08, 0.08, 0.08, 0.01);
            }
        } else if (shape != VENT_CONE) { // nova
            // Nova: each entity within 7 blocks of the feet takes force damage, five seconds of
            // fire and a 1.8 shove.
            for (LivingEntity e : around(player, player.position(), 7)) {
                e.hurt(player.damageSources().onFire(), force);
                e.igniteForSeconds(5);
                shove(e, player.position(), 1.8, 0.5);
            }
            level.sendParticles(ParticleTypes.FLAME, player.getX(),
                    player.getY() + 1.0, player.getZ(), 220, 2.5, 0.6, 2.5, 0.18);
        } else { // cone
            // Cone of 11 blocks at cosine 0.55, dealing 1.3 times force with a stronger 2.2 shove.
            for (LivingEntity e : cone(player, 11, 0.55)) {
                e.hurt(player.damageSources().onFire(), force * 1.3F);
                e.igniteForSeconds(6);
                shove(e, player.position(), 2.2, 0.4);
            }
            for (int i = 1; i <= 10; i++) {
                Vec3 at = eye.add(look.scale(i));
                // Particle spread grows by 0.18 per block so the flame widens like the cone.
                level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z,
                        16, i * 0.18, i * 0.18, i * 0.18, 0.04);
            }
        }
        sound(player, SoundEvents.BLAZE_SHOOT, 1.6F, 0.5F);
        sound(player, SoundEvents.FIRE_EXTINGUISH, 1.0F, 0.6F);
    }

    // ── red hulk: the bomb ───────────────────────────────────────────────

    /** Root in place and start the three-second countdown. */
    private static boolean gammaBomb(ServerPlayer player, State state) {
        // 60 ticks is the three-second countdown; execute refuses every ability while it is above
        // zero.
        state.bomb = 60;
        // Rooted right away, so movement stops from this tick.
        root(player, true);
        sound(player, SoundEvents.BEACON_ACTIVATE, 1.6F, 0.5F);
        say(player, "power.galriria.gamma.bomb_charging");
        return true;
    }

    private static void tickBomb(ServerPlayer player, State state) {
        if (state.bomb <= 0) return;
        ServerLevel level = (ServerLevel) player.level();
        if (!is(player, Power.RED_HULK)) { // power swapped mid-countdown
            state.bomb = 0;
            // Unrooting here keeps the movement modifier from outliving a cancelled bomb.
            root(player, false);
            return;
        }
        state.bomb--;
        // The swirl closes in as the count falls: at 59 its radius is 1 + 59 × 0.08 = 5.72 blocks,
        // at 0 it is 1.
        double radius = 1 + state.bomb * 0.08;
        for (int i = 0; i < 10; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            double height = level.random.nextDouble() * 2.5;
            level.sendParticles(GREEN, player.getX() + Math.cos(angle) * radius,
                    player.getY() + height, player.getZ() + Math.sin(angle) * radius,
                    1, 0, 0, 0, 0);
        }
        // Heartbeats at 50, 40, 30, 20, 10 and 0 rise in pitch, from 1.6 - 50 × 0.012 = 1.0 to 1.6
        // on the last beat.
        if (state.bomb % 10 == 0) {
            sound(player, SoundEvents.WARDEN_HEARTBEAT, 2.0F, 1.6F - state.bomb * 0.012F);
        }
        // The detonation happens on the same tick the count reaches zero, after the last
        // heartbeat.
        if (state.bomb > 0) return;
        root(player, false);
        // the detonation
        for (LivingEntity e : around(player, player.position(), 9)) {
            // 200 explosion damage to each living entity within 9 blocks except the player, dealt
            // before the world explosion.
            e.hurt(player.damageSources().explosion(player, player), 200);
        }
        // blast is raised only around the explode call, and incoming cancels explosion damage to
        // this player while it is set; the finally lowers it even if explode throws, so later
        // explosions still hurt.
        state.blast = true;
        try {
            // Power 6 without fire; GammaConfig decides whether it breaks blocks.
            level.explode(player, player.getX(), player.getY() + 1,
                    player.getZ(), 6, false, GammaConfig.bombBreaksBlocks()
                            ? Level.ExplosionInteraction.MOB
                            : Level.ExplosionInteraction.NONE);
        } finally {
            state.blast = false;
        }
        level.sendParticles(GREEN, player.getX(), player.getY() + 1,
                player.getZ(), 300, 5.0, 2.5, 5.0, 0);
    }

    // ── red hulk: heat ───────────────────────────────────────────────────

    /** Water and rain cool the meter; a full meter overheats him into
     *  slowness, weakness and periodic damage until it drops again. */
    private static void tickHeat(ServerPlayer player, State state, PowerData data) {
        // Leaving the RED_HULK power clears the overheat flag so it does not carry into another
        // form.
        if (!is(player, Power.RED_HULK)) {
            state.overheated = false;
            return;
        }
        ServerLevel level = (ServerLevel) player.level();
        // Water, rain or bubble columns drain 0.02 rage a tick, so a full meter empties in 50
        // ticks.
        if ((player.isInWaterRainOrBubble() ) && data.getRage() > 0) {
            data.setRage(data.getRage() - 0.02F);
            if (player.tickCount % 4 == 0) level.sendParticles(ParticleTypes.CLOUD,
                    player.getX(), player.getY() + 1.2, player.getZ(),
                    4, 0.5, 0.6, 0.5, 0.02);
        }
        // Overheating starts at 0.999 but ends only below 0.98, so a meter hovering near full does
        // not switch the state on and off every tick.
        if (data.getRage() >= 0.999F && !state.overheated) {
            state.overheated = true;
            say(player, "power.galriria.gamma.overheat");
            sound(player, SoundEvents.FIRE_EXTINGUISH, 1.4F, 0.5F);
        } else if (state.overheated && data.getRage() < 0.98F) {
            state.overheated = false;
        }
        if (state.overheated) {
            // While overheated, Slowness II and Weakness are reapplied every tick with 30-tick
            // durations and no particles, so they lapse soon after it ends.
            data.setRageGrace(40);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, true, false));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, true, false));
            // 2 generic damage once a second, on ticks where tickCount is a multiple of 20.
            if (player.tickCount % 20 == 0) {
                player.hurt(player.damageSources().generic(), 2);
            }
        }
    }

    // ── abomination: combo, charge, spikes, apex ─────────────────────────

    private static boolean spend(ServerPlayer player, float cost) {
        // All or nothing: the cost is taken only if the meter covers it; otherwise the action-bar
        // message shows and rage is untouched.
        PowerData data = data(player);
        if (data.getRage() < cost) {
            say(player, "power.galriria.gamma.no_adrenaline");
            return false;
        }
        data.setRage(data.getRage() - cost);
        return true;
    }

    /** A three-hit chain: the first now, the rest from the tick. */
    private static boolean combo(ServerPlayer player, State state) {
        // The target check comes before spend, so pressing with nothing in reach costs no rage.
        if (target(player, 4.5) == null || !spend(player, 0.1F)) return false;
        // 13 frames: tick lands the second blow when the count reaches 6, seven ticks later, and
        // the finisher at 0, six ticks after that.
        state.combo = 13;
        comboHit(player, 1.0F);
        return true;
    }

    /** factor 1 = a clean hit, 2 = the finishing blow */
    private static void comboHit(ServerPlayer player, float factor) {
        // Each blow picks its target again at 5 blocks, so later hits land on whatever is ahead
        // then, and a miss just skips that blow.
        LivingEntity hit = target(player, 5.0);
        if (hit == null) return;
        // Clearing the invulnerability frames lets each blow count even though they come faster
        // than the usual hurt cooldown.
        hit.invulnerableTime = 0;
        // 0.6 times attack per light blow and 1.2 times on the finisher: with 10 attack that is 6,
        // 6 and 12.
        hit.hurt(player.damageSources().playerAttack(player), attack(player) * 0.6F * factor);
        sound(player, SoundEvents.PLAYER_ATTACK_STRONG, 1.2F, factor > 1 ? 0.6F : 0.9F);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /** Crouch: pull a smaller target onto the player, hurt it and wither it. */
    private static boolean impale(ServerPlayer player) {
        LivingEntity hit = target(player, 5.0);
        if (hit == null) return false;
        // Only targets shorter than the player qualify; this is checked before spend, so a refusal
        // is free.
        if (hit.getBbHeight() >= player.getBbHeight()) {
            say(player, "power.galriria.gamma.too_big");
            return false;
        }
        if (!spend(player, 0.2F)) return false;
        // Point one block ahead on the horizontal look; the target is moved there, 0.4 above the
        // player's feet, and stopped.
        Vec3 chest = player.position().add(player.getLookAngle()
                .multiply(1, 0, 1).normalize().scale(1.0));
        hit.teleportTo(chest.x, player.getY() + 0.4, chest.z);
        hit.setDeltaMovement(Vec3.ZERO);
        hit.hurtMarked = true;
        hit.hurt(player.damageSources().playerAttack(player), 8);
        // Wither III (amplifier 2) for 200 ticks on top of 8 damage.
        hit.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 2));
        sound(player, SoundEvents.TRIDENT_HIT, 1.4F, 0.6F);
        return true;
    }

    /** Run someone over. Using it again ends the rush early. */
    private static boolean charge(ServerPlayer player, State state) {
        // A second press while charging ends the rush without the wall bonus and returns true.
        if (state.charge > 0) {
            endCharge(player, state, false);
            return true;
        }
        Vec3 dir = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z);
        // A near-vertical look gives no direction; that test comes first, so such a press costs no
        // rage.
        if (dir.lengthSqr() < 0.0001 || !spend(player, 0.25F)) return false;
        state.charge = 70;
        state.chargeDir = dir.normalize();
        // Clearing carried keeps anyone from an earlier charge from being dragged along.
        state.carried.clear();
        sound(player, SoundEvents.RAVAGER_ROAR, 1.4F, 0.9F);
        // the cooldown starts when the charge ends (smash or cancel)
        return false;
    }

    /** The charge steamrolls soft work: glass, leaves, axe blocks and softer
     *  pickaxe stone, while impact destruction is allowed. Unbreakable blocks
     *  and block entities stop it. */
    private static boolean smashable(ServerLevel level, BlockPos pos, BlockState state) {
        // Passable blocks count as smashable so the charge runs through them; this comes before
        // the rule check, so air never stops it even with destruction off.
        if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) return true;
        if (!GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level)) return false;
        if (state.hasBlockEntity()) return false;
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0) return false;
        // Pickaxe blocks qualify only at hardness 3.5 or less.
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.MINEABLE_WITH_AXE)
                || state.is(Tags.Blocks.GLASS_BLOCKS) || state.is(Tags.Blocks.GLASS_PANES)
                || (state.is(BlockTags.MINEABLE_WITH_PICKAXE) && hardness <= 3.5F);
    }

    private static void tickCharge(ServerPlayer player, State state) {
        if (state.charge <= 0) return;
        if (!is(player, Power.ABOMINATION)) { // power swapped mid-charge
            endCharge(player, state, false);
            return;
        }
        ServerLevel level = (ServerLevel) player.level();
        Vec3 dir = state.chargeDir;
        // smash the wall in the way; anything harder stops the charge
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // side is dir turned 90 degrees on the horizontal; probes sit at -0.8, 0 and 0.8 along it.
        boolean wall = false;
        // Probes cover each block level the player's height spans, rounded up: a height of 1.8
        // gives two.
        int tall = (int) Math.ceil(player.getBbHeight());
        // Probes 1 and 2 blocks ahead; a hard block one block ahead stops the charge, while one
        // two blocks ahead is left and met again on a later tick.
        for (double ahead = 1.0; ahead <= 2.0 && !wall; ahead += 1.0) {
            for (double across = -0.8; across <= 0.8 && !wall; across += 0.8) {
                for (int up = 0; up < tall; up++) {
                    Vec3 at = player.position().add(dir.scale(ahead)).add(side.scale(across));
                    BlockPos pos = BlockPos.containing(at.x, player.getY() + up + 0.1, at.z);
                    BlockState block = level.getBlockState(pos);
                    if (block.isAir() || block.getCollisionShape(level, pos).isEmpty()) continue;
                    if (smashable(level, pos, block)) {
                        level.destroyBlock(pos, false);
                    } else if (ahead <= 1.0) {
                        // break leaves only the height loop; the !wall tests end the other two.
                        wall = true; break;
                    }
                }
            }
        }
        // A wall ends the charge with the harder landing for carried entities.
        if (wall) { endCharge(player, state, true); return; }
        // drive on, and send the motion to the client right away
        player.setDeltaMovement(dir.x * 0.95, player.getDeltaMovement().y, dir.z * 0.95);
        // The motion set above keeps vertical speed and forces 0.95 horizontally along the charge;
        // the motion packet goes straight to the player's own client so the rush shows at once.
        player.hurtMarked = true;
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        // the carried: anyone who stands in front is swept along
        Vec3 front = player.position().add(dir.scale(1.6));
        // Anyone within 1.8 blocks of a point 1.6 blocks ahead joins carried and stays there until
        // the charge ends.
        for (LivingEntity e : around(player, front, 1.8)) state.carried.add(e.getId());
        for (Integer id : state.carried) {
            Entity e = level.getEntity(id);
            if (e != null && e.isAlive()) {
                // Each live carried entity is pinned at that point, 0.3 up, with motion and fall
                // distance cleared, so the ride builds no fall damage.
                e.teleportTo(front.x, player.getY() + 0.3, front.z);
                e.setDeltaMovement(Vec3.ZERO);
                e.fallDistance = 0;
                e.hurtMarked = true;
            }
        }
        // At most 70 ticks; running out ends the charge as a soft stop.
        if (--state.charge <= 0) endCharge(player, state, false);
    }

    /** The charge's end: lay down whoever it carried (harder if it ended
     *  in a wall). */
    private static void endCharge(ServerPlayer player, State state, boolean intoWall) {
        // Every end of a charge comes here (wall, second press, timeout or power swap), so the
        // cooldown starts in all four cases. Carried entities take 18 after a wall, otherwise 8,
        // and a 1.6 shove.
        ServerLevel level = (ServerLevel) player.level();
        for (Integer id : state.carried) {
            if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) {
                e.hurt(player.damageSources().playerAttack(player), intoWall ? 18 : 8);
                shove(e, player.position(), 1.6, 0.4);
            }
        }
        if (intoWall) sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.8F);
        state.carried.clear();
        state.charge = 0;
        PowerManager.startCooldown(player, PowerAbility.JUGGERNAUT_CHARGE);
    }

    /** Spend rage on a three-spike throw, or (crouch) on a ring of spikes. */
    private static boolean spikes(ServerPlayer player, boolean nova) {
        // The crouched ring costs 0.3 rage, the three-spike throw 0.15.
        if (!spend(player, nova ? 0.3F : 0.15F)) return false;
        ServerLevel level = (ServerLevel) player.level();
        if (nova) {
            for (int i = 0; i < 18; i++) {
                GammaProjectile spike = GammaProjectile.spike(level, player);
                // 18 spikes at 20-degree yaw steps cover the full circle, all pitched 4 degrees
                // upward regardless of where the player looks.
                spike.shootFromRotation(player, -4.0F, i * 20.0F, 0.0F, 1.8F, 1.0F);
                level.addFreshEntity(spike);
            }
        } else {
            for (int i = -1; i <= 1; i++) {
                GammaProjectile spike = GammaProjectile.spike(level, player);
                // Three spikes at yaw -6, 0 and +6 degrees around the look, speed 2.4.
                spike.shootFromRotation(player, player.getXRot(), player.getYRot() + i * 6.0F,
                        0.0F, 2.4F, 0.6F);
                level.addFreshEntity(spike);
            }
        }
        sound(player, SoundEvents.TRIDENT_THROW.value(), 1.3F, 0.6F);
        return true;
    }

    /** Opens the wheel: armoured scales, or a frenzy of speed. */
    private static boolean apex(ServerPlayer player) {
        // Opens ring 1 and returns false; wheel spends the rage and starts the cooldown once an
        // option comes back.
        GalririaNetwork.openGammaWheel(player, 1);
        return false;
    }

    // ── the rings (client → server) ──────────────────────────────────────

    /** Heat Vent: 0 cone, 1 nova, 2 beam.
     *  Apex Predator: 0 scales, 1 frenzy. */
    public static final int VENT_CONE = 0;
    public static final int VENT_NOVA = 1;
    public static final int VENT_BEAM = 2;

    public static final int APEX_SCALES = 0;
    public static final int APEX_FRENZY = 1;

    /** The gamma rings; other wheel ids are forwarded to their owners. */
    public static final int WHEEL_VENT = 0;
    public static final int WHEEL_APEX = 1;

    public static void wheel(ServerPlayer player, int wheel, int option) {
        // Ring ids 2 to 11 belong to other power classes and are passed on with the option
        // unchanged; the gamma ids 0 and 1 are tested last.
        if (wheel == 11) {
            HalfColdHalfHot.choose(player, option);
            return;
        }
        if (wheel == 10) {
            Engine.choose(player, option);
            return;
        }
        if (wheel == 9) {
            ExplosionMoves.choose(player, option);
            return;
        }
        if (wheel == 8) {
            OfaNinth.choose(player, option);
            return;
        }
        if (wheel == 7) {
            StormMoves.choose(player, option);
            return;
        }
        if (wheel == 6) {
            Gambit.choose(player, option);
            return;
        }
        if (wheel == 5) {
            Telepath.choose(player, option);
            return;
        }
        if (wheel == 4) {
            ThorMoves.choose(player, option);
            return;
        }
        if (wheel == 3) {
            Atlantean.choose(player, option);
            return;
        }
        if (wheel == 2) {
            Sentry.choose(player, option);
            return;
        }
        // Ring 0 acts only for RED_HULK, and repeats the cooldown and rage checks because this
        // path does not pass through execute.
        if (wheel == WHEEL_VENT && is(player, Power.RED_HULK)) {
            if (PowerManager.onCooldown(player, PowerAbility.HEAT_VENT)
                    || data(player).getRage() < 0.1F) return;
            // Out-of-range shapes are dropped before any rage is spent.
            if (option < VENT_CONE || option > VENT_BEAM) return;
            vent(player, option);
            PowerManager.startCooldown(player, PowerAbility.HEAT_VENT);
        } else if (wheel == WHEEL_APEX && is(player, Power.ABOMINATION)) {
            // Ring 1 needs ABOMINATION, no running cooldown and 0.4 rage; spend is tested last, so
            // rage is taken only when the other tests pass.
            if (PowerManager.onCooldown(player, PowerAbility.APEX_PREDATOR)
                    || !spend(player, 0.4F)) return;
            // APEX_SCALES gives Resistance IV (amplifier 3) for 300 ticks and sets scales to
            // match, so incoming cancels projectile damage for as long; any other option gives
            // Haste III and Speed III.
            if (option == APEX_SCALES) {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 300, 3));
                of(player).scales = 300;
            } else {
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 300, 2));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 300, 2));
            }
            sound(player, SoundEvents.RAVAGER_ROAR, 1.2F,
                    option == APEX_SCALES ? 0.6F : 1.2F);
            PowerManager.startCooldown(player, PowerAbility.APEX_PREDATOR);
        }
    }

    // ── cross-cutting hooks ──────────────────────────────────────────────

    public static void tick(ServerPlayer player, PowerData data) {
        // peek first, so players without a gamma power never get a State; once one exists it is
        // ticked whatever the power, which lets the tick methods undo the root, scale and charge
        // after a swap.
        State state = peek(player);
        Power power = data.getPower().orElse(null);
        boolean gamma = power != null
                && power.category() == PowerCategory.GAMMA;
        if (state == null) {
            if (!gamma) return;
            state = of(player);
        }
        tickWorldbreaker(player, state, data);
        tickHeat(player, state, data);
        tickBomb(player, state);
        tickCharge(player, state);
        // The combo counts down here; see combo for the 13, 6, 0 schedule.
        if (state.combo > 0) {
            state.combo--;
            if (state.combo == 6) comboHit(player, 1.0F);       // second light blow
            else if (state.combo == 0) comboHit(player, 2.0F);  // the finishing blow
        }
        // scales only counts down here; incoming reads it.
        if (state.scales > 0) state.scales--;
        // landing detection for an armed leap
        if (state.landing != 0) {
            state.airTicks++;
            // The in-air effect is sent on air ticks 1, 6, 11 and so on.
            if (state.airTicks % 5 == 1)
                ActionFx.send(player, ActionFx.LEAP_AIR, 10, state.landing);
            // Touchdown counts only after four ticks in the air, so the takeoff tick, still on the
            // ground, does not trigger it; entering water counts as landing too.
            if (state.airTicks > 4 && (player.onGround() || player.isInWater())) {
                ActionFx.stop(player, ActionFx.LEAP_AIR);
                // The landing effect's value is the form, plus 10 when crouching: 1, 2, 11 or 12.
                ActionFx.send(player, ActionFx.LEAP_LAND, 18,
                        state.landing + (player.isShiftKeyDown() ? 10 : 0));
                land(player, state);
            } else if (state.airTicks > 200) {
                state.landing = 0; // never came down: disarm
            }
        }
    }

    /** True while the Worldbreaker burns or the red hulk is overheated. */
    public static boolean holdsMeter(ServerPlayer player) {
        // Without a State neither condition can hold.
        State state = peek(player);
        if (state == null) return false;
        return state.worldbreaker > 0 || state.overheated;
    }

    /** Fires before health is touched: the bomb's owner ignores the blast,
     *  the scales shrug off projectiles, and the Worldbreaker's direct hits
     *  ignore armour and break shields. */
    public static void incoming(LivingIncomingDamageEvent event) {
        // the bomb's blast won't touch its owner
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = peek(player);
            if (state != null) {
                // Cancels only explosion damage and only while the bomb's explode call is running.
                if (state.blast && event.getSource().is(DamageTypeTags.IS_EXPLOSION)) {
                    event.setCanceled(true);
                    return;
                }
                // the thick skin's ranged answer
                if (state.scales > 0 && event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
        // a blow from the worldbreaker ignores armour and can't be blocked by a shield
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        // A projectile's direct entity is the projectile, so only hits the attacker deals in
        // person pass.
        if (event.getSource().getDirectEntity() != attacker) return; // melee only
        State state = peek(attacker);
        if (state == null || state.worldbreaker <= 0) return;
        // The reduction function returns 0, so armour takes nothing off this hit.
        event.addReductionModifier(DamageContainer.Reduction.ARMOR, (container, reduction) -> 0);
        // A target player raising a shield has it disabled and stops using it.
        if (event.getEntity() instanceof Player blocker && blocker.isBlocking()) {
            blocker.disableShield();
            blocker.stopUsingItem();
        }
    }

    /** Damage dealt to {@code victim}: a player attacker gains rage from it,
     *  and whoever hits the Red Hulk directly catches fire. */
    public static void landed(LivingEntity victim, DamageSource source, float amount) {
        // A player damaging anyone but themselves passes amount × 0.6 to addRage: a 10-damage hit
        // passes 6.
        if (source.getEntity() instanceof ServerPlayer attacker
                && attacker != victim) {
            PowerManager.addRage(attacker, amount * 0.6F);
        }
        // who hits the Red Hulk burns in turn
        if (victim instanceof ServerPlayer ross && is(ross, Power.RED_HULK)
                && source.getDirectEntity() instanceof LivingEntity hitter
                && hitter != ross) {
            // Only a living direct attacker catches fire, for four seconds; a projectile is the
            // direct entity of a ranged hit, so its shooter is spared.
            hitter.igniteForSeconds(4);
        }
    }
}
