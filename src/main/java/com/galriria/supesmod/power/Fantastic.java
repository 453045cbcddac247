/*
 * Runs the server side of four power sets: key presses arrive through execute and held, per-tick
 * upkeep through tick, teardown through forget, and damage and fall reactions through incoming and
 * fell. Per-player scratch lives in a State object kept in STATES under the player's UUID; `of`
 * creates it on demand and `peek` only reads it. An action usually only records an id, an anchor
 * or a tick counter in State, and the matching tick method advances it each tick until it runs
 * out, then clears it and often starts the ability's cooldown. Visual effects are ordered from
 * clients through ActionFx.send and cancelled through ActionFx.stop. A second map, CLOAKED, holds
 * game-time deadlines for players hidden by a group cloak.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.client.ClientPowerState;
import com.galriria.supesmod.entity.GammaProjectile;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncRageS2C;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * Server-side abilities of the Fantastic Four powers: Mr Fantastic, the
 * Invisible Woman, the Human Torch and the Thing.
 */
public final class Fantastic {
    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private Fantastic() {}

    /* ---------------- per-player scratch (never serialised) ---------------- */

    private record Timed(ServerLevel level, BlockPos pos, long until, Block block) {}

    /**
     * One force shot in flight, advanced by tickShots. pos moves by vel once per tick and left
     * counts the ticks still to fly. disc selects the wide piercing variant. hit records the
     * entity ids already struck, so a disc damages each creature at most once.
     */
    private static final class Shot {
        Vec3 pos, vel;
        int left;
        boolean disc;
        final Set<Integer> hit = new HashSet<>();
    }

    /**
     * Scratch for one player, grouped by power. Integer ids are entity ids, and 0 means nothing is
     * held. Tick counters count down to zero, and a null Vec3 or BlockState means that mode is
     * off.
     */
    private static final class State {
        /** Temporary blocks we own (dash fire) and when they leave. */
        final List<Timed> timed = new ArrayList<>();

        /* Mr Fantastic */
        boolean rooted;             // slowness/jump we installed, so we can take it off
        /**
         * Non-null from the slingshot press until the flight ends. tickSling uses this as both the
         * launch target and the arrival point.
         */
        Vec3 slingAt;               // anchor pinned in the world
        /**
         * slingWait counts the ticks before launch and slingFly counts the ticks of flight left.
         */
        int slingWait, slingFly;
        /**
         * pullTicks starts at 24 and is decremented before each tick's pull; the pull only moves
         * the target once this reaches 20 or less.
         */
        int pullId, pullTicks;
        /**
         * While true, tickForm bounces anything falling onto the player, the rooted modifier holds
         * the player still, and cushioned reports nearby fallers as safe.
         */
        boolean trampoline;
        /**
         * Entity id of the creature being squeezed, with constrictAt as the position it is pinned
         * to every tick.
         */
        int constrictId;
        Vec3 constrictAt;
        final List<Shot> shots = new ArrayList<>();

        /* Invisible Woman */
        boolean bubble, groupCloak;
        /**
         * liftTicks counts down from 160, and liftTop is fixed when the lift starts, at the
         * target's Y plus 15.
         */
        int liftId, liftTicks;
        double liftTop;             // the Y it is raised to, so it hovers there
        /**
         * Like constrict, but crushTicks also decides when the damage lands; see tickCrush.
         */
        int crushId, crushTicks;
        Vec3 crushAt;

        /* Human Torch */
        boolean stream;
        /**
         * Ticks left of the fire trail that tickDash lays after a dash.
         */
        int dash;
        /**
         * Ground point of the flame vortex, and the ticks it has left.
         */
        Vec3 vortex;
        int vortexTicks;
        /**
         * Positive during the supernova wind-up; the blast fires on the tick it reaches zero.
         */
        int nova;
        /**
         * The light block kept at the head while lit. Its deadline is Long.MAX_VALUE and it never
         * goes into the timed list, so only tickTorch or forget take it down.
         */
        Timed light;
        boolean fast;               // flying speed we set, so we restore it once

        /* The Thing */
        BlockState boulder, shield;
        /**
         * Whether the SHIELD_SLOW modifier is applied now, so tickThing only touches the attribute
         * when this changes.
         */
        boolean shieldSlow;
        /**
         * hugTicks counts down from 120; the hold also ends when the creature dies or unloads.
         */
        int hugId, hugTicks;
        /**
         * Ticks left in the charge. chargeDir is the unit horizontal direction fixed when the
         * charge starts.
         */
        int charge;
        Vec3 chargeDir = Vec3.ZERO;
        /**
         * Ids already hit during the current charge. It is cleared at the start of each charge,
         * and Set.add returning false skips repeat hits.
         */
        final Set<Integer> tossed = new HashSet<>();
        /**
         * waveAt is the next point the shockwave reaches, waveDir is its unit horizontal step, and
         * waveLeft is the steps left.
         */
        Vec3 waveAt;
        Vec3 waveDir = Vec3.ZERO;
        int waveLeft;
        /**
         * Passenger count last sent to the player's client; tickThing compares against it to send
         * the passenger packet only on change.
         */
        int riders;
    }

    /**
     * Concurrent map keyed by UUID. Entries are added by `of` and removed only in forget.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Creates an empty State the first time a player is looked up. Actions use this because they
     * must store something.
     */
    private static State of(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }

    /**
     * Returns null for a player who never used one of these powers. Read-only paths use this so
     * they do not create state for everyone.
     */
    private static State peek(Player player) {
        return STATES.get(player.getUUID());
    }

    /**
     * Ids for the transient attribute modifiers. Reusing a fixed id lets modifier() remove the old
     * copy before adding a new one.
     */
    private static final ResourceLocation ROOTED = ResourceLocation.fromNamespaceAndPath("galriria", "fantastic_rooted");
    private static final ResourceLocation SHIELD_SLOW = ResourceLocation.fromNamespaceAndPath("galriria", "rock_shield_slow");

    /* ---------------- helpers ---------------- */

    private static PowerData data(ServerPlayer player) {
        // The power attachment holds the current power, the slot toggles, the slot cooldowns, the
        // heat (stored as rage) and the forcefield wall positions.
        return player.getData(GalririaAttachments.POWER.get());
    }

    private static boolean is(ServerPlayer player, Power power) {
        return data(player).getPower().orElse(null) == power;
    }

    /** The slot of one of your abilities, so its latched state can be found again. */
    private static int slotOf(ServerPlayer player, PowerAbility ability) {
        // Position of the ability in the player's effective ability list for the current power,
        // which is the slot index PowerData keys toggles and cooldowns by. Returns -1 when the
        // player has no power or the list lacks the ability.
        Power now = data(player).getPower().orElse(null);
        return now == null ? -1 : PowerManager.effectiveAbilities(player, now).indexOf(ability);
    }

    private static boolean toggled(ServerPlayer player, PowerAbility ability) {
        // A missing slot counts as off, so toggled is false for any ability the player does not
        // hold now.
        int slot = slotOf(player, ability);
        return slot >= 0 && data(player).getToggle(slot);
    }

    private static float attack(ServerPlayer player) {
        // The attribute value after all modifiers, so strength effects raise every attack-based
        // hit in this class.
        return (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    private static void say(ServerPlayer player, String key) {
        // The second argument puts the translated message in the action-bar overlay instead of
        // chat.
        player.displayClientMessage(Component.translatable(key), true);
    }

    static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // A null player argument makes the sound play for everyone in range, the caster included.
        player.level().playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /* ---------------- aiming ---------------- */

    /**
     * The living creature your crosshair lands on, within {@code reach}, stopped
     * by the first block in the way. A ray/box hit rather than a sphere.
     */
    static LivingEntity target(ServerPlayer player, double reach) {
        // Example: with reach 15 and a wall 6 blocks away, limit becomes 36 (squared), so a
        // creature 8 blocks off (64) is never chosen even though the search box reaches it. All
        // comparisons use squared distances.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(reach));
        BlockHitResult wall = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double limit = wall.getType() == HitResult.Type.BLOCK
                ? wall.getLocation().distanceToSqr(eye) : reach * reach;

        LivingEntity best = null;
        double nearest = limit;
        // The search box is the player's box swept along the look ray and padded by 1.5. The
        // filter skips the caster, dead or unpickable entities, and the caster's own passengers.
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.5),
                e -> e != player && e.isAlive() && e.isPickable() && e.getVehicle() != player)) {
            // Each hitbox is grown by 0.4 before the ray test, so thin creatures are easier to
            // hit. The nearest entry point along the ray wins.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.4).clip(eye, end);
            if (hit.isPresent()) {
                double d = hit.get().distanceToSqr(eye);
                if (d < nearest) {
                    nearest = d;
                    best = e;
                }
            }
        }
        return best;
    }

    /** The block the eyes are pointing at, within {@code reach}. */
    static BlockHitResult sight(ServerPlayer player, double reach) {
        Vec3 eye = player.getEyePosition();
        // On a miss, the result has type MISS and its location is the ray's far end. Callers check
        // the type before treating it as a block.
        return player.level().clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }

    /**
     * Everyone in front of you within {@code range}, inside a cone.
     * {@code tightness} is the minimum dot product with the look direction;
     * anyone closer than 1.5 blocks always counts.
     */
    private static List<LivingEntity> cone(ServerPlayer player, double range, double tightness) {
        // Distance is measured from the eye to each hitbox centre, and the look vector is unit
        // length, so the dot product is the cosine of the angle off-aim. Example: tightness 0.0
        // accepts up to 90 degrees either side, so a creature 5 blocks away at 60 degrees (dot
        // 0.5) is included.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        List<LivingEntity> out = new ArrayList<>();
        // The search is a cube of half-size range, so the d > range test trims its corners back to
        // a sphere. Unlike around, this does not exclude friendly creatures.
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range), e -> e != player && e.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            if (d > range || (d >= 1.5 && to.scale(1.0 / d).dot(look) < tightness)) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Every living, non-friendly creature inside a sphere. */
    static List<LivingEntity> around(ServerPlayer player, Vec3 centre, double radius) {
        // The box is a cube, and the distance test then trims it to a sphere measured to each
        // entity's feet position. Creatures for which Legion.friendly reports true are left out.
        return player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(radius),
                e -> e != player && e.isAlive() && e.position().distanceTo(centre) <= radius
                        && !Legion.friendly(e, player));
    }

    /** Set someone moving horizontally away from a point, with a fixed lift. */
    static void shove(Entity e, Vec3 from, double strength, double lift) {
        Vec3 away = e.position().subtract(from);
        // Vertical offset is dropped so the push is purely horizontal, and the vertical speed is
        // then set to lift regardless of how the entity was moving.
        away = new Vec3(away.x, 0, away.z);
        // An entity standing within 0.01 blocks horizontally of the source has no usable
        // direction, so it only gets the lift.
        away = away.lengthSqr() < 1e-4 ? Vec3.ZERO : away.normalize().scale(strength);
        e.setDeltaMovement(away.x, lift, away.z);
        // hurtMarked flags the new motion to be synced to clients on the next update.
        e.hurtMarked = true;
    }

    /** Set an entity's motion; a player also gets the motion packet sent to them directly. */
    static void fling(Entity e, Vec3 velocity) {
        e.setDeltaMovement(velocity);
        e.hurtMarked = true;
        // A player's client moves its own player, so the motion packet goes to that player at once
        // rather than waiting for the usual sync.
        if (e instanceof ServerPlayer p) {
            p.connection.send(new ClientboundSetEntityMotionPacket(p));
        }
    }

    /**
     * Called every tick while holding a creature in place. Resetting fallDistance keeps a creature
     * held in mid-air from building up fall damage.
     */
    private static void pin(Entity e, Vec3 at) {
        e.teleportTo(at.x, at.y, at.z);
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0;
        e.hurtMarked = true;
    }

    /** Break through a raised shield: a blocking player's shield is disabled. */
    private static void throughGuard(LivingEntity e) {
        // Only acts when the target is actively blocking. A player's shield also goes onto its
        // disable cooldown, and any blocker drops the raised item.
        if (e.isBlocking()) {
            if (e instanceof Player p) {
                p.disableShield();
            }
            e.stopUsingItem();
        }
    }

    /**
     * Hold an attribute modifier only while {@code on} is true. The old one with
     * the same id is always removed first, so it never stacks.
     */
    private static void modifier(ServerPlayer player, ResourceLocation id, boolean on, double amount,
            boolean jumpToo) {
        // The modifier uses ADD_MULTIPLIED_TOTAL, so amount -1.0 multiplies the final value by
        // zero and -0.7 leaves 30 percent. With jumpToo, jump strength gets the same multiplier.
        List<Holder<Attribute>> which =
                jumpToo ? List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)
                        : List.of(Attributes.MOVEMENT_SPEED);
        for (var attribute : which) {
            AttributeInstance instance = player.getAttribute(attribute);
            // An entity without the attribute is skipped rather than failing.
            if (instance == null) {
                continue;
            }
            instance.removeModifier(id);
            if (on) {
                // Transient modifiers are not written to the save, so a restart does not leave a
                // player slowed.
                instance.addTransientModifier(new AttributeModifier(id, amount,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    /** Whether these powers may remove a block: not air, not too hard, no block entity. */
    private static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        // Negative hardness marks unbreakable blocks, and the cap of 50 also excludes obsidian and
        // anything harder. Blocks with a block entity, such as chests, are never removed.
        float hardness = state.getDestroySpeed(level, pos);
        return !state.isAir() && hardness >= 0.0F && hardness < 50.0F && !state.hasBlockEntity();
    }

    /* ---------------- timed fire ---------------- */

    /**
     * Put {@code made} into the air at {@code pos} and take it down again after
     * {@code ticks}. A block already standing there is never replaced.
     */
    private static void placeTimed(State state, ServerLevel level, BlockPos pos, BlockState made, int ticks) {
        // Example: an entry at this position lasting until tick 100, refreshed with an until of
        // 90, keeps 100. The existing-entry check runs before the air check, so a flame already
        // standing there can still be refreshed.
        long until = level.getGameTime() + ticks;
        for (int i = 0; i < state.timed.size(); i++) {
            Timed t = state.timed.get(i);
            if (t.level == level && t.pos.equals(pos)) {
                // Stepping on the same flame twice should not end it sooner.
                state.timed.set(i, new Timed(level, pos, Math.max(until, t.until), t.block));
                return;
            }
        }
        // Only air is replaced, so a timed block is never placed over an existing one.
        if (!level.getBlockState(pos).isAir()) {
            return;
        }
        level.setBlockAndUpdate(pos, made);
        // The position is stored immutable in case the caller's is mutable. The block type is
        // recorded so takeDown only removes it if that block is still there.
        state.timed.add(new Timed(level, pos.immutable(), until, made.getBlock()));
    }

    /**
     * Start the ability's own cooldown when the alternate fired, and report
     * false so the caller does not start the default one.
     */
    private static boolean onOwnClock(ServerPlayer player, PowerAbility key, boolean fired, int ticks) {
        // Used for sneak alternates that have their own cooldown length. It always returns false,
        // so the caller never also starts the default cooldown for the same key.
        if (fired) {
            PowerManager.startCooldown(player, key, ticks);
        }
        return false;
    }

    /** Whether key presses of this ability are handled here. */
    public static boolean owns(PowerAbility ability) {
        // The set of abilities whose key presses are routed into execute.
        return switch (ability) {
            case STRETCHY_STRIKE, REED_SLINGSHOT, CONSTRICT -> true;
            case FORCE_PROJECTILE, FORCE_SHIELD, FORCE_CRUSH -> true;
            case FIREBALL, FLARE_DASH, HEAT_ABSORPTION, SUPERNOVA -> true;
            case CLOBBER, GROUND_SMASH, BOULDER_RIP, BEAR_HUG, CLOBBERIN_TIME -> true;
            default -> false;
        };
    }

    /** Whether holding this ability's key is handled here. */
    public static boolean ownsHeld(PowerAbility ability) {
        // Abilities whose key-down and key-up are routed into held, which latches their toggle
        // while the key is down.
        return ability == PowerAbility.REED_FORM
                || ability == PowerAbility.FORCE_PLATFORMS
                || ability == PowerAbility.FORCE_SHIELD;
    }

    /* ---------------- the actions ---------------- */

    /**
     * Fire one ability. Sneaking picks the alternate. Returns true when something
     * happened and the default cooldown may start; false otherwise.
     */
    public static boolean execute(ServerPlayer player, PowerAbility ability) {
        State s = of(player);
        // During the supernova wind-up or a charge, every press is refused and no cooldown starts.
        if (s.nova > 0 || s.charge > 0) {
            return false;
        }
        boolean crouch = player.isShiftKeyDown();

        // Nothing else can be used from inside the force bubble.
        if (s.bubble) {
            // The bubble is left through held, not here, so this only stops other abilities.
            return false;
        }
        // Where an action returns false after doing something (constrict grab, flame stream,
        // boulder key, hug, charge), the cooldown is started elsewhere: on release, throw, let-go
        // or when the charge ends.
        return switch (ability) {
            case STRETCHY_STRIKE -> crouch ? onOwnClock(player, ability, sweep(player), 60) : strike(player);
            case REED_SLINGSHOT -> crouch
                    ? onOwnClock(player, ability, getOverHere(player, s), 80) : slingshot(player, s);
            case CONSTRICT -> crouch
                    ? onOwnClock(player, ability, disarm(player), 100) : constrict(player, s);
            case FORCE_PROJECTILE -> crouch
                    ? onOwnClock(player, ability, shoot(player, s, true), 60) : shoot(player, s, false);
            case FORCE_CRUSH -> crouch
                    ? onOwnClock(player, ability, repulse(player), 240) : crush(player, s);
            // The stream branch always returns false, so toggling the flame stream starts no
            // cooldown.
            case FIREBALL -> crouch ? stream(player, s) : fireball(player);
            case FLARE_DASH -> crouch ? onOwnClock(player, ability, tornado(player, s), 200) : dash(player, s);
            case HEAT_ABSORPTION -> crouch ? onOwnClock(player, ability, weld(player), 15) : absorb(player);
            // SUPERNOVA has no sneak alternate; the crouch flag is ignored.
            case SUPERNOVA -> supernova(player, s);
            case CLOBBER -> crouch ? onOwnClock(player, ability, uppercut(player), 80) : clobber(player);
            case GROUND_SMASH -> crouch ? onOwnClock(player, ability, shockwave(player, s), 120) : groundSmash(player);
            case BOULDER_RIP -> boulderKey(player, s, crouch);
            case BEAR_HUG -> crouch ? onOwnClock(player, ability, fastball(player, s), 60) : hug(player, s);
            case CLOBBERIN_TIME -> charge(player, s);
            default -> false;
        };
    }

    /** Key-down and key-up handling for the abilities in {@link #ownsHeld}. */
    public static void held(ServerPlayer player, PowerData data, int slot, PowerAbility ability, boolean down) {
        // data.setToggle(slot, down) latches the held state, which tickForm, tickWall and
        // tickPlatforms read back through toggled. Sneak presses clear the toggle so they never
        // latch the held mode.
        State s = of(player);
        if (ability == PowerAbility.REED_FORM) {
            // Sneak + press toggles the trampoline; it can only be set up on the ground.
            if (down && player.isShiftKeyDown()) {
                // A second sneak press folds the trampoline; setting one up needs the player on
                // the ground.
                if (s.trampoline) {
                    s.trampoline = false;
                    ActionFx.stop(player, ActionFx.TRAMPOLINE);
                } else if (player.onGround()) {
                    s.trampoline = true;
                    sound(player, SoundEvents.SLIME_BLOCK_PLACE, 1.0F, 0.7F);
                }
                data.setToggle(slot, false);
                return;
            }
            // A plain press cancels the trampoline and holds the glide form.
            if (down && s.trampoline) {
                // Pressing the key to glide folds any trampoline first, since tickForm only
                // bounces while the player stays grounded.
                s.trampoline = false;
                ActionFx.stop(player, ActionFx.TRAMPOLINE);
            }
            data.setToggle(slot, down);
            // Releasing the key stops the glide effect at once rather than letting it run out.
            if (!down) {
                ActionFx.stop(player, ActionFx.GLIDE);
            }
        } else if (ability == PowerAbility.FORCE_SHIELD) {
            // Sneak + press (or any press while inside) toggles the bubble;
            // otherwise the wall stands while the key is held.
            if (down && (player.isShiftKeyDown() || s.bubble)) {
                // Leaving the bubble is always allowed; entering it requires the slot's cooldown
                // to have expired.
                if (s.bubble || data.getCooldown(slot) <= 0) {
                    bubble(player, s);
                }
                data.setToggle(slot, false);
            } else {
                data.setToggle(slot, down);
                if (!down) {
                    // Releasing the key removes the wall at once instead of waiting for the next
                    // tickWall.
                    dropWall(player, data);
                }
            }
        } else if (ability == PowerAbility.FORCE_PLATFORMS) {
            // Held, platforms are laid under you as you walk; sneak + press
            // levitates a target instead, on its own cooldown.
            if (down && player.isShiftKeyDown()) {
                // The levitate cooldown of 200 ticks is written straight to the slot, and only
                // when a target was found.
                if (data.getCooldown(slot) <= 0 && levitate(player, s)) {
                    data.setCooldown(slot, 200);
                }
                data.setToggle(slot, false);
            } else {
                // Inside the bubble the platforms never latch on.
                data.setToggle(slot, down && !s.bubble);
            }
        }
    }

    /* ---------------- Mr Fantastic ---------------- */

    /** A long-range punch: the creature in sight, or the block if there is none. */
    private static boolean strike(ServerPlayer player) {
        // Example: with attack 1 the hit deals 7. The effect is aimed at the target's centre, or
        // at the block hit, or at the ray's far end when nothing is in range.
        LivingEntity hit = target(player, 15);
        Vec3 at;
        if (hit != null) {
            at = hit.getBoundingBox().getCenter();
            hit.hurt(player.damageSources().playerAttack(player), attack(player) + 6.0F);
            shove(hit, player.position(), 1.2, 0.35);
            sound(player, SoundEvents.PLAYER_ATTACK_STRONG, 1.2F, 0.8F);
        } else {
            at = sight(player, 15).getLocation();
        }
        ActionFx.send(player, ActionFx.STRETCH, 10, at);
        sound(player, SoundEvents.SLIME_SQUISH, 0.8F, 1.4F);
        // Fires even when nothing was hit, so the default cooldown always starts.
        return true;
    }

    /** A broad arm swept across everyone in front. Always fires. */
    private static boolean sweep(ServerPlayer player) {
        // Tightness 0.0 covers the whole front half within 7 blocks, plus anyone closer than 1.5
        // behind. Each creature takes attack + 4 and is shoved 2.4 outward and 0.5 up.
        for (LivingEntity e : cone(player, 7, 0.0)) {
            e.hurt(player.damageSources().playerAttack(player), attack(player) + 4.0F);
            shove(e, player.position(), 2.4, 0.5);
        }
        ActionFx.send(player, ActionFx.SWEEP, 12);
        sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.6F);
        return true;
    }

    /** Anchor to the block in sight and launch toward it after a short wait. */
    private static boolean slingshot(ServerPlayer player, State s) {
        // Needs a block within 48 blocks; missing one shows a message and starts no cooldown.
        BlockHitResult hit = sight(player, 48);
        if (hit.getType() != HitResult.Type.BLOCK) {
            say(player, "power.galriria.fantastic.no_anchor");
            return false;
        }
        s.slingAt = hit.getLocation();
        // Five ticks pass before launch while the rope effect plays; tickSling counts them down.
        s.slingWait = 5;
        s.slingFly = 0;
        ActionFx.send(player, ActionFx.SLING, 12, s.slingAt);
        sound(player, SoundEvents.SLIME_SQUISH, 1.0F, 1.2F);
        return true;
    }

    /**
     * Example of launch speed: a 20-block anchor gives 0.9 + 2.2 = 3.1 blocks per tick, and 40
     * blocks would give 5.3, which is capped at 3.6. A fixed 0.3 upward is added to clear small
     * ledges.
     */
    private static void tickSling(ServerPlayer player, State s) {
        if (s.slingAt == null) {
            return;
        }
        if (s.slingWait > 0) {
            // The launch fires on the tick the wait hits zero, and the method returns so flight
            // handling starts on the next tick.
            if (--s.slingWait == 0) {
                // Launch toward the anchor; speed grows with distance, capped.
                Vec3 to = s.slingAt.subtract(player.position());
                double dist = to.length();
                Vec3 v = to.normalize().scale(Math.min(3.6, 0.9 + dist * 0.11)).add(0, 0.3, 0);
                fling(player, v);
                s.slingFly = 30;
                sound(player, SoundEvents.SLIME_JUMP, 1.2F, 0.7F);
            }
            return;
        }
        // fallDistance is cleared every flight tick, so landing from the arc does no fall damage.
        player.fallDistance = 0;
        s.slingFly--;
        // Flight ends after 30 ticks or once within 2.5 blocks of the anchor. Clearing slingAt
        // stops this method for good.
        if (s.slingFly <= 0 || player.position().distanceTo(s.slingAt) < 2.5) {
            s.slingAt = null;
            ActionFx.stop(player, ActionFx.SLING);
            return;
        }
        // re-send the rope while in flight
        if (s.slingFly % 4 == 0) {
            // Sent every fourth flight tick with an 8-tick life, so the rope never lapses
            // mid-flight.
            ActionFx.send(player, ActionFx.SLING, 8, s.slingAt);
        }
    }

    /** Grab the creature in sight and reel it in. */
    private static boolean getOverHere(ServerPlayer player, State s) {
        // Reaches 24 blocks. The 24 ticks cover a short grab and then the pull; see tickPull.
        LivingEntity hit = target(player, 24);
        if (hit == null) {
            return false;
        }
        s.pullId = hit.getId();
        s.pullTicks = 24;
        ActionFx.send(player, ActionFx.GRAB, 10, hit.getId());
        sound(player, SoundEvents.FISHING_BOBBER_RETRIEVE, 1.4F, 0.6F);
        return true;
    }

    private static void tickPull(ServerPlayer player, State s) {
        if (s.pullId == 0) {
            return;
        }
        Entity e = player.level().getEntity(s.pullId);
        // The countdown is decremented only when the target is still valid. The hold ends on
        // death, unload, timeout, or when the target comes within 1.8 blocks.
        if (e == null || !e.isAlive() || --s.pullTicks <= 0 || e.distanceTo(player) < 1.8) {
            s.pullId = 0;
            if (e != null) {
                // Zeroing the motion on release keeps a fast-pulled target from sailing past the
                // player.
                e.setDeltaMovement(Vec3.ZERO);
                e.hurtMarked = true;
            }
            ActionFx.stop(player, ActionFx.GRAB);
            return;
        }
        // the first few ticks are the grab; the pull starts after them
        if (s.pullTicks <= 20) {
            // Speed is 0.5 + 0.3 times the distance, capped at 2.6. Example: at 5 blocks it is
            // 2.0, and at 10 blocks it would be 3.5 and is capped. The slight upward 0.08 helps
            // the target lift over bumps.
            Vec3 to = player.position().subtract(e.position());
            fling(e, to.normalize().scale(Math.min(2.6, 0.5 + to.length() * 0.30)).add(0, 0.08, 0));
            e.fallDistance = 0;
            if (s.pullTicks % 4 == 0) {
                ActionFx.send(player, ActionFx.GRAB, 8, e.getId());
            }
        }
    }

    /** Glide while the form is held in the air; run the trampoline while it is set up. */
    private static void tickForm(ServerPlayer player, State s) {
        // Gliding only clears fallDistance while the form key is held in the air, so falls do not
        // hurt; the player's motion is not changed. Water excludes it.
        if (toggled(player, PowerAbility.REED_FORM) && !player.onGround() && !player.isInWater()) {
            player.fallDistance = 0;
            if (player.tickCount % 5 == 0) {
                ActionFx.send(player, ActionFx.GLIDE, 10);
            }
        }

        // Trampoline: anything falling into the space above bounces back up,
        // higher the faster it came down.
        if (!s.trampoline) {
            return;
        }
        if (!player.onGround() && !player.isInWater()) {
            // leaving the ground folds the trampoline up
            s.trampoline = false;
            ActionFx.stop(player, ActionFx.TRAMPOLINE);
            return;
        }
        // Sent every five ticks with a ten-tick life, so the effect stays up while set.
        if (player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.TRAMPOLINE, 10);
        }
        // The catch zone is 3.8 blocks square around the feet and 1.4 blocks tall. getEntities
        // with the player as the first argument leaves the player out.
        AABB above = new AABB(player.position(), player.position()).inflate(1.9, 0, 1.9).expandTowards(0, 1.4, 0);
        for (Entity e : player.level().getEntities(player, above,
                e -> e.isAlive() && !e.isSpectator() && e.getDeltaMovement().y < -0.08)) {
            // Bounce speed is 0.95 times the fall speed plus 0.55, clamped to [1.0, 2.4]. Example:
            // falling at 0.5 gives 1.025, at 0.1 it is raised to 1.0, and at 2.0 the result of
            // 2.45 is capped at 2.4. Only entities falling faster than 0.08 are caught.
            double up = Math.min(2.4, Math.max(1.0, -e.getDeltaMovement().y * 0.95 + 0.55));
            Vec3 v = e.getDeltaMovement();
            e.fallDistance = 0;
            fling(e, new Vec3(v.x, up, v.z));
            sound(player, SoundEvents.SLIME_BLOCK_FALL, 1.2F, 0.8F);
        }
    }

    /** Whether a faller is within three blocks of someone else's trampoline. */
    public static boolean cushioned(Entity faller) {
        // Scans every player's State, so its cost grows with the number of tracked players.
        for (Map.Entry<UUID, State> e : STATES.entrySet()) {
            if (!e.getValue().trampoline) {
                continue;
            }
            Player reed = faller.level().getPlayerByUUID(e.getKey());
            // The trampoline's owner must be in the faller's level and within 3 blocks (9
            // squared). The faller's own trampoline never counts.
            if (reed != null && reed != faller && reed.distanceToSqr(faller) < 9.0) {
                return true;
            }
        }
        return false;
    }

    private static boolean constrict(ServerPlayer player, State s) {
        // A press while holding lets go; release starts the CONSTRICT cooldown, and true is
        // returned.
        if (s.constrictId != 0) {
            release(player, s);
            return true;
        }
        // Reach is 8 blocks. The pin point is the target's position at the moment of grabbing.
        LivingEntity hit = target(player, 8);
        if (hit == null) {
            return false;
        }
        s.constrictId = hit.getId();
        s.constrictAt = hit.position();
        // The cooldown starts when you let go, not when you grab.
        sound(player, SoundEvents.SLIME_SQUISH, 1.2F, 0.6F);
        ActionFx.send(player, ActionFx.CONSTRICT, 10, hit.getId());
        // Returning false means grabbing starts no cooldown.
        return false;
    }

    private static void release(ServerPlayer player, State s) {
        if (s.constrictId == 0) {
            return;
        }
        // The id is cleared before the effect stops and the cooldown starts, so the method acts
        // once per hold.
        s.constrictId = 0;
        ActionFx.stop(player, ActionFx.CONSTRICT);
        PowerManager.startCooldown(player, PowerAbility.CONSTRICT);
    }

    private static void tickConstrict(ServerPlayer player, State s) {
        if (s.constrictId == 0) {
            return;
        }
        Entity e = player.level().getEntity(s.constrictId);
        // The hold breaks if the entity unloads, dies, stops being living, or gets more than 12
        // blocks from the player.
        if (!(e instanceof LivingEntity held) || !held.isAlive() || held.distanceTo(player) > 12) {
            release(player, s);
            return;
        }
        // Pinned where it was taken and squeezed every half second.
        pin(held, s.constrictAt);
        if (player.tickCount % 10 == 0) {
            // invulnerableTime is reset so each squeeze lands despite the short immunity after the
            // previous hit. The inWall damage carries no attacker, so setLastHurtByPlayer credits
            // the player.
            held.invulnerableTime = 0;
            held.hurt(player.damageSources().inWall(), 3.0F);
            held.setLastHurtByPlayer(player);
        }
        if (player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.CONSTRICT, 10, held.getId());
        }
    }

    /** Take the main-hand item of the creature in sight. */
    private static boolean disarm(ServerPlayer player) {
        // Reach is 15. The effect is sent even when the target holds nothing, and then false is
        // returned so no cooldown starts.
        LivingEntity hit = target(player, 15);
        if (hit == null) {
            return false;
        }
        ItemStack held = hit.getMainHandItem();
        ActionFx.send(player, ActionFx.STRETCH, 10, hit.getBoundingBox().getCenter());
        if (held.isEmpty()) {
            say(player, "power.galriria.fantastic.nothing_held");
            return false;
        }
        // A copy of the item goes to the player before the target's hand is emptied. If the
        // inventory has no room, it is dropped at the player instead.
        ItemStack taken = held.copy();
        hit.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (!player.getInventory().add(taken)) {
            player.drop(taken, false);
        }
        sound(player, SoundEvents.ITEM_PICKUP, 1.0F, 0.7F);
        return true;
    }

    /* ---------------- Invisible Woman ---------------- */

    private static final DustParticleOptions FORCE =
            new DustParticleOptions(
                    new Vector3f(0.62F, 0.80F, 1.0F), 0.8F);

    /**
     * Fire a force shot: a ball that stops at the first creature it hits, or a
     * wide disc that cuts through everything in its path.
     */
    private static boolean shoot(ServerPlayer player, State s, boolean disc) {
        // The shot starts 0.6 ahead of the eye. A ball moves 3.0 blocks per tick and a disc 1.6.
        Shot shot = new Shot();
        shot.pos = player.getEyePosition().add(player.getLookAngle().scale(0.6));
        shot.vel = player.getLookAngle().scale(disc ? 1.6 : 3.0);
        shot.disc = disc;
        // The flight lasts until the first block in the way.
        double reach = disc ? 40 : 60;
        // The clip result gives the block hit, or the ray end when nothing is in the way, so the
        // distance is at most the reach.
        HitResult wall = player.level().clip(new ClipContext(shot.pos, shot.pos.add(player.getLookAngle().scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Flight ticks are the distance divided by the speed, rounded up, with a minimum of 1.
        // Example: a ball with a wall 45 blocks away flies ceil(45 / 3.0) = 15 ticks; a disc with
        // a clear path flies ceil(40 / 1.6) = 25.
        shot.left = Math.max(1, (int) Math.ceil(wall.getLocation().distanceTo(shot.pos) / shot.vel.length()));
        // The shot is advanced by tickShots, which runs every tick whatever the current power, so
        // a shot in flight still finishes after a power change.
        s.shots.add(shot);
        // One effect order sized to the whole flight.
        ActionFx.send(player, disc ? ActionFx.DISC : ActionFx.BOLT, shot.left, shot.pos, shot.vel, 0);
        sound(player, SoundEvents.BREEZE_SHOOT, 0.7F, disc ? 0.6F : 1.5F);
        player.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /**
     * Each tick tests the segment from pos to pos + vel against creatures whose hitbox, grown by
     * wide (1.5 for a disc, 0.45 for a ball), is crossed by that segment or contains its start.
     */
    private static void tickShots(ServerPlayer player, State s) {
        if (s.shots.isEmpty()) {
            return;
        }
        ServerLevel level = (ServerLevel) player.level();
        var it = s.shots.iterator();
        while (it.hasNext()) {
            Shot shot = it.next();
            Vec3 next = shot.pos.add(shot.vel);
            double wide = shot.disc ? 1.5 : 0.45;
            boolean spent = false;
            // The candidate box pads the segment by wide + 0.5, so any entity whose grown hitbox
            // can touch the segment is fetched. Ids already in shot.hit are skipped.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(shot.pos, next).inflate(wide + 0.5),
                    e -> e != player && e.isAlive() && !shot.hit.contains(e.getId()))) {
                if (e.getBoundingBox().inflate(wide).clip(shot.pos, next).isEmpty()
                        && !e.getBoundingBox().inflate(wide).contains(shot.pos)) {
                    continue;
                }
                shot.hit.add(e.getId());
                if (shot.disc) {
                    // A disc breaks guard, deals 10, and shoves sideways away from the point one
                    // step behind the shot. It is not spent, so it keeps cutting.
                    throughGuard(e);
                    e.hurt(player.damageSources().playerAttack(player), 10.0F);
                    shove(e, shot.pos.subtract(shot.vel), 0.8, 0.25);
                } else {
                    // A ball deals 7, throws the target 2.6 along the flight horizontally and 0.45
                    // up, then is spent, so the loop breaks after the first creature.
                    e.hurt(player.damageSources().playerAttack(player), 7.0F);
                    Vec3 push = shot.vel.normalize().scale(2.6);
                    fling(e, new Vec3(push.x, 0.45, push.z));
                    spent = true;
                }
                level.sendParticles(FORCE, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                        14, 0.3, 0.4, 0.3, 0.0);
                if (spent) {
                    break;
                }
            }
            shot.pos = next;
            // A shot is removed once spent or once its tick budget from shoot is used up. Only a
            // spent ball stops its effect early; otherwise the effect ends with the duration it
            // was sent with.
            if (spent || --shot.left <= 0) {
                if (spent) {
                    ActionFx.stop(player, ActionFx.BOLT);
                }
                it.remove();
            }
        }
    }

    /**
     * Flips the flag that tickCloak reads, and confirms the new state with a message and a sound
     * pitch.
     */
    public static void groupCloak(ServerPlayer player) {
        State s = of(player);
        s.groupCloak = !s.groupCloak;
        say(player, s.groupCloak ? "power.galriria.fantastic.group_cloak_on"
                : "power.galriria.fantastic.group_cloak_off");
        sound(player, SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.8F, s.groupCloak ? 1.3F : 0.8F);
    }

    /** Allied players (or anyone when teams are not in use), and pets owned by them or by Sue. */
    static boolean friend(ServerPlayer sue, Entity e) {
        if (e instanceof Player other) {
            // With teams, only players allied to her count. If either side has no team, every
            // other player counts. She herself never does.
            return other != sue && (other.getTeam() == null || sue.getTeam() == null
                    || other.isAlliedTo(sue));
        }
        // A pet counts when its owner is her, or is an online player in her level who passes the
        // player rule above. The recursive call always lands in the Player branch.
        if (e instanceof TamableAnimal pet && pet.getOwnerUUID() != null) {
            Player owner = sue.level().getPlayerByUUID(pet.getOwnerUUID());
            return owner == sue || (owner != null && friend(sue, owner));
        }
        return false;
    }

    /** Players hidden by a group cloak, with the game time the cloak lapses. */
    private static final Map<UUID, Long> CLOAKED = new ConcurrentHashMap<>();

    public static boolean cloaked(Player player) {
        // Entries expire lazily: the first check after the deadline removes the entry and reports
        // false.
        Long until = CLOAKED.get(player.getUUID());
        if (until == null) return false;
        if (player.level().getGameTime() > until) {
            CLOAKED.remove(player.getUUID());
            return false;
        }
        return true;
    }

    private static void tickCloak(ServerPlayer player, State s) {
        // Runs every 10 ticks, while each cloak it grants lasts 30, so refreshes arrive well
        // before a lapse.
        if (player.tickCount % 10 != 0) {
            return;
        }
        boolean unseen = toggled(player, PowerAbility.INVISIBILITY);
        if (unseen) {
            ActionFx.send(player, ActionFx.CLOAK, 20);
            // Mobs hunting an invisible player lose their target.
            for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(32), m -> m.getTarget() == player)) {
                mob.setTarget(null);
            }
        }
        if (!s.groupCloak) {
            return;
        }
        // Friends nearby are hidden too: players through CLOAKED, others by the effect.
        for (LivingEntity e : around(player, player.position(), 10.0)) {
            // Only creatures that around returns, which excludes Legion-friendly ones, and that
            // friend also accepts are hidden.
            if (friend(player, e)) {
                if (e instanceof ServerPlayer ally) {
                    // Players are hidden through the CLOAKED deadline, 30 ticks past now, which
                    // cloaked() checks.
                    CLOAKED.put(ally.getUUID(), player.level().getGameTime() + 30);
                    ActionFx.send(ally, ActionFx.CLOAK, 20);
                } else {
                    // Other friends get a 30-tick invisibility effect with its particles and icon
                    // hidden.
                    e.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, false, false, false));
                    ActionFx.sendFor(e, ActionFx.CLOAK, 20);
                }
            }
        }
    }

    /**
     * While the shield key is held, keep a 3×3 wall of forcefield blocks two
     * blocks in front of the player, moving it as the player turns and walks.
     */
    private static void tickWall(ServerPlayer player, PowerData data) {
        // The wall's positions live in PowerData rather than State, so dropWall can still find
        // them after the State is gone.
        Set<BlockPos> placed = data.getForcefieldBlocks();
        if (!toggled(player, PowerAbility.FORCE_SHIELD)) {
            if (!placed.isEmpty()) {
                dropWall(player, data);
            }
            return;
        }
        ServerLevel level = (ServerLevel) player.level();
        Direction facing = player.getDirection();
        Direction side = facing.getClockWise();
        // The wall stands two blocks ahead along the cardinal facing. It is three wide on the
        // clockwise axis and three tall starting at foot level.
        BlockPos base = player.blockPosition().relative(facing, 2);
        Set<BlockPos> want = new HashSet<>();
        for (int across = -1; across <= 1; across++) {
            for (int up = 0; up < 3; up++) {
                want.add(base.relative(side, across).above(up));
            }
        }
        // A copy is iterated because positions are removed from placed inside the loop. A position
        // is emptied only if it still holds forcefield.
        for (BlockPos pos : new HashSet<>(placed)) {
            if (!want.contains(pos)) {
                if (level.getBlockState(pos).is(GalririaBlocks.FORCEFIELD.get())) {
                    level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                }
                placed.remove(pos);
            }
        }
        BlockState made = GalririaBlocks.FORCEFIELD.get().defaultBlockState();
        for (BlockPos pos : want) {
            // New wall blocks go only into air and only those are tracked, so existing blocks are
            // never overwritten or later removed.
            if (!placed.contains(pos) && level.getBlockState(pos).isAir()) {
                level.setBlockAndUpdate(pos, made);
                placed.add(pos);
            }
        }
    }

    private static void dropWall(ServerPlayer player, PowerData data) {
        ServerLevel level = (ServerLevel) player.level();
        // Blocks that are no longer forcefield are left alone, but every position is forgotten.
        for (BlockPos pos : data.getForcefieldBlocks()) {
            if (level.getBlockState(pos).is(GalririaBlocks.FORCEFIELD.get())) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
        data.getForcefieldBlocks().clear();
    }

    /**
     * Flips the bubble. Entering starts no cooldown; leaving starts the FORCE_SHIELD cooldown of
     * 100 ticks. Both paths return false.
     */
    private static boolean bubble(ServerPlayer player, State s) {
        s.bubble = !s.bubble;
        if (s.bubble) {
            sound(player, SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.5F);
            ActionFx.send(player, ActionFx.BUBBLE, 10);
            return false;     // the cooldown starts when the bubble comes down
        }
        ActionFx.stop(player, ActionFx.BUBBLE);
        sound(player, SoundEvents.BEACON_DEACTIVATE, 0.8F, 1.5F);
        PowerManager.startCooldown(player, PowerAbility.FORCE_SHIELD, 100);
        return false;
    }

    /**
     * Runs every tick while the platforms key is latched, so the strip moves with the player.
     */
    private static void tickPlatforms(ServerPlayer player, State s) {
        if (!toggled(player, PowerAbility.FORCE_PLATFORMS)) {
            return;
        }
        ServerLevel level = (ServerLevel) player.level();
        BlockState made = GalririaBlocks.FORCEFIELD.get().defaultBlockState();

        // A 3-wide, 3-long strip of forcefield under the feet, running forward.
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When looking straight up or down, the horizontal look is too short to normalise, so the
        // strip runs toward +Z instead.
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // side is the flat look turned 90 degrees. With ahead 0 to 2 and across -1 to 1 it spans a
        // 3 by 3 grid.
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        Vec3 foot = player.position().add(0, -0.10, 0);
        for (int ahead = 0; ahead <= 2; ahead++) {
            Vec3 centre = foot.add(flat.scale(ahead));
            for (int across = -1; across <= 1; across++) {
                BlockPos at = BlockPos.containing(centre.add(side.scale(across))).below();
                // existing platform blocks are kept alive, new ones are tracked
                if (level.getBlockState(at).is(made.getBlock())) {
                    // An existing platform block is renewed through IceMelt.keepForce instead of
                    // being placed again.
                    IceMelt.keepForce(level, at);
                } else if (Ice.placeable(level, at)) {
                    BlockState was = level.getBlockState(at);
                    // A new block is placed only where Ice.placeable allows. The replaced state
                    // goes to IceMelt.trackForce, which takes over the block from here.
                    level.setBlock(at, made, 3);
                    IceMelt.trackForce(level, at, was);
                }
            }
        }
    }

    private static boolean levitate(ServerPlayer player, State s) {
        // Reach is 30. Any earlier lift is released first, so at most one creature is lifted at a
        // time.
        LivingEntity hit = target(player, 30);
        if (hit == null) {
            return false;
        }
        dropLift(player, s);
        s.liftId = hit.getId();
        s.liftTicks = 160;
        s.liftTop = hit.getY() + 15;
        // Gravity is turned off, and a mob also loses its AI, until dropLift restores both.
        hit.setNoGravity(true);
        if (hit instanceof Mob mob) {
            mob.setNoAi(true);
        }
        ActionFx.send(player, ActionFx.LIFT, 10, hit.getId());
        sound(player, SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.2F);
        return true;
    }

    private static void dropLift(ServerPlayer player, State s) {
        if (s.liftId == 0) {
            return;
        }
        // If the entity has unloaded there is nothing to restore, but the lift is still cleared.
        Entity e = player.level().getEntity(s.liftId);
        if (e != null) {
            e.setNoGravity(false);
            if (e instanceof Mob mob) {
                mob.setNoAi(false);
            }
        }
        s.liftId = 0;
        ActionFx.stop(player, ActionFx.LIFT);
    }

    private static void tickLift(ServerPlayer player, State s) {
        if (s.liftId == 0) {
            return;
        }
        Entity e = player.level().getEntity(s.liftId);
        // The lift ends on death, unload, or after 160 ticks.
        if (e == null || !e.isAlive() || --s.liftTicks <= 0) {
            dropLift(player, s);
            return;
        }
        // Rise until the target height or a ceiling, then hover there.
        double rise = (e.getY() < s.liftTop && !e.verticalCollision) ? 0.45 : 0.0;
        // Rising 0.45 per tick, a 15-block lift takes about 34 ticks. Mobs are moved by teleport,
        // only when the space above is free, and their motion is zeroed so they hover.
        if (e instanceof Mob) {
            if (rise > 0 && e.level().noCollision(e, e.getBoundingBox().move(0, rise, 0))) {
                e.teleportTo(e.getX(), e.getY() + rise, e.getZ());
            }
            e.setDeltaMovement(Vec3.ZERO);
        } else {
            // Other entities are flung upward (zero once at the top), and living ones get slowness
            // VII and weakness V for 10 ticks, renewed every tick of the lift.
            fling(e, new Vec3(0, rise, 0));
            if (e instanceof LivingEntity living) {
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, false));
                living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 10, 4, false, false, false));
            }
        }
        e.fallDistance = 0;
        if (player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.LIFT, 10, e.getId());
        }
    }

    private static boolean crush(ServerPlayer player, State s) {
        // Reach is 25. The effect is sent for 32 ticks, covering the 30-tick crush.
        LivingEntity hit = target(player, 25);
        if (hit == null) {
            return false;
        }
        s.crushId = hit.getId();
        s.crushTicks = 30;
        s.crushAt = hit.position();
        ActionFx.send(player, ActionFx.CRUSH, 32, hit.getId());
        sound(player, SoundEvents.BEACON_POWER_SELECT, 0.9F, 0.6F);
        return true;
    }

    private static void tickCrush(ServerPlayer player, State s) {
        if (s.crushId == 0) {
            return;
        }
        Entity e = player.level().getEntity(s.crushId);
        // The counter is decremented before the test, so the crush runs 30 more ticks and ends
        // when it goes below zero.
        if (!(e instanceof LivingEntity held) || !held.isAlive() || --s.crushTicks < 0) {
            s.crushId = 0;
            ActionFx.stop(player, ActionFx.CRUSH);
            return;
        }
        pin(held, s.crushAt);
        // Damage lands when the counter reads 20, 10 and 0: 8, 8, then 16, which is 32 in total.
        // The sound pitch falls from 0.9 to 0.7 to 0.5.
        if (s.crushTicks % 10 == 0) {
            held.invulnerableTime = 0;
            // Magic damage with the player as both the direct and the causing entity.
            // invulnerableTime is reset first so each blow lands.
            held.hurt(player.damageSources().indirectMagic(player, player), s.crushTicks == 0 ? 16.0F : 8.0F);
            ((ServerLevel) player.level()).sendParticles(ParticleTypes.CRIT, held.getX(), held.getY() + held.getBbHeight() * 0.5,
                    held.getZ(), 12, 0.3, 0.4, 0.3, 0.1);
            sound(player, SoundEvents.GLASS_BREAK, 0.6F, 0.5F + s.crushTicks * 0.02F);
        }
    }

    private static boolean repulse(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 from = player.position();
        // The cube reaches 9 blocks and catches living creatures and dropped items, friendly or
        // not.
        for (Entity e : level.getEntities(player, player.getBoundingBox().inflate(9),
                e -> e.isAlive() && !e.isSpectator() && (e instanceof LivingEntity || e instanceof ItemEntity))) {
            Vec3 away = e.position().subtract(from);
            away = new Vec3(away.x, 0, away.z);
            // An entity directly above the player has no horizontal direction, so it is thrown
            // toward +X.
            away = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
            // Every caught entity gets the same 2.6 horizontal and 0.75 upward speed.
            fling(e, new Vec3(away.x * 2.6, 0.75, away.z * 2.6));
        }
        ActionFx.send(player, ActionFx.REPULSE, 12);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                from.x, from.y + 1.0, from.z, 1, 0, 0, 0, 0);
        sound(player, SoundEvents.WIND_CHARGE_BURST.value(), 1.6F, 0.6F);
        return true;
    }

    /* ---------------- Human Torch ---------------- */

    private static float heat(ServerPlayer player) {
        // Heat is stored in PowerData's rage value. The supernova check treats 0.999 or more as
        // full.
        return data(player).getRage();
    }

    private static void addHeat(ServerPlayer player, float by) {
        PowerData data = data(player);
        data.setRage(data.getRage() + by);
    }

    private static boolean spend(ServerPlayer player, float cost) {
        // Paying is all or nothing: a short player gets a message, loses nothing, and the action
        // reports false, so no cooldown starts.
        if (heat(player) < cost) {
            say(player, "power.galriria.torch.no_heat");
            return false;
        }
        addHeat(player, -cost);
        return true;
    }

    /** A fireball, paid for with heat. */
    private static boolean fireball(ServerPlayer player) {
        // Each fireball costs 0.012 heat.
        if (!spend(player, 0.012F)) {
            return false;
        }
        ServerLevel level = (ServerLevel) player.level();
        Vec3 look = player.getLookAngle();
        // The last constructor argument is the explosion power. The ball starts 1.2 blocks along
        // the look from just below eye level, so it clears the player's own box.
        LargeFireball ball =
                new LargeFireball(level, player, look, 1);
        ball.setPos(player.getX() + look.x * 1.2, player.getEyeY() - 0.2 + look.y * 1.2,
                player.getZ() + look.z * 1.2);
        // It leaves at 1.4 blocks per tick and keeps speeding up by accelerationPower along its
        // direction.
        ball.accelerationPower = 0.25;
        ball.setDeltaMovement(look.scale(1.4));
        level.addFreshEntity(ball);
        sound(player, SoundEvents.GHAST_SHOOT, 1.0F, 1.2F);
        player.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /** Toggle the flame stream; it only starts with some heat left and drains it while running. */
    private static boolean stream(ServerPlayer player, State s) {
        // A press while running turns the stream off; a press while off turns it on only if heat
        // is above 0.02.
        s.stream = !s.stream && heat(player) > 0.02F;
        if (s.stream) {
            sound(player, SoundEvents.FIRECHARGE_USE, 1.0F, 0.7F);
        }
        return false;
    }

    /** Whether the player's flame stream is running. */
    public static boolean streaming(ServerPlayer player) {
        // Uses peek so that asking never creates state.
        State s = peek(player);
        return s != null && s.stream;
    }

    /** What the flame stream turns a block into, or null if it leaves it alone. */
    private static BlockState melted(BlockState state) {
        // Returns the replacement state: cobblestone to stone, sand to glass, ice and snow blocks
        // to water, snow layers and powder snow to air. Anything else gives null and stays.
        if (state.is(Blocks.COBBLESTONE)) return Blocks.STONE.defaultBlockState();
        if (state.is(BlockTags.SAND)) return Blocks.GLASS.defaultBlockState();
        if (state.is(BlockTags.ICE) || state.is(Blocks.SNOW_BLOCK)) return Blocks.WATER.defaultBlockState();
        if (state.is(Blocks.SNOW) || state.is(Blocks.POWDER_SNOW)) return Blocks.AIR.defaultBlockState();
        return null;
    }

    private static void tickStream(ServerPlayer player, State s) {
        if (!s.stream) {
            return;
        }
        // The stream stops when heat runs out or slot 0's toggle, which tickTorch treats as the
        // lit flame form, is off.
        if (heat(player) <= 0 || !data(player).getToggle(0)) {
            s.stream = false;
            return;
        }
        // Drain is 0.002 heat per tick, so a full bar lasts about 500 ticks.
        addHeat(player, -0.002F);
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition().add(0, -0.25, 0);
        Vec3 look = player.getLookAngle();
        // The beam is traced from the true eye for 20 blocks. A miss still gives the ray's far
        // end, so reach is at most 20.
        BlockHitResult wall = sight(player, 20);
        // The particle origin sits 0.25 below the eye, but reach comes from the true eye, so the
        // flame lands just under the aimed point.
        double reach = wall.getLocation().distanceTo(player.getEyePosition());
        Vec3 lands = eye.add(look.scale(reach));
        level.sendParticles(ParticleTypes.FLAME, lands.x, lands.y, lands.z, 3, 0.15, 0.15, 0.15, 0.03);

        // The burn: creatures along the stream take damage and catch fire.
        if (player.tickCount % 4 == 0) {
            // Every fourth tick, each creature whose hitbox grown by 0.7 crosses the beam takes 3
            // damage and burns for 5 seconds. invulnerableTime is reset so repeated burns land.
            Vec3 end = eye.add(look.scale(reach));
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(eye, end).inflate(1.2), e -> e != player && e.isAlive())) {
                if (e.getBoundingBox().inflate(0.7).clip(eye, end).isPresent()) {
                    e.invulnerableTime = 0;
                    e.hurt(player.damageSources().playerAttack(player), 3.0F);
                    e.igniteForSeconds(5);
                }
            }
            sound(player, SoundEvents.BLAZE_BURN, 0.7F, 1.0F);
        }

        // Materials melt where it lands, one block every few ticks.
        if (player.tickCount % 6 == 0 && wall.getType() == HitResult.Type.BLOCK) {
            // Every sixth tick, and only when the beam hits a block, that block is turned into its
            // melted state if melted returns one.
            BlockPos pos = wall.getBlockPos();
            BlockState becomes = melted(level.getBlockState(pos));
            if (becomes != null) {
                level.setBlockAndUpdate(pos, becomes);
                level.sendParticles(ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.0);
            }
        }
    }

    private static boolean dash(ServerPlayer player, State s) {
        // Each dash costs 0.035 heat and throws the player 2.6 blocks per tick along the look,
        // vertical part included.
        if (!spend(player, 0.035F)) {
            return false;
        }
        fling(player, player.getLookAngle().scale(2.6));
        s.dash = 10;
        sound(player, SoundEvents.FIRECHARGE_USE, 1.4F, 1.4F);
        return true;
    }

    private static void tickDash(ServerPlayer player, State s) {
        if (s.dash <= 0) {
            return;
        }
        // Each of the 10 trail ticks lights the player's current block and burns those around.
        s.dash--;
        ServerLevel level = (ServerLevel) player.level();
        // fallDistance is cleared while dashing, so landing from the dash does no fall damage.
        player.fallDistance = 0;
        // The fire goes only into air and is tracked in State.timed. It is taken down 80 ticks
        // later by tick, or by forget.
        placeTimed(s, level, player.blockPosition(), Blocks.FIRE.defaultBlockState(), 80);
        level.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY() + 0.8, player.getZ(),
                18, 0.3, 0.5, 0.3, 0.03);
        // Creatures within 2 blocks, except Legion-friendly ones, burn for 6 seconds and take 5
        // damage each trail tick.
        for (LivingEntity e : around(player, player.position(), 2.0)) {
            e.igniteForSeconds(6);
            e.hurt(player.damageSources().playerAttack(player), 5.0F);
        }
    }

    private static boolean tornado(ServerPlayer player, State s) {
        // The vortex costs 0.12 heat.
        if (!spend(player, 0.12F)) {
            return false;
        }
        BlockHitResult hit = sight(player, 10);
        Vec3 at = hit.getLocation();
        // clip needs a segment: probe from the aimed point straight down.
        BlockHitResult ground = player.level().clip(new ClipContext(at, at.add(0, -12, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // If the downward probe hits nothing within 12 blocks, the vortex is set at the probe's
        // end, 12 below the aimed point.
        s.vortex = ground.getLocation();
        s.vortexTicks = 100;
        // The player's motion is stopped when the vortex is cast.
        fling(player, Vec3.ZERO);
        sound(player, SoundEvents.FIRECHARGE_USE, 1.6F, 0.5F);
        return true;
    }

    private static void tickVortex(ServerPlayer player, State s) {
        if (s.vortexTicks <= 0) {
            return;
        }
        s.vortexTicks--;
        ServerLevel level = (ServerLevel) player.level();
        Vec3 c = s.vortex;
        // A widening spiral of flame; the phase term keeps it turning.
        for (int i = 0; i < 26; i++) {
            // Particle i sits at height h from 0 up to about 6.7 blocks. Its radius grows from 0.5
            // to about 3.5 with height, so the spiral widens toward the top.
            double h = i / 26.0 * 7.0;
            double r = 0.5 + h * 0.45;
            // The angle shifts by 0.55 radians each tick through vortexTicks, which makes the
            // spiral turn. Every fifth particle is lava instead of flame.
            double a = s.vortexTicks * 0.55 + i * 0.9;
            level.sendParticles(i % 5 == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME,
                    c.x + Math.cos(a) * r, c.y + h, c.z + Math.sin(a) * r, 1, 0.05, 0.05, 0.05, 0);
        }
        if (s.vortexTicks % 10 == 0) {
            level.playSound(null, BlockPos.containing(c), SoundEvents.BLAZE_BURN, SoundSource.PLAYERS, 1.4F, 0.6F);
        }
        // Pull creatures inward and around, lifting them up to a few blocks.
        for (LivingEntity e : around(player, c.add(0, 2, 0), 8.0)) {
            // Creatures are caught in a sphere of radius 8 centred two blocks above the base. Here
            // in is the unit direction toward the axis, ignoring height.
            Vec3 in = new Vec3(c.x - e.getX(), 0, c.z - e.getZ());
            double d = in.length();
            in = d < 0.2 ? Vec3.ZERO : in.scale(1.0 / d);
            // round is in turned 90 degrees, giving the 0.45 swirl around the axis.
            Vec3 round = new Vec3(-in.z, 0, in.x);
            // Creatures rise at 0.22 per tick until three blocks above the base, then sink slowly
            // at 0.05, so they hover near that height.
            double lift = e.getY() < c.y + 3 ? 0.22 : -0.05;
            // Inward speed is 0.18 times the distance, capped at 0.5. Example: 2 blocks away gives
            // 0.36, and 5 blocks gives 0.9, which is capped.
            fling(e, in.scale(Math.min(0.5, d * 0.18)).add(round.scale(0.45)).add(0, lift, 0));
            e.fallDistance = 0;
            e.igniteForSeconds(4);
            if (s.vortexTicks % 10 == 0) {
                e.hurt(player.damageSources().playerAttack(player), 3.0F);
            }
        }
    }

    /** Draw in nearby fire, lava and burning creatures' flames as heat. */
    private static boolean absorb(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        BlockPos centre = player.blockPosition();
        float gained = 0;
        int r = 15;
        // Walks a 31 by 31 by 31 cube, which is 29,791 positions, around the player's block.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
            // Positions more than 15 blocks from the centre (squared distance over 225) are
            // skipped, keeping a sphere.
            if (pos.distSqr(centre) > r * r) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Fire blocks are removed, giving 0.02 heat each, with a flame trail drawn to the
            // player.
            if (state.is(BlockTags.FIRE)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                gained += 0.02F;
                trail(level, pos, player);
            } else if (state.getFluidState().is(FluidTags.LAVA) && state.is(Blocks.LAVA)) {
                // A lava source gives more than flowing lava.
                boolean source = state.getFluidState().isSource();
                // Lava is removed: a source gives 0.05 and a flowing block 0.01, and only sources
                // draw a trail. Example: ten fires and two sources give 0.2 + 0.1 = 0.3 heat.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                gained += source ? 0.05F : 0.01F;
                if (source) {
                    trail(level, pos, player);
                }
            }
        }
        // Creatures within 15 blocks that are on fire are put out for 0.05 each; Legion-friendly
        // ones are left burning.
        for (LivingEntity e : around(player, player.position(), r)) {
            if (e.isOnFire()) {
                e.clearFire();
                gained += 0.05F;
            }
        }
        // Heat is added in one step after the scan. The method reports true even when nothing was
        // gained, so the default cooldown always starts.
        addHeat(player, gained);
        sound(player, SoundEvents.FIRE_EXTINGUISH, 1.2F, 0.6F);
        sound(player, SoundEvents.BLAZE_SHOOT, 0.8F, 0.5F);
        return true;
    }

    /** A thin line of flame from a block to the player. */
    private static void trail(ServerLevel level, BlockPos from, ServerPlayer to) {
        Vec3 a = Vec3.atCenterOf(from);
        Vec3 b = to.position().add(0, 1, 0);
        // Particles are spaced every fifth of the way from the block centre, stopping short of the
        // player.
        for (double f = 0; f < 1.0; f += 0.2) {
            Vec3 at = a.lerp(b, f);
            level.sendParticles(ParticleTypes.SMALL_FLAME, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    /** Smelt the ore block in sight in place. */
    private static boolean weld(ServerPlayer player) {
        // Reach is 5. A miss or a non-ore block leaves heat untouched and starts no cooldown.
        BlockHitResult hit = sight(player, 5);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        ServerLevel level = (ServerLevel) player.level();
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!state.is(Tags.Blocks.ORES)) {
            say(player, "power.galriria.torch.not_ore");
            return false;
        }
        // The ore block's item form is run through the smelting recipes as if put in a furnace.
        ItemStack ore = new ItemStack(state.getBlock());
        Optional<RecipeHolder<SmeltingRecipe>> recipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(ore), level);
        // The recipe is checked before paying, so heat is only spent when the ore can actually be
        // smelted.
        if (recipe.isEmpty() || !spend(player, 0.015F)) {
            return false;
        }
        ItemStack smelted = recipe.get().value().getResultItem(level.registryAccess()).copy();
        // The ore is set to air directly, so its normal drops never appear; popResource drops the
        // smelted output in their place.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // Drops the smelted result's storage block when one exists, else the result itself.
        Block.popResource(level, pos, storageBlock(smelted));
        Vec3 eye = player.getEyePosition();
        Vec3 to = Vec3.atCenterOf(pos);
        // The beam runs from 15 percent of the way from the eye to the block centre, in steps of a
        // tenth.
        for (double f = 0.15; f < 1.0; f += 0.1) {
            Vec3 at = eye.lerp(to, f);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y - 0.15, at.z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.LAVA, to.x, to.y, to.z, 10, 0.3, 0.3, 0.3, 0);
        sound(player, SoundEvents.LAVA_EXTINGUISH, 0.8F, 1.4F);
        return true;
    }

    /** The storage block of a smelted item, if the registry has one, else the item itself. */
    private static ItemStack storageBlock(ItemStack smelted) {
        ResourceLocation id =
                BuiltInRegistries.ITEM.getKey(smelted.getItem());
        // Example: iron_ingot becomes iron and then iron_block, and lapis_lazuli becomes
        // lapis_block. Each suffix is stripped at most once.
        String path = id.getPath();
        // strip the item suffix: copper_ingot -> copper, lapis_lazuli -> lapis
        for (String suffix : new String[] {"_ingot", "_lazuli", "_gem"}) {
            if (path.endsWith(suffix)) {
                path = path.substring(0, path.length() - suffix.length());
            }
        }
        var block = BuiltInRegistries.ITEM.getOptional(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path + "_block"));
        // When the registry has a matching block, one storage block is returned in place of the
        // smelted stack; otherwise the smelted stack itself.
        return block.map(ItemStack::new).orElse(smelted);
    }

    private static boolean supernova(ServerPlayer player, State s) {
        // Requires a full heat bar.
        if (heat(player) < 0.999F) {
            say(player, "power.galriria.torch.not_full");
            return false;
        }
        // Sixty ticks of wind-up. The stream is stopped so its heat drain does not run during the
        // charge.
        s.nova = 60;
        s.stream = false;
        sound(player, SoundEvents.BEACON_ACTIVATE, 2.0F, 0.5F);
        // Corona held through the wind-up.
        ActionFx.send(player, ActionFx.NOVA_CHARGE, 62);
        return true;
    }

    private static void tickNova(ServerPlayer player, State s) {
        if (s.nova <= 0) {
            return;
        }
        ServerLevel level = (ServerLevel) player.level();
        s.nova--;
        // During the wind-up the player floats up at 0.09 per tick with no fall damage. Meanwhile
        // tick applies the rooted modifier, execute refuses all abilities, and incoming cancels
        // all damage.
        if (s.nova > 0) {
            // Wind-up: float and visibly charge.
            fling(player, new Vec3(0, 0.09, 0));
            player.fallDistance = 0;
            // The particle count grows from 6 when the counter is 59 to 20 when it is 1. The sound
            // pitch every ten ticks rises from 0.8 at 50 to 1.6 at 10.
            level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1, player.getZ(),
                    6 + (60 - s.nova) / 4, 0.5, 0.8, 0.5, 0.08);
            if (s.nova % 10 == 0) {
                sound(player, SoundEvents.BEACON_AMBIENT, 2.0F, 0.6F + (60 - s.nova) * 0.02F);
            }
            return;
        }
        // The blast: damage falls off with distance; blocks break only if configured.
        Vec3 at = player.position().add(0, 1, 0);
        // The radius comes from TorchConfig and sets both the damage reach and the size of the
        // block breaking.
        int radius = TorchConfig.novaRadius();
        // Example: radius 4 gives a reach of 12, the floor, and radius 10 gives 20.
        double reach = Math.max(12.0, radius * 2.0);
        for (LivingEntity e : around(player, at, reach)) {
            // fall is 1 at the centre and 0 at the edge of reach. Damage is 20 + 60 * fall, so 80
            // at the centre, 50 at half reach and 20 at the edge.
            float fall = (float) (1.0 - e.position().distanceTo(at) / reach);
            e.invulnerableTime = 0;
            // invulnerableTime is reset so the blast always lands. The shove grows the same way,
            // from 1 to 3.
            e.hurt(player.damageSources().explosion(player, player), 20.0F + 60.0F * fall);
            e.igniteForSeconds(10);
            shove(e, at, 1.0 + 2.0 * fall, 0.6);
        }
        // Breaking only happens when enabled in config and the radius is positive. It walks the
        // cube of the radius and keeps the sphere, removing only what breakable allows, with no
        // drops.
        if (TorchConfig.novaBreaksBlocks() && radius > 0) {
            BlockPos centre = BlockPos.containing(at);
            for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-radius, -radius, -radius),
                    centre.offset(radius, radius, radius))) {
                if (pos.distSqr(centre) <= radius * radius
                        && breakable(level, pos, level.getBlockState(pos))) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        ActionFx.stop(player, ActionFx.NOVA_CHARGE);
        // The blast effect's size travels in the x of the vector; the other two parts are unused.
        ActionFx.send(player, ActionFx.NOVA_BLAST, 16, new Vec3(reach, 0, 0));
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 8, radius * 0.4, radius * 0.4, radius * 0.4, 0);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 3, 0.5, 0.5, 0.5, 0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 400, 1.0, 1.0, 1.0, 0.60);
        sound(player, SoundEvents.GENERIC_EXPLODE.value(), 4.0F, 0.5F);
        sound(player, SoundEvents.DRAGON_FIREBALL_EXPLODE, 3.0F, 0.6F);

        // Afterwards the heat is gone, the flame goes out and the player is weakened.
        data(player).setRage(0.0F);
        // After the blast, heat is set to zero, the flame form is turned off, and the player gets
        // slowness II and weakness II for 200 ticks.
        PowerManager.setForm(player, false);
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 1));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1));
        // graceFall protects the player for 200 ticks, covering the fall from the float height.
        PowerManager.graceFall(player, 200);
    }

    /** The flame-on state: flying speed, head light, heat gain, water and the heat sync. */
    private static void tickTorch(ServerPlayer player, State s, PowerData data) {
        // tick calls this for every tracked player, so flying speed and the head light are
        // restored even after the power changes.
        boolean torch = data.getPower().orElse(null) == Power.HUMAN_TORCH;
        // Slot 0's toggle is the flame form; the stream and incoming read the same slot.
        boolean lit = torch && data.getToggle(0);
        ServerLevel level = (ServerLevel) player.level();

        // fast records what was last set, so the speed is written only on change. Creative and
        // spectator players are left alone, and their change waits until they leave that mode.
        if (lit != s.fast && !player.isCreative() && !player.isSpectator()) {
            s.fast = lit;
            // 0.05 is the normal flying speed, and lit raises it to 0.11. onUpdateAbilities sends
            // the change to the client.
            player.getAbilities().setFlyingSpeed(lit ? 0.11F : 0.05F);
            player.onUpdateAbilities();
        }

        // A light block follows the head while lit.
        BlockPos head = BlockPos.containing(player.getEyePosition());
        // The old light is removed when the flame goes out, the level changes, or the head moves
        // to another block. takeDown only clears it if it is still a light block.
        if (s.light != null && (!lit || s.light.level != level || !s.light.pos.equals(head))) {
            takeDown(s.light);
            s.light = null;
        }
        // A new light is placed only into air, so at a solid or watery head block no light is kept
        // until the head moves.
        if (lit && s.light == null && level.getBlockState(head).isAir()) {
            level.setBlock(head, Blocks.LIGHT.defaultBlockState(), 3);
            s.light = new Timed(level, head, Long.MAX_VALUE, Blocks.LIGHT);
        }

        // For any other power the stream is stopped and the heat logic below is skipped.
        if (!torch) {
            s.stream = false;
            return;
        }

        float before = data.getRage();
        // Standing in lava or in a fire block counts as bathing.
        boolean bathing = player.isInLava() || level.getBlockState(player.blockPosition()).is(BlockTags.FIRE);
        // Heat refills slowly, fast in lava or fire, and not during a supernova.
        if (s.nova <= 0) {
            // Heat refills 0.0006 per tick, about 1,667 ticks from empty to full, or 0.02 when
            // bathing, 50 ticks. It does not refill while a supernova is winding up or blasting.
            data.setRage(before + (bathing ? 0.02F : 0.0006F));
        }

        // Water hurts a lit Torch and puts the flame out.
        if (lit && player.isInWater() && s.nova <= 0) {
            // Each tick in water while lit costs 3 drowning damage and turns the flame form off,
            // so after one tick the player is no longer lit.
            player.hurt(player.damageSources().drown(), 3.0F);
            PowerManager.setForm(player, false);
            s.stream = false;
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1,
                    player.getZ(), 40, 0.4, 0.8, 0.4, 0.05);
            sound(player, SoundEvents.FIRE_EXTINGUISH, 1.4F, 0.8F);
        }
        // Sync heat only when it crosses one of 20 steps.
        int bucket = Math.round(data.getRage() * 20.0F);
        // Example: heat 0.52 gives bucket 10 and heat 0.53 gives 11 (10.6 rounded). Only the
        // change from 10 to 11 sends a packet.
        if (bucket != data.getRageBucket()) {
            data.setRageBucket(bucket);
            GalririaNetwork.broadcastRage(player, new SyncRageS2C(player.getId(), data.getRage()));
        }
    }

    /* ---------------- the Thing ---------------- */

    private static boolean clobber(ServerPlayer player) {
        // Reach is 4.5, and the hit breaks guard. Damage is 1.5 times attack plus 8; with attack 6
        // that is 17.
        LivingEntity hit = target(player, 4.5);
        if (hit == null) {
            return false;
        }
        throughGuard(hit);
        hit.hurt(player.damageSources().playerAttack(player), attack(player) * 1.5F + 8.0F);
        shove(hit, player.position(), 2.2, 0.45);
        ((ServerLevel) player.level()).sendParticles(ParticleTypes.EXPLOSION, hit.getX(),
                hit.getY() + hit.getBbHeight() * 0.5, hit.getZ(), 1, 0, 0, 0, 0);
        sound(player, SoundEvents.ANVIL_LAND, 0.7F, 0.5F);
        ActionFx.send(player, ActionFx.CLOBBER, 12);
        return true;
    }

    private static boolean uppercut(ServerPlayer player) {
        // Same reach and guard break as clobber. Damage is attack + 4, and the target is launched
        // straight up at 1.5 with no horizontal push.
        LivingEntity hit = target(player, 4.5);
        if (hit == null) {
            return false;
        }
        throughGuard(hit);
        hit.hurt(player.damageSources().playerAttack(player), attack(player) + 4.0F);
        fling(hit, new Vec3(0, 1.5, 0));
        sound(player, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.6F, 0.5F);
        ActionFx.send(player, ActionFx.UPPERCUT, 10);
        return true;
    }

    private static boolean groundSmash(ServerPlayer player) {
        // Only works standing on the ground; in the air nothing happens and no cooldown starts.
        if (!player.onGround()) {
            return false;
        }
        ServerLevel level = (ServerLevel) player.level();
        Vec3 at = player.position();
        // Everyone within 6 blocks except Legion-friendly creatures takes 10 damage and slowness
        // III for 120 ticks, then is shoved 0.6 outward and 0.5 up.
        for (LivingEntity e : around(player, at, 6.0)) {
            e.hurt(player.damageSources().playerAttack(player), 10.0F);
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 2));
            shove(e, at, 0.6, 0.5);
        }
        // Debris of the ground underfoot flies up.
        BlockState ground = level.getBlockState(player.blockPosition().below());
        // Debris particles use the block under the feet and are skipped over air.
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x, at.y + 0.2, at.z, 160, 3.0, 0.2, 3.0, 0.15);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 5, 2.0, 0.1, 2.0, 0);
        sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.2F, 0.6F);
        ActionFx.send(player, ActionFx.SMASH, 14);
        return true;
    }

    /** A shockwave that travels forward along the ground from the player's feet. */
    private static boolean shockwave(ServerPlayer player, State s) {
        // Needs the ground and a look that is not straight up or down, since the wave runs along
        // the horizontal look.
        if (!player.onGround()) {
            return false;
        }
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        if (dir.lengthSqr() < 1.0e-4) {
            return false;
        }
        s.waveDir = dir.normalize();
        // The wave starts 1.5 blocks ahead of the feet and moves one block per tick for 14 steps.
        s.waveAt = player.position().add(s.waveDir.scale(1.5));
        s.waveLeft = 14;
        sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.8F);
        ActionFx.send(player, ActionFx.SMASH, 14);
        return true;
    }

    private static void tickWave(ServerPlayer player, State s) {
        if (s.waveLeft <= 0) {
            return;
        }
        // One step is used per tick even when a wall then stops the wave.
        s.waveLeft--;
        ServerLevel level = (ServerLevel) player.level();
        Vec3 at = s.waveAt;
        BlockPos feet = BlockPos.containing(at);
        // a wall stops it; one step of rise or drop does not
        if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) {
            // A solid block at the wave's feet is climbed if the block above is open; otherwise
            // the wave ends. An open spot over an open block below drops one. Example: a one-block
            // step is climbed, a two-block wall stops it.
            if (level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
                at = at.add(0, 1, 0);
            } else {
                s.waveLeft = 0;
                return;
            }
        } else if (level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
            at = at.add(0, -1, 0);
        }
        // Particles show the ground under the wave's new height, with stone used over air.
        BlockState ground = level.getBlockState(BlockPos.containing(at).below());
        if (ground.isAir()) {
            ground = Blocks.STONE.defaultBlockState();
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.3,
                at.z, 60, 0.5, 0.6, 0.5, 0.25);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.4, at.z, 1, 0, 0, 0, 0);
        level.playSound(null, BlockPos.containing(at), SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1.4F, 0.5F);
        // side is the wave direction turned 90 degrees.
        Vec3 side = new Vec3(-s.waveDir.z, 0, s.waveDir.x);
        // Creatures within 1.8 of this step, except Legion-friendly ones, take 9 damage. Each is
        // thrown 1.3 sideways to whichever side of the wave's line it stands on, and 0.7 up.
        for (LivingEntity e : around(player, at, 1.8)) {
            e.hurt(player.damageSources().playerAttack(player), 9.0F);
            double which = e.position().subtract(at).dot(side) >= 0 ? 1 : -1;
            fling(e, side.scale(1.3 * which).add(0, 0.7, 0));
        }
        // waveAt keeps the unadjusted-for-next-step position, so height changes carry forward
        // along the ground.
        s.waveAt = at.add(s.waveDir);
    }

    /**
     * Each press moves through states in order: a held shield is dropped, a held boulder is
     * thrown, and otherwise a new shield or boulder is taken from the ground. Every path reports
     * false; the cooldown starts when a shield is dropped or a boulder is thrown.
     */
    private static boolean boulderKey(ServerPlayer player, State s, boolean crouch) {
        if (s.shield != null) {                 // holding a shield: drop it
            dropShield(player, s);
            return false;
        }
        if (s.boulder != null) {                // holding a boulder: throw it
            return throwBoulder(player, s, 1.7F);
        }
        ServerLevel level = (ServerLevel) player.level();
        // centre is the block directly under the feet.
        BlockPos centre = player.blockPosition().below();
        BlockState looks = level.getBlockState(centre);
        if (crouch) {
            // The shield is the single block under the player, which stays in place.
            if (!breakable(level, centre, looks)) {
                // A shield needs that block to pass breakable. The block is not removed; only its
                // state is copied.
                say(player, "power.galriria.gamma.no_ground");
                return false;
            }
            s.shield = looks;
            sound(player, SoundEvents.STONE_BREAK, 1.6F, 0.5F);
            ActionFx.send(player, ActionFx.SHIELD, 10, Block.getId(looks));
            return false;
        }
        // Rip up the breakable blocks of the 3×3 under the feet.
        int taken = 0;
        // Every breakable block of the 3 by 3 layer under the feet is removed with no drops.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = centre.offset(dx, 0, dz);
                BlockState state = level.getBlockState(pos);
                if (breakable(level, pos, state)) {
                    // The boulder shows the centre block if it is breakable. Otherwise it shows
                    // the first breakable block found, in dx-then-dz order. Example: bedrock at
                    // the centre and dirt at the corner dx = -1, dz = -1 gives a dirt boulder.
                    if (looks.isAir() || !breakable(level, centre, looks)) {
                        looks = state;
                    }
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    taken++;
                }
            }
        }
        // When no block could be taken, nothing is held and no cooldown starts.
        if (taken == 0) {
            say(player, "power.galriria.gamma.no_ground");
            return false;
        }
        s.boulder = looks;
        sound(player, SoundEvents.STONE_BREAK, 1.6F, 0.5F);
        ActionFx.send(player, ActionFx.CARRY, 10, Block.getId(looks));
        return false;
    }

    /** Throw the held boulder at the given speed and start the ability's cooldown. */
    private static boolean throwBoulder(ServerPlayer player, State s, float speed) {
        // Does nothing without a boulder. The projectile is built from the held block state.
        if (s.boulder == null) {
            return false;
        }
        ServerLevel level = (ServerLevel) player.level();
        GammaProjectile rock =
                GammaProjectile.boulder(level, player, s.boulder);
        // Aimed along the player's current pitch and yaw with inaccuracy 0.3 and no roll. The
        // speed is 1.7 from the key and 3.4 from fastball.
        rock.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, speed, 0.3F);
        level.addFreshEntity(rock);
        s.boulder = null;
        ActionFx.stop(player, ActionFx.CARRY);
        ActionFx.send(player, ActionFx.THROW, 8);
        sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.5F);
        // The BOULDER_RIP cooldown is started here directly; false keeps the caller from also
        // starting a default one.
        PowerManager.startCooldown(player, PowerAbility.BOULDER_RIP);
        return false;
    }

    private static void dropShield(ServerPlayer player, State s) {
        if (s.shield == null) {
            return;
        }
        ((ServerLevel) player.level()).sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s.shield),
                player.getX(), player.getY() + 1, player.getZ(), 60, 0.5, 0.8, 0.5, 0.1);
        // Clearing the shield lets tickThing remove the slow modifier on its next run.
        s.shield = null;
        ActionFx.stop(player, ActionFx.SHIELD);
        sound(player, SoundEvents.STONE_BREAK, 1.2F, 0.7F);
        PowerManager.startCooldown(player, PowerAbility.BOULDER_RIP);
    }

    /** The vanilla use key also throws a held boulder. */
    public static void useKey(ServerPlayer player) {
        // Uses peek, so a use-key press from an untracked player creates no state.
        State s = peek(player);
        if (s != null && s.boulder != null && is(player, Power.THING)) {
            throwBoulder(player, s, 1.7F);
        }
    }

    private static boolean hug(ServerPlayer player, State s) {
        // A press while hugging lets go, which starts the BEAR_HUG cooldown.
        if (s.hugId != 0) {
            letGo(player, s);
            return false;
        }
        LivingEntity hit = target(player, 4.0);
        // Reach is 4. A hug cannot start while a boulder or shield is held.
        if (hit == null || s.boulder != null || s.shield != null) {
            return false;
        }
        s.hugId = hit.getId();
        // The hold lasts at most 120 ticks and starts no cooldown until letGo.
        s.hugTicks = 120;
        ActionFx.send(player, ActionFx.HUG, 10);
        sound(player, SoundEvents.RAVAGER_STUNNED, 0.8F, 0.7F);
        return false;
    }

    /**
     * The id is cleared without restoring the creature's motion; it simply stops being pinned.
     */
    private static void letGo(ServerPlayer player, State s) {
        s.hugId = 0;
        ActionFx.stop(player, ActionFx.HUG);
        PowerManager.startCooldown(player, PowerAbility.BEAR_HUG);
    }

    private static void tickHug(ServerPlayer player, State s) {
        if (s.hugId == 0) {
            return;
        }
        Entity e = player.level().getEntity(s.hugId);
        // The counter is decremented only while the creature is valid. The hold ends on death,
        // unload, or timeout.
        if (!(e instanceof LivingEntity held) || !held.isAlive() || --s.hugTicks <= 0) {
            letGo(player, s);
            return;
        }
        // Held up in front of the player and squeezed.
        Vec3 look = player.getLookAngle();
        Vec3 front = new Vec3(look.x, 0, look.z);
        // When looking straight up or down there is no horizontal front, so the creature is held
        // at the player's own spot, half a block up.
        front = front.lengthSqr() < 1.0e-4 ? Vec3.ZERO : front.normalize();
        // The hold point sits 0.9 blocks plus half the creature's width ahead, so wider creatures
        // are held further out.
        pin(held, player.position().add(front.scale(0.9 + held.getBbWidth() * 0.5)).add(0, 0.5, 0));
        // Every 8 ticks the creature takes 5 damage, with invulnerableTime reset so each squeeze
        // lands.
        if (player.tickCount % 8 == 0) {
            held.invulnerableTime = 0;
            held.hurt(player.damageSources().playerAttack(player), 5.0F);
        }
        if (player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.HUG, 10);
        }
    }

    /** Throw a held boulder, a hugged creature, or the rider on the shoulders. */
    private static boolean fastball(ServerPlayer player, State s) {
        // Choices are tried in order: a held boulder, then a hugged creature, then the rider on
        // the shoulders.
        Vec3 look = player.getLookAngle();
        // Thrown bodies move 3.2 along the look plus 0.35 up.
        Vec3 shell = look.scale(3.2).add(0, 0.35, 0);
        if (s.boulder != null) {
            // The boulder is thrown at double the normal speed. throwBoulder starts BOULDER_RIP's
            // cooldown, and returning true also starts this ability's own through onOwnClock.
            throwBoulder(player, s, 3.4F);
            return true;
        }
        if (s.hugId != 0) {                     // a hugged creature becomes the shell
            Entity e = player.level().getEntity(s.hugId);
            // The hug is ended by hand, not through letGo, so no BEAR_HUG cooldown starts on this
            // path.
            s.hugId = 0;
            ActionFx.stop(player, ActionFx.HUG);
            if (e != null) {
                fling(e, shell);
            }
        } else {
            if (player.getFirstPassenger() == null) {
                say(player, "power.galriria.thing.nothing_to_throw");
                return false;
            }
            Entity rider = player.getFirstPassenger();
            rider.stopRiding();
            // The rider is moved one block forward and 0.6 above eye level before launch, so it
            // leaves clear of the Thing's box.
            rider.teleportTo(player.getX() + look.x, player.getEyeY() + 0.6, player.getZ() + look.z);
            fling(rider, shell);
            if (rider instanceof ServerPlayer thrown) {
                // A thrown player gets 200 ticks of fall protection through graceFall.
                PowerManager.graceFall(thrown, 200);
            }
        }
        ActionFx.send(player, ActionFx.THROW, 8);
        sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.4F);
        return true;
    }

    /** An empty-handed, non-sneaking player may climb onto a free Thing's shoulders. */
    public static boolean mount(ServerPlayer rider, Entity onto) {
        // The rider must be empty-handed, not sneaking, and not already riding. The target must be
        // a player with the Thing's power who carries no one, so he holds at most one rider.
        if (!(onto instanceof ServerPlayer thing) || !is(thing, Power.THING)
                || !rider.getMainHandItem().isEmpty()
                || rider.isShiftKeyDown()
                || thing.isVehicle() || rider.isPassenger()) {
            return false;
        }
        // The true flag forces the ride even where the normal rules would refuse.
        return rider.startRiding(thing, true);
    }

    private static boolean charge(ServerPlayer player, State s) {
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // A straight-up or straight-down look has no horizontal direction, so the charge refuses.
        if (dir.lengthSqr() < 1.0e-4) {
            return false;
        }
        // Fifty ticks. tossed is cleared so creatures hit by an earlier charge can be hit again.
        s.charge = 50;
        s.chargeDir = dir.normalize();
        s.tossed.clear();
        // Players in the same level within 48 blocks (2,304 squared) see the message.
        for (ServerPlayer near : ((ServerLevel) player.level()).players()) {
            if (near.distanceToSqr(player) < 48 * 48) {
                near.displayClientMessage(Component.translatable("power.galriria.thing.clobberin"), true);
            }
        }
        sound(player, GalririaSounds.CLOBBERIN_TIME.get(), 2.5F, 1.0F);
        ActionFx.send(player, ActionFx.CHARGE, 10);
        // The cooldown starts only when the charge ends, in tickCharge.
        return false;
    }

    private static void tickCharge(ServerPlayer player, State s) {
        if (s.charge <= 0) {
            return;
        }
        ServerLevel level = (ServerLevel) player.level();
        Vec3 dir = s.chargeDir;

        // Breakable blocks ahead of his body come apart as he passes.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Probe points lie one and two blocks ahead, at -0.8, 0 and 0.8 across, for each block row
        // of his height. Example: height 1.8 gives two rows, so eighteen points.
        boolean wall = false;
        int tall = (int) Math.ceil(player.getBbHeight());
        for (double ahead = 1.0; ahead <= 2.0 && !wall; ahead += 1.0) {
            for (double across = -0.8; across <= 0.8 && !wall; across += 0.8) {
                for (int up = 0; up < tall; up++) {
                    Vec3 at = player.position().add(dir.scale(ahead)).add(side.scale(across));
                    BlockPos pos = BlockPos.containing(at.x, player.getY() + up + 0.1, at.z);
                    BlockState block = level.getBlockState(pos);
                    // Blocks with no collision shape, such as grass or flowers, are ignored.
                    if (block.isAir() || block.getCollisionShape(level, pos).isEmpty()) {
                        continue;
                    }
                    if (breakable(level, pos, block)) {
                        // Breakable blocks are destroyed with no drops.
                        level.destroyBlock(pos, false);
                    } else if (ahead <= 1.0) {
                        // An unbreakable block in the near row stops the charge. One in the far
                        // row is left alone and the charge goes on. break only leaves the row
                        // loop, and the outer loops stop on wall.
                        wall = true;            // something unbreakable right in front: stop
                        break;
                    }
                }
            }
        }
        // Drive him forward and send the motion to his client; creatures in the
        // way are hit once each and tossed aside.
        if (!wall) {
            // Horizontal speed is set to one block per tick along the charge; vertical speed is
            // kept so he still falls and climbs.
            player.setDeltaMovement(dir.x * 1.0, player.getDeltaMovement().y, dir.z * 1.0);
            player.hurtMarked = true;
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
            // The hit zone is a sphere of radius 2.2 centred 1.6 blocks ahead, excluding
            // Legion-friendly creatures.
            for (LivingEntity e : around(player, player.position().add(dir.scale(1.6)), 2.2)) {
                // Set.add returns false for an id already tossed, so each creature is hit at most
                // once per charge.
                if (s.tossed.add(e.getId())) {
                    e.hurt(player.damageSources().playerAttack(player), 12.0F);
                    double which = e.position().subtract(player.position()).dot(side) >= 0 ? 1 : -1;
                    // Each creature takes 12 damage and is thrown 1.2 sideways to its own side of
                    // his path, 0.5 forward and 0.95 up.
                    fling(e, side.scale(1.2 * which).add(dir.scale(0.5)).add(0, 0.95, 0));
                }
            }
            if (player.tickCount % 5 == 0) {
                ActionFx.send(player, ActionFx.CHARGE, 10);
            }
        }
        // The counter is only decremented when no wall was met. A wall ends the charge at once
        // with an impact sound.
        if (wall || --s.charge <= 0) {
            s.charge = 0;
            ActionFx.stop(player, ActionFx.CHARGE);
            if (wall) {
                sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.8F);
            }
            PowerManager.startCooldown(player, PowerAbility.CLOBBERIN_TIME);
        }
    }

    /**
     * Runs for the Thing, and also after the power is lost while the shield slow or a rider
     * remains, so those get cleaned up.
     */
    private static void tickThing(ServerPlayer player, State s) {
        // The carry and shield effects are resent every five ticks with a ten-tick life, so they
        // last exactly as long as the hold.
        if (s.boulder != null && player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.CARRY, 10, Block.getId(s.boulder));
        }
        if (s.shield != null && player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.SHIELD, 10, Block.getId(s.shield));
        }
        boolean slow = s.shield != null;
        // The -0.7 multiplier leaves 30 percent of movement speed while the shield is held; the
        // attribute is touched only when that changes.
        if (slow != s.shieldSlow) {
            s.shieldSlow = slow;
            modifier(player, SHIELD_SLOW, slow, -0.7, false);
        }
        // Send the passenger list to his client only when the rider count changes.
        int riders = player.getPassengers().size();
        // Compares the current passenger count with the last one sent, catching riders mounting or
        // leaving.
        if (riders != s.riders) {
            s.riders = riders;
            player.connection.send(new ClientboundSetPassengersPacket(player));
        }
        // For a player without the power, tick has already zeroed these fields, so these calls
        // return at once.
        tickHug(player, s);
        tickWave(player, s);
        tickCharge(player, s);
    }

    /* ---------------- per-tick upkeep ---------------- */

    public static void tick(ServerPlayer player, PowerData data) {
        // Must run once per server tick for each player. Work is skipped only for players with no
        // state and none of the four powers.
        Power power = data.getPower().orElse(null);
        State s = peek(player);
        boolean one = power == Power.MR_FANTASTIC || power == Power.INVISIBLE_WOMAN
                || power == Power.HUMAN_TORCH || power == Power.THING;
        if (s == null) {
            if (!one) {
                return;     // no state and none of the four: nothing to do
            }
            // State is created only when the player holds one of the four.
            s = of(player);
        }

        // -------- clear what belongs to powers the player no longer has --------
        if (power != Power.MR_FANTASTIC) {
            // Leftovers of powers the player no longer holds are cleared first, so their tick
            // methods never act after a power swap.
            s.slingAt = null;
            s.pullId = 0;
            s.trampoline = false;
            if (s.constrictId != 0) {
                s.constrictId = 0;
                ActionFx.stop(player, ActionFx.CONSTRICT);
            }
        }
        if (power != Power.INVISIBLE_WOMAN) {
            // The wall is dropped only if the bubble or group cloak was active.
            if (s.bubble || s.groupCloak) {
                dropWall(player, data);
            }
            s.bubble = false;
            s.groupCloak = false;
            s.crushId = 0;
            // dropLift gives the lifted creature its gravity and AI back, not just forgetting the
            // id.
            dropLift(player, s);
        }
        // Clearing the shield here lets tickThing, still run because shieldSlow is set, take the
        // slow modifier off.
        if (power != Power.THING) {
            s.boulder = null;
            s.shield = null;
            s.hugId = 0;
            s.charge = 0;
            s.waveLeft = 0;
        }
        // Fields of a running flame stream and the light are handled by tickTorch, not here.
        if (power != Power.HUMAN_TORCH) {
            s.nova = 0;
            s.dash = 0;
            s.vortexTicks = 0;
        }

        // -------- the four --------
        if (power == Power.MR_FANTASTIC) {
            // Mr Fantastic's ticks; order among these does not depend on each other.
            tickSling(player, s);
            tickPull(player, s);
            tickForm(player, s);
            tickConstrict(player, s);
        } else if (power == Power.INVISIBLE_WOMAN) {
            tickCloak(player, s);
            tickPlatforms(player, s);
            tickWall(player, data);
            tickLift(player, s);
            tickCrush(player, s);
            if (s.bubble && player.tickCount % 5 == 0) {
                ActionFx.send(player, ActionFx.BUBBLE, 10);
            }
        } else if (power == Power.HUMAN_TORCH) {
            tickStream(player, s);
            tickDash(player, s);
            tickVortex(player, s);
            tickNova(player, s);
        }
        // Shots and the torch run for any power, so shots in flight finish and flying speed and
        // the light are restored after a change.
        tickShots(player, s);
        tickTorch(player, s, data);     // checks the power itself
        // After the shield or riders are gone, shieldSlow and riders return to zero, and tickThing
        // stops being called.
        if (power == Power.THING || s.shieldSlow || s.riders != 0) {
            tickThing(player, s);
        }

        // -------- the modes that hold you still --------
        boolean root = s.trampoline || s.constrictId != 0 || s.bubble || s.nova > 0;
        // Any trampoline, constriction, bubble or supernova wind-up zeroes speed and jump through
        // the -1.0 multiplier. The modifier is only changed when the root state flips.
        if (root != s.rooted) {
            s.rooted = root;
            modifier(player, ROOTED, root, -1.0, true);
        }

        // -------- owned fire goes out --------
        long now = player.level().getGameTime();
        // Expired entries are removed, and so are entries left in a level other than the player's
        // current one. takeDown still acts on the level each entry stored.
        var it = s.timed.iterator();
        while (it.hasNext()) {
            Timed t = it.next();
            if (now >= t.until || t.level != player.level()) {
                takeDown(t);
                it.remove();
            }
        }
    }

    private static void takeDown(Timed t) {
        // Only removes the block if it is still the recorded type, so anything placed there since
        // survives.
        if (t.level.getBlockState(t.pos).is(t.block)) {
            t.level.setBlockAndUpdate(t.pos, Blocks.AIR.defaultBlockState());
        }
    }

    /* ---------------- lifecycle ---------------- */

    /** Tear down everything this player owns in the world, then forget them. */
    public static void forget(ServerPlayer player) {
        // The wall is dropped first because its positions live in PowerData and must be cleared
        // even when no State exists.
        dropWall(player, data(player));
        // Removing the entry forgets the player; a later `of` starts from an empty State.
        State s = STATES.remove(player.getUUID());
        if (s == null) {
            return;
        }
        // Every owned flame and the head light are taken down with the same type check as in tick.
        for (Timed t : s.timed) {
            takeDown(t);
        }
        if (s.light != null) {
            takeDown(s.light);
        }
        dropLift(player, s);
        // Both modifiers are removed outright; on is false, so the amount does not matter.
        modifier(player, ROOTED, false, 0, true);
        modifier(player, SHIELD_SLOW, false, 0, false);
        // Restores the normal flying speed when the flame form had raised it. Unlike tickTorch,
        // this does not send the update to the client.
        if (s.fast) {
            player.getAbilities().setFlyingSpeed(0.05F);
        }
    }

    /* ---------------- reactions, called from the damage hook ---------------- */

    /** Inside the bubble, winding up a supernova or charging: no damage at all. */
    private static boolean untouchable(State s) {
        // A null State counts as touchable.
        return s != null && (s.bubble || s.nova > 0 || s.charge > 0);
    }

    /** Crushing and falling damage, and hits from a mace. */
    private static boolean blunt(DamageSource source) {
        // Falling-block, stalactite, wall-impact, cramming and every fall damage type count as
        // blunt.
        if (source.is(DamageTypes.FALLING_ANVIL) || source.is(DamageTypes.FALLING_BLOCK)
                || source.is(DamageTypes.FALLING_STALACTITE) || source.is(DamageTypes.FLY_INTO_WALL)
                || source.is(DamageTypes.CRAMMING) || source.is(DamageTypeTags.IS_FALL)) {
            return true;
        }
        // A hit also counts when its direct source is a living creature holding a mace in its main
        // hand.
        return source.getDirectEntity() instanceof LivingEntity hitter && hitter.getMainHandItem().getItem() instanceof MaceItem;
    }

    /**
     * Called for each incoming damage event. The attacker is checked before the victim, so a
     * bubbled attacker's hit is cancelled whoever the victim is.
     */
    public static void incoming(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();

        // Nobody inside a force bubble can deal damage.
        if (source.getEntity() instanceof ServerPlayer attacker) {
            // Only the damage's causing entity is checked, so projectiles fired by a bubbled
            // player are cancelled too.
            State as = peek(attacker);
            if (as != null && as.bubble) {
                event.setCanceled(true);
                return;
            }
            // Attacking ends the Invisible Woman's invisibility.
            if (is(attacker, Power.INVISIBLE_WOMAN) && event.getEntity() != attacker
                    && toggled(attacker, PowerAbility.INVISIBILITY)) {
                // Hitting anything other than herself drops her invisibility toggle through
                // PowerManager.
                PowerManager.dropToggle(attacker, PowerAbility.INVISIBILITY);
            }
        }

        // The remaining rules only protect players.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State s = peek(player);
        // Bubble, supernova wind-up and charge cancel every damage source, including ones that
        // bypass invulnerability.
        if (untouchable(s)) {
            event.setCanceled(true);
            return;
        }

        // Mr Fantastic shrugs off blunt damage entirely.
        if (PowerManager.hasPower(player, Power.MR_FANTASTIC) && blunt(source)) {
            // Checked with hasPower, unlike the Torch check below, which uses the current power.
            event.setCanceled(true);
            return;
        }

        // A lit Human Torch sets whoever hits him directly on fire.
        if (is(player, Power.HUMAN_TORCH) && data(player).getToggle(0)
                && source.getDirectEntity() instanceof LivingEntity hitter && hitter != player) {
            // Only a living direct hitter other than himself is set alight. The damage itself is
            // not changed.
            hitter.igniteForSeconds(6);
        }

        if (PowerManager.hasPower(player, Power.THING)) {
            // The rock shield stops hits coming from in front.
            if (s != null && s.shield != null && source.getSourcePosition() != null) {
                // The test uses only the horizontal dot product of the source offset and the look,
                // so anything in the front half-plane is blocked. Sources with no position skip
                // the shield.
                Vec3 from = source.getSourcePosition().subtract(player.position());
                Vec3 look = player.getLookAngle();
                if (from.x * look.x + from.z * look.z > 0.0) {
                    event.setCanceled(true);
                    sound(player, SoundEvents.STONE_HIT, 1.2F, 0.6F);
                    return;
                }
            }
            // Everything else that can be reduced is cut to 36%.
            if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    && !source.is(DamageTypeTags.BYPASSES_ENCHANTMENTS)) {
                // Example: a 10-point hit becomes 3.6. Damage tagged as bypassing invulnerability
                // or enchantments is left at full.
                event.setAmount(event.getAmount() * 0.36F);
            }
        }
    }

    /**
     * Returns whether fall damage is cancelled: near a trampoline, or for
     * Mr Fantastic, who also bounces off falls higher than three blocks unless
     * sneaking.
     */
    public static boolean fell(LivingEntity faller, float distance) {
        // Returning true means the caller cancels fall damage. A nearby trampoline protects any
        // living creature.
        if (cushioned(faller)) {
            return true;
        }
        // Beyond the trampoline, only players with Mr Fantastic's power are protected.
        if (!(faller instanceof ServerPlayer player) || !PowerManager.hasPower(player, Power.MR_FANTASTIC)) {
            return false;
        }
        if (distance > 3.0F && !player.isShiftKeyDown()) {
            // The higher the fall, the higher the bounce, capped.
            Vec3 v = player.getDeltaMovement();
            // The bounce speed is 0.25 + 0.14 times the square root of the distance, capped at
            // 1.1. Example: 4 blocks gives 0.53, 16 gives 0.81, and 49 would give 1.23, which is
            // capped.
            fling(player, new Vec3(v.x, Math.min(1.1, 0.25 + Math.sqrt(distance) * 0.14), v.z));
            sound(player, SoundEvents.SLIME_BLOCK_FALL, 0.8F, 1.2F);
        }
        // Fall damage is cancelled at every height, whether he bounces or is sneaking.
        return true;
    }

    /** Whether the seen entity is a player with the Invisible Woman's power. */
    public static boolean lightBending(LivingEntity seen) {
        // Uses hasPower, so it reports true whether or not her invisibility is switched on.
        return seen instanceof Player player && PowerManager.hasPower(player, Power.INVISIBLE_WOMAN);
    }

    /** Whether the Thing's bare hands count as a pickaxe for this block. */
    public static boolean rockHands(Player player, BlockState state) {
        // Bare hands count only for blocks in the pickaxe-mineable tag. The client, which times the
        // dig, knows the powers the server synced.
        return (player.level().isClientSide ? ClientPowerState.owns(Power.THING) : PowerManager.hasPower(player, Power.THING))
                && player.getMainHandItem().isEmpty()
                && state.is(BlockTags.MINEABLE_WITH_PICKAXE);
    }
}
