/*
 * Runs the server side of a touch-based power: a held touch that drains a target or, when
 * crouching, steals from it; press moves for brawling, aerial strikes and mind siphoning; and
 * stolen mob tricks that last for a time. Each player's short-lived state lives in STATES, keyed
 * by UUID and created lazily by of(). tick() advances drains, tosses, thrown bodies and crash
 * landings, and expires stolen tricks. Stolen tricks take carousel positions 1 and 2, so trick()
 * finds its cooldown slot by position. Silenced mobs sit in a static id-to-time map that
 * tickSilentMobs prunes, and silenced players carry a game time in their persistent data.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.SyncStolenS2C;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The Rogue's moves: touch to drain or steal, brawling, aerial strikes and
 * mind siphoning. A theft from a mob gives him one of its tricks for a while
 * (at most two at once) and silences the mob; a theft from a player borrows
 * their power and silences them.
 */
public final class RogueMoves {

    /**
     * These indexes match positions in list(): 0 siphon, 1 brawl or the first stolen trick, 2
     * aerial or the second, 3 cognitive. A stolen trick therefore shares the cooldown slot of the
     * move it replaces.
     */
    public static final int SLOT_SIPHON = 0;
    private static final int SLOT_BRAWL = 1;
    private static final int SLOT_AERIAL = 2;
    private static final int SLOT_COGNITIVE = 3;

    /**
     * The same duration sets the silence deadline, the stolen entry's expiry and the length passed
     * to Rogue.borrow.
     */
    private static final int THEFT = 600; // 30s

    /**
     * Key inside the kept() sub-tag holding the bonus max health that assimilateLife has built up;
     * tick() turns it into an attribute modifier.
     */
    private static final String VITALITY = "GalririaRogueVitality";
    /** game time until which the mark stays silenced */
    private static final String SILENCED = "GalririaSilencedUntil";

    private RogueMoves() {
    }

    /**
     * until is an absolute game time. tick() drops the entry once until <= now.
     */
    public record Stolen(PowerAbility ability, long until) {
    }

    /**
     * Entity-id fields (drain, tossed, thrownId) use -1 for none; the matching tick counters
     * restart at 0 when each phase begins. crashing stays true from the dive until landing.
     * mimicUntil is a game time.
     */
    private static final class State {
        final List<Stolen> stolen = new ArrayList<>();
        int drain = -1, drainTicks;
        int tossed = -1, tossTicks;
        int thrownId = -1, thrownTicks;
        boolean crashing;
        long mimicUntil;
        int lastSent = -1;
    }

    /**
     * Held in memory only and dropped by forget(); the concurrent map lets lookups run without
     * extra locking.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /** silenced mobs: id -> game time the silence lifts */
    private static final Map<Integer, Long> SILENT_MOBS = new ConcurrentHashMap<>();

    /**
     * One fixed id, so tick() can find, compare and replace the single vitality modifier instead
     * of stacking copies.
     */
    private static final ResourceLocation VIT_ID =
            ResourceLocation.fromNamespaceAndPath("galriria", "rogue/vitality");
    /**
     * Green dust shared by the drain beam, the theft burst and assimilation.
     */
    private static final DustParticleOptions GREEN = new DustParticleOptions(
            new Vector3f(0.35F, 0.85F, 0.45F), 1.0F);

    /**
     * Creates state on first use; abilities() and mimicking() use STATES.get so that plain reads
     * never create entries.
     */
    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    // ---------------------------------------------------------------- Brains

    private static PowerData data(ServerPlayer p) {
        // The power attachment holds the per-slot cooldowns and toggles that this code reads and
        // writes.
        return p.getData(GalririaAttachments.POWER.get());
    }

    private static void say(ServerPlayer p, String key) {
        // true shows the message on the action bar rather than in chat.
        p.displayClientMessage(Component.translatable(key), true);
    }

    private static boolean cooling(ServerPlayer p, int slot) {
        // Any positive remaining cooldown blocks the move.
        return data(p).getCooldown(slot) > 0;
    }

    private static void cool(ServerPlayer p, int slot, int ticks) {
        // The sync follows at once so the client shows the new cooldown.
        data(p).setCooldown(slot, ticks);
        PowerManager.sync(p);
    }

    private static CompoundTag kept(Player p) {
        // Creates the sub-tag when it is absent, so callers always get a compound under that key.
        CompoundTag root = p.getPersistentData();
        if (!root.contains("PlayerPersisted")) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        return root.getCompound("PlayerPersisted");
    }

    /** the carousel: up to two stolen moves + the fixed kit */
    public static List<PowerAbility> abilities(Player p) {
        // With no state yet, both stolen slots are empty and the default kit is returned. Example:
        // stolen [FIREBALL, TELEPORT] gives [SIPHON_TOUCH, STOLEN_FIREBALL, STOLEN_TELEPORT,
        // COGNITIVE_SIPHON, ABSORB_POWER].
        State s = STATES.get(p.getUUID());
        List<Stolen> live = s == null ? List.of() : s.stolen;
        return list(live.size() > 0 ? live.get(0).ability() : null,
                live.size() > 1 ? live.get(1).ability() : null);
    }

    /** the carousel from plain state; empty slots fall back to the brawl and aerial moves */
    public static List<PowerAbility> list(PowerAbility first, PowerAbility second) {
        // Always five entries, and indexes 0 to 3 line up with the SLOT_ constants. ABSORB_POWER
        // at index 4 is not claimed by owns() or ownsHeld().
        return List.of(PowerAbility.SIPHON_TOUCH,
                first != null ? first : PowerAbility.BRAWLERS_STRIKE,
                second != null ? second : PowerAbility.AERIAL_ASSAULT,
                PowerAbility.COGNITIVE_SIPHON, PowerAbility.ABSORB_POWER);
    }

    /** the trick a mark can show him — one borrowable act per mind */
    private static PowerAbility trickOf(Entity e) {
        // Related mobs map to the same trick. null means the mark has nothing to steal, which
        // theft() reports to the player.
        EntityType<?> t = e.getType();
        if (t == EntityType.ENDERMAN || t == EntityType.ENDERMITE) return PowerAbility.STOLEN_TELEPORT;
        if (t == EntityType.CREEPER) return PowerAbility.STOLEN_DETONATE;
        if (t == EntityType.BLAZE || t == EntityType.GHAST) return PowerAbility.STOLEN_FIREBALL;
        if (t == EntityType.WITHER_SKELETON || t == EntityType.WITHER) return PowerAbility.STOLEN_WITHER;
        if (t == EntityType.WARDEN || t == EntityType.ELDER_GUARDIAN || t == EntityType.GUARDIAN) return PowerAbility.STOLEN_SONIC;
        if (t == EntityType.EVOKER || t == EntityType.ILLUSIONER) return PowerAbility.STOLEN_FANGS;
        if (t == EntityType.SHULKER) return PowerAbility.STOLEN_LEVITATE;
        return null;
    }

    /** whether a Rogue's theft still silences this player */
    public static boolean silenced(Player p) {
        // A missing key reads as 0, so a player never stolen from is not silenced. The silence
        // ends on the exact tick given by the stored time.
        return p.getPersistentData().getLong(SILENCED) > p.level().getGameTime();
    }

    /** the hold-type ability handled here */
    public static boolean ownsHeld(PowerAbility a) {
        return a == PowerAbility.SIPHON_TOUCH;
    }

    /** the press-type abilities handled here */
    public static boolean owns(PowerAbility a) {
        // Any ability whose enum name begins with STOLEN_ is routed here; execute's default branch
        // hands it to trick().
        return a == PowerAbility.BRAWLERS_STRIKE || a == PowerAbility.AERIAL_ASSAULT
                || a == PowerAbility.COGNITIVE_SIPHON || a.name().startsWith("STOLEN_");
    }

    // ---------------------------------------------------------------- Input

    public static void held(ServerPlayer p, PowerData data, int slot, boolean down) {
        // Releasing the key clears drain, so tickDrain stops on the next tick, and turns off the
        // slot's toggle.
        State s = of(p);
        if (!down) {
            s.drain = -1;
            data.setToggle(slot, false);
            return;
        }
        // A press needs a living target within 4 blocks; the drain itself then holds on up to 5.
        LivingEntity t = Fantastic.target(p, 4);
        if (t == null) {
            say(p, "power.galriria.rogue.no_touch");
            return;
        }
        // While the siphon slot cools, a crouched press does nothing and shows no message. A theft
        // starts a 200-tick cooldown.
        if (p.isShiftKeyDown()) {
            // Crouching turns the touch into a theft.
            if (!cooling(p, SLOT_SIPHON)) {
                theft(p, s, t);
                cool(p, SLOT_SIPHON, 200);
            }
            return;
        }
        // Drain: hold the target in place and feed on it while the key is down.
        s.drain = t.getId();
        s.drainTicks = 0;
        data.setToggle(slot, true);
        ActionFx.send(p, ActionFx.RG_GRAB, 10);
    }

    private static void theft(ServerPlayer p, State s, LivingEntity t) {
        ServerLevel level = p.serverLevel();
        // An absolute game time, shared by the silence, the mob map and the stolen entry.
        long until = level.getGameTime() + THEFT;
        ActionFx.send(p, ActionFx.RG_GRAB, 14);
        level.sendParticles(GREEN, t.getX(), t.getY() + 1, t.getZ(), 40, 0.3, 0.6, 0.3, 0.0);
        level.playSound(null, t.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.4F);

        // A player theft is refused when the victim has no power, is protected by
        // RingSlots.untouchable, or also holds this power. It adds nothing to s.stolen; the
        // borrowed power reaches the HUD because sync() reads ROGUE_BORROWED.
        if (t instanceof ServerPlayer victim) {
            // He borrows the power and silences it for the theft's duration.
            String theirs = victim.getData(GalririaAttachments.POWER.get()).getPowerId().orElse("");
            if (theirs.isEmpty() || RingSlots.untouchable(victim, theirs)
                    || theirs.equals(Power.ROGUE.id())) {
                say(p, "power.galriria.rogue.nothing_in_them");
                return;
            }
            // The stamp written here is what silenced() compares against the game time.
            victim.getPersistentData().putLong(SILENCED, until);
            victim.displayClientMessage(Component.translatable("power.galriria.rogue.silenced"), true);
            Rogue.borrow(p, victim, theirs, THEFT);
            sync(p, s);
            return;
        }

        PowerAbility trick = trickOf(t);
        if (trick == null) {
            say(p, "power.galriria.rogue.nothing_in_them");
            return;
        }
        // The mob's mind goes quiet for as long as he keeps the trick.
        SILENT_MOBS.put(t.getId(), until);
        // Removing the same trick first means stealing it again refreshes its timer and moves it
        // to the front instead of adding a duplicate. Example: [A, B] plus a steal of C gives [C,
        // A, B], trimmed to [C, A].
        s.stolen.removeIf(st -> st.ability() == trick);
        s.stolen.add(0, new Stolen(trick, until)); // the newest steal takes the front slot
        while (s.stolen.size() > 2) {
            s.stolen.remove(s.stolen.size() - 1);
        }
        p.displayClientMessage(Component.translatable("power.galriria.rogue.took",
                Component.translatable("ability.galriria." + trick.id())), true);
        // The carousel changed, so the power data is synced; sync(p, s) then updates the
        // stolen-moves HUD.
        PowerManager.sync(p);
        sync(p, s);
    }

    private static void tickDrain(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        Entity e = level.getEntity(s.drain);
        // An unknown id gives null, which fails the instanceof check and ends the drain like a
        // dead or distant target.
        if (!(e instanceof LivingEntity t) || !t.isAlive() || t.distanceTo(p) > 5) {
            // If the drain finished the victim, the life ran into him.
            if (e instanceof LivingEntity dead && !dead.isAlive()) {
                // Only a target that died ends the drain with this reward; one that moved beyond 5
                // blocks simply ends it.
                p.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, 1200, 4)); // +10 hearts max, 60s
                p.heal(20);
                say(p, "power.galriria.rogue.drained");
            }
            s.drain = -1;
            return;
        }
        s.drainTicks++;
        // Horizontal and upward motion are zeroed while any downward motion is kept, so the target
        // can fall but cannot move away. hurtMarked makes the new velocity reach clients.
        t.setDeltaMovement(0, Math.min(0, t.getDeltaMovement().y), 0);
        t.hurtMarked = true;
        // Set back to 4 on every tick that the drain runs.
        t.setData(GalririaAttachments.PENANCE_TICKS.get(), 4);
        // One pulse every 5 ticks deals 2 damage, so 8 per second, and refreshes Regeneration III
        // for 40 ticks.
        if (s.drainTicks % 5 == 0) {
            t.invulnerableTime = 0; // ignore the hit cooldown
            t.hurt(p.damageSources().magic(), 2.0F);
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 2));
            // The drain also feeds absorption hearts, capped at 16.
            float abs = Math.min(16.0F, p.getAbsorptionAmount() + 1.0F);
            p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 600, 3, false, false, true));
            p.setAbsorptionAmount(abs);
        }
        // Six beam points from the target's eyes toward a spot half a block ahead of and 0.3 below
        // the player's eyes. i starts at 1, so the target's eye point gets no particle and the
        // last one lands at the player's end.
        Vec3 from = t.getEyePosition();
        Vec3 to = p.getEyePosition().add(p.getLookAngle().scale(0.5)).add(0, -0.3, 0);
        for (int i = 1; i <= 6; i++) {
            Vec3 pt = from.lerp(to, i / 6.0);
            level.sendParticles(GREEN, pt.x, pt.y, pt.z, 1, 0.03, 0.03, 0.03, 0.0);
        }
        // The grab effect is sent again every 4 ticks to keep the pose up during a long hold.
        if (s.drainTicks % 4 == 0) {
            ActionFx.send(p, ActionFx.RG_GRAB, 8);
        }
    }

    // --------------------------------------------------------------- Moves

    public static void execute(ServerPlayer p, PowerAbility a) {
        // Each fixed move checks its own slot cooldown, and crouch picks between two variants.
        // Every other ability falls to the default branch.
        State s = of(p);
        boolean crouch = p.isShiftKeyDown();

        switch (a) {
            case BRAWLERS_STRIKE -> {
                if (cooling(p, SLOT_BRAWL)) return;
                // The toss only records the target; tickToss lifts and throws it over the next 14
                // ticks. It costs 80 ticks of cooldown, against 40 for the haymaker.
                if (crouch) {
                    LivingEntity t = Fantastic.target(p, 5);
                    if (t == null) {
                        say(p, "power.galriria.rogue.no_touch");
                        return;
                    }
                    s.tossed = t.getId();
                    s.tossTicks = 0;
                    ActionFx.send(p, ActionFx.RG_TOSS, 26);
                    cool(p, SLOT_BRAWL, 80);
                } else {
                    haymaker(p);
                    cool(p, SLOT_BRAWL, 40);
                }
            }
            case AERIAL_ASSAULT -> {
                if (cooling(p, SLOT_AERIAL)) return;
                if (crouch) {
                    // The dive needs the player airborne. Flight is switched off and the change
                    // sent to the client so the downward fling is not held up by flying. While
                    // crashing is set, tick() zeroes fall distance, incoming() cancels fall
                    // damage, and landing calls crash().
                    if (p.onGround()) {
                        say(p, "power.galriria.rogue.grounded");
                        return;
                    }
                    s.crashing = true;
                    p.getAbilities().flying = false;
                    p.onUpdateAbilities();
                    Fantastic.fling(p, new Vec3(0, -3.2, 0));
                    ActionFx.send(p, ActionFx.RG_CRASH, 30);
                    cool(p, SLOT_AERIAL, 100);
                } else {
                    dash(p);
                    cool(p, SLOT_AERIAL, 40);
                }
            }
            case COGNITIVE_SIPHON -> {
                if (cooling(p, SLOT_COGNITIVE)) return;
                LivingEntity t = Fantastic.target(p, 4);
                if (t == null) {
                    say(p, "power.galriria.rogue.no_touch");
                    return;
                }
                // Both variants share the 100-tick cooldown, which is set even when mimic() finds
                // no archer skill.
                if (crouch) {
                    mimic(p, s, t);
                } else {
                    memory(p, t);
                }
                cool(p, SLOT_COGNITIVE, 100);
            }
            // Abilities that trick() does not handle reach its default branch, which returns
            // without a cooldown.
            default -> trick(p, s, a);
        }
    }

    private static void haymaker(ServerPlayer p) {
        // The swing effect and sound play even when nothing is in reach.
        LivingEntity t = Fantastic.target(p, 4.5);
        ActionFx.send(p, ActionFx.RG_HAYMAKER, 14);
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.2F, 0.6F);
        if (t == null) {
            return;
        }
        // The shield is broken only if the attacker also holds the KREE_HYBRID power. Use stops
        // first; the item is then cleared only if it really is a shield.
        if (t.isBlocking() && PowerManager.hasPower(p, Power.KREE_HYBRID)) {
            InteractionHand hand = t.getUsedItemHand();
            ItemStack shield = t.getItemInHand(hand);
            t.stopUsingItem();
            if (shield.getItem() instanceof ShieldItem) {
                t.setItemInHand(hand, ItemStack.EMPTY);
                p.level().playSound(null, t.blockPosition(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.2F, 0.8F);
            }
        }
        t.invulnerableTime = 0;
        t.hurt(p.damageSources().playerAttack(p), 14.0F);
        // The look is flattened before scaling, so pitch does not weaken the 2.4 horizontal push;
        // 0.6 is added upward.
        Fantastic.fling(t, p.getLookAngle().multiply(1, 0, 1).normalize().scale(2.4).add(0, 0.6, 0));
        p.serverLevel().sendParticles(ParticleTypes.EXPLOSION, t.getX(), t.getY() + 1, t.getZ(), 1, 0, 0, 0, 0);
    }

    private static void dash(ServerPlayer p) {
        // With a target within 24 blocks, the dash heads for it and stops 1.6 short; otherwise it
        // runs 12 blocks along the look. Example: a target 10 away gives reach 8.4, and the loop
        // runs for d = 0 to 8.0, which is 17 steps of 0.5, or 8.5 blocks.
        LivingEntity t = Fantastic.target(p, 24);
        Vec3 dir = t != null ? t.position().subtract(p.position()) : p.getLookAngle().scale(12);
        double reach = Math.min(t != null ? Math.max(0.0, dir.length() - 1.6) : 12, 24);
        Vec3 step = dir.normalize().scale(0.5);
        // Walk the dash out step by step, stopping at the first collision.
        Vec3 at = p.position();
        for (double d = 0; d < reach; d += 0.5) {
            Vec3 next = at.add(step);
            // Tests the player's box shifted to the candidate point; the player is not moved until
            // the walk ends.
            if (!p.level().noCollision(p, p.getBoundingBox().move(next.subtract(p.position())))) {
                break; // the wall wins — no phasing
            }
            at = next;
        }
        p.serverLevel().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 1, p.getZ(), 15, 0.3, 0.5, 0.3, 0.05);

        // The streak is sent before the teleport, so p.position() is still the starting point.
        ActionFx.send(p, ActionFx.SP_STREAK, 10, p.position(), at, 0);
        p.teleportTo(at.x, at.y, at.z);
        // Zeroed so the jump does not carry built-up fall distance into a landing.
        p.fallDistance = 0;
        ActionFx.send(p, ActionFx.KR_DASH, 10);
        p.level().playSound(null, p.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0F, 1.4F);
    }

    private static void memory(ServerPlayer p, LivingEntity t) {
        // Deals 2 damage. A player loses up to 5 levels to the Rogue (3 levels means 3 move) and
        // is given Nausea for 10 seconds. A mob yields experience points equal to its max health,
        // at least 5: a 20-health mob gives 20, a 4-health mob gives 5.
        t.invulnerableTime = 0; // ignore the hit cooldown
        t.hurt(p.damageSources().playerAttack(p), 2.0F);
        ActionFx.send(p, ActionFx.RG_GRAB, 10);
        if (t instanceof ServerPlayer victim) {
            int levels = Math.min(5, victim.experienceLevel);
            victim.giveExperienceLevels(-levels);
            p.giveExperienceLevels(levels);
            victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0));
            p.displayClientMessage(Component.translatable("power.galriria.rogue.memory", levels), true);
        } else {
            int points = (int) Math.max(5, t.getMaxHealth());
            p.giveExperiencePoints(points);
            p.displayClientMessage(Component.translatable("power.galriria.rogue.memory_points", points), true);
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    private static void mimic(ServerPlayer p, State s, LivingEntity t) {
        EntityType<?> type = t.getType();
        // A mark counts as an archer by type or by holding a bow or crossbow in the main hand.
        boolean archer = type == EntityType.SKELETON || type == EntityType.STRAY || type == EntityType.BOGGED
                || type == EntityType.PILLAGER || type == EntityType.PIGLIN
                || t.getMainHandItem().getItem() instanceof BowItem
                || t.getMainHandItem().getItem() instanceof CrossbowItem;
        ActionFx.send(p, ActionFx.RG_GRAB, 10);
        if (!archer) {
            say(p, "power.galriria.rogue.no_skill");
            return;
        }
        // steady() reads this deadline through mimicking(); sync adds a HUD line while it runs.
        s.mimicUntil = p.level().getGameTime() + 1200L; // 60s
        say(p, "power.galriria.rogue.mimic");
        sync(p, s);
    }

    public static boolean mimicking(Player p) {
        State s = STATES.get(p.getUUID());
        // Reads the state without creating it; a player with no state is not mimicking.
        return s != null && s.mimicUntil > p.level().getGameTime();
    }

    // ----------------------------------------------------------- stolen moves

    private static void trick(ServerPlayer p, State s, PowerAbility a) {
        // The cooldown slot is the trick's carousel position, 1 or 2. A trick that has expired out
        // of the carousel gives -1 and is ignored.
        int slot = abilities(p).indexOf(a);
        if (slot < 0 || cooling(p, slot)) return;
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        Vec3 eye = p.getEyePosition();
        // Each case below overwrites this default.
        int cd = 60;

        switch (a) {
            case STOLEN_TELEPORT -> {
                // A 32-block ray that stops at collidable blocks and ignores fluids. With no hit,
                // the location is the ray's end, so the teleport still goes the full distance.
                BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(32)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // Backing 0.6 along the look puts the player just before the struck face rather
                // than inside it.
                Vec3 to = hit.getLocation().subtract(look.scale(0.6)); // in FRONT of the wall
                level.sendParticles(ParticleTypes.PORTAL, p.getX(), p.getY() + 1, p.getZ(), 40, 0.3, 0.8, 0.3, 0.5);
                p.teleportTo(to.x, to.y, to.z);
                p.fallDistance = 0;
                level.playSound(null, p.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1, 1);
                cd = 30;
            }
            case STOLEN_DETONATE -> {
                // Everything living within 5 blocks of the player's box takes 14 explosion-type
                // damage and a shove. No explosion is created, so blocks are untouched; the blast
                // is only particles and sound.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(5), e -> e != p && e.isAlive())) {
                    e.invulnerableTime = 0;
                    e.hurt(p.damageSources().explosion(p, p), 14.0F);
                    Fantastic.shove(e, p.position(), 1.4, 0.5);
                }
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.getX(), p.getY() + 1, p.getZ(), 1, 0, 0, 0, 0);
                level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4F, 1.0F);
                cd = 120;
            }
            case STOLEN_FIREBALL -> {
                // Spawned 1.2 blocks ahead of the eyes along the look, with explosion power 1.
                LargeFireball ball = new LargeFireball(level, p, look.scale(1.0), 1);
                ball.setPos(eye.add(look.scale(1.2)));
                level.addFreshEntity(ball);
                level.playSound(null, p.blockPosition(), SoundEvents.GHAST_SHOOT, SoundSource.PLAYERS, 1, 1);
                cd = 30;
            }
            case STOLEN_WITHER -> {
                // Placed 1.2 ahead of the eyes like the fireball, so it starts clear of the
                // player.
                WitherSkull skull = new WitherSkull(level, p, look.scale(1.0));
                skull.setPos(eye.add(look.scale(1.2)));
                level.addFreshEntity(skull);
                level.playSound(null, p.blockPosition(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1, 1);
                cd = 30;
            }
            case STOLEN_SONIC -> {
                // A beam: everything caught along it takes the full sonic boom.
                List<LivingEntity> struck = new ArrayList<>();
                // Samples points 1 to 15 blocks along the look, each with a 1-block box. struck
                // ensures a mob caught by several boxes is hit only once, for 10 damage and a push
                // along the beam.
                for (double d = 1; d < 16; d++) {
                    Vec3 pt = eye.add(look.scale(d));
                    level.sendParticles(ParticleTypes.SONIC_BOOM, pt.x, pt.y, pt.z, 1, 0, 0, 0, 0);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(pt, pt).inflate(1), e -> e != p && e.isAlive() && !struck.contains(e))) {
                        struck.add(e);
                        e.invulnerableTime = 0;
                        e.hurt(p.damageSources().sonicBoom(p), 10.0F);
                        e.setDeltaMovement(look.scale(1.5).add(0, 0.4, 0));
                        e.hurtMarked = true;
                    }
                }
                level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2F, 1F);
                cd = 100;
            }
            case STOLEN_FANGS -> {
                // Twelve fangs, 1.25 blocks apart along the flattened look, from 1.25 out to 15. A
                // delay of i makes them erupt in order, moving outward.
                Vec3 flat = look.multiply(1, 0, 1).normalize();
                for (int i = 1; i <= 12; i++) {
                    Vec3 pt = p.position().add(flat.scale(i * 1.25));
                    EvokerFangs fangs =
                            new EvokerFangs(level, pt.x, p.getY(), pt.z, (float) Math.atan2(flat.z, flat.x), i, p);
                    level.addFreshEntity(fangs);
                }
                level.playSound(null, p.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1, 1);
                cd = 80;
            }
            case STOLEN_LEVITATE -> {
                // A homing shulker bullet needs a target within 24 blocks. With none, the method
                // returns before any cooldown is charged.
                LivingEntity t = Fantastic.target(p, 24);
                if (t == null) {
                    say(p, "power.galriria.rogue.no_touch");
                    return;
                }
                ShulkerBullet bullet = new ShulkerBullet(level, p, t, Direction.Axis.Y);
                bullet.setPos(eye.add(look.scale(1.0)));
                level.addFreshEntity(bullet);
                level.playSound(null, p.blockPosition(), SoundEvents.SHULKER_SHOOT, SoundSource.PLAYERS, 1, 1);
                cd = 40;
            }
            default -> {
                return;
            }
        }
        // Reached only by the seven trick cases; every early return skips both the effect and the
        // cooldown.
        ActionFx.send(p, ActionFx.RG_HAYMAKER, 10);
        cool(p, slot, cd);
    }

    // ------------------------------------------------------------------ Loop

    public static void tick(ServerPlayer p) {
        // Each call refreshes passive effects, keeps the vitality modifier in line, expires stolen
        // tricks, and then advances any active drain, toss, throw or crash dive.
        State s = of(p);
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();

        // Every 20 ticks, Strength II and Resistance II are renewed for 60 ticks, so they never
        // lapse between refreshes. They are ambient with no particles but show an icon.
        if (p.tickCount % 20 == 0) {
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, true, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, true, false, true));
        }

        AttributeInstance hp = p.getAttribute(Attributes.MAX_HEALTH);
        float vit = kept(p).getFloat(VITALITY);
        if (hp != null) {
            AttributeModifier had = hp.getModifier(VIT_ID);
            // The modifier is transient and so not saved; it is rebuilt from the stored float
            // whenever it is missing or differs from it by more than 0.01.
            if (vit > 0 && (had == null || Math.abs(had.amount() - vit) > 0.01)) {
                hp.removeModifier(VIT_ID);
                hp.addTransientModifier(new AttributeModifier(VIT_ID, vit, AttributeModifier.Operation.ADD_VALUE));
            }
        }

        // An expiry changes the carousel, so the power data is synced. The HUD is resent every
        // second anyway so that its remaining times count down.
        boolean changed = s.stolen.removeIf(st -> st.until() <= now);
        if (changed) {
            PowerManager.sync(p);
        }
        if (changed || p.tickCount % 20 == 0) {
            sync(p, s);
        }

        // Order matters here: when tickToss launches on tick 14 it sets thrownId, and tickThrown
        // runs in the same call with thrownTicks becoming 1.
        if (s.drain >= 0) {
            tickDrain(p, s);
        }
        if (s.tossed >= 0) {
            tickToss(p, s);
        }
        if (s.thrownId >= 0) {
            tickThrown(p, s);
        }

        // Fall distance is cleared every tick of the dive. The flag is cleared before crash() so
        // the landing fires only once.
        if (s.crashing) {
            p.fallDistance = 0;
            if (p.onGround()) {
                s.crashing = false;
                crash(p);
            }
        }
    }

    private static void tickToss(ServerPlayer p, State s) {
        Entity e = p.serverLevel().getEntity(s.tossed);
        if (!(e instanceof LivingEntity t) || !t.isAlive()) {
            s.tossed = -1;
            return;
        }
        s.tossTicks++;
        // For 13 ticks the target moves 40% of the remaining gap toward a point 0.3 above the head
        // each tick, so the gap shrinks to 0.6^13, about 0.13% of the start. On tick 14 it is
        // launched along the look at 2.2, plus 0.3 up.
        if (s.tossTicks < 14) {
            // Held floating ABOVE his head before the throw.
            Vec3 above = p.position().add(0, p.getBbHeight() + 0.3, 0);
            Vec3 pos = t.position().lerp(above, 0.4);
            t.teleportTo(pos.x, pos.y, pos.z);
            t.setDeltaMovement(Vec3.ZERO);
            t.hurtMarked = true;
            t.fallDistance = 0;
        } else {
            t.setDeltaMovement(p.getLookAngle().scale(2.2).add(0, 0.3, 0));
            t.hurtMarked = true;
            s.thrownId = t.getId();
            s.thrownTicks = 0;
            s.tossed = -1;
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.2F, 0.6F);
        }
    }

    private static void tickThrown(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        Entity e = level.getEntity(s.thrownId);
        // The throw lapses quietly after 40 ticks or once the body is gone.
        if (!(e instanceof LivingEntity t) || ++s.thrownTicks > 40) {
            s.thrownId = -1;
            return;
        }
        // Wall or ground contact counts only after 3 ticks, so the launch itself does not set it
        // off. Touching another living mob within 0.6 triggers the impact at any time.
        boolean hit = (t.horizontalCollision || t.onGround()) && s.thrownTicks > 3;
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                t.getBoundingBox().inflate(0.6), o -> o != t && o != p && o.isAlive());
        if (hit || !near.isEmpty()) {
            Vec3 at = t.position();
            // Everything within 3 blocks but the Rogue takes 9 damage and a shove, and that
            // includes the thrown body itself.
            for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                    t.getBoundingBox().inflate(3), o -> o != p && o.isAlive())) {
                o.invulnerableTime = 0;
                o.hurt(p.damageSources().playerAttack(p), 9.0F);
                Fantastic.shove(o, at, 0.8, 0.4);
            }
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
            level.playSound(null, t.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8F, 0.7F);
            s.thrownId = -1;
        }
    }

    private static void crash(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // Only living things standing on the ground within 6 blocks across and 2 up or down are
        // hit, for 10 damage, and flung outward at 0.4 and up at 1.0.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(6, 2, 6), e -> e != p && e.isAlive() && e.onGround())) {
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 10.0F);
            Fantastic.fling(e, e.position().subtract(p.position()).multiply(1, 0, 1).normalize()
                    .scale(0.4).add(0, 1.0, 0));
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.getX(), p.getY(), p.getZ(), 1, 0, 0, 0, 0);
        // The debris particles use the block under the landing point.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                level.getBlockState(p.blockPosition().below())), p.getX(), p.getY() + 0.1, p.getZ(),
                80, 2.5, 0.2, 2.5, 0.3);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4F, 0.6F);
        ActionFx.send(p, ActionFx.TH_QUAKE, 14, p.position(), Vec3.ZERO, 0);
    }

    /** keep the silenced mobs quiet and drop the ones whose silence has lifted */
    public static void tickSilentMobs(Level level) {
        if (SILENT_MOBS.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        // The concurrent map's iterator allows removal during the loop. An id not found in this
        // level leaves its entry alone until the time lapses.
        Iterator<Map.Entry<Integer, Long>> it = SILENT_MOBS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            if (en.getValue() <= now) {
                it.remove();
                continue;
            }
            Entity e = level.getEntity(en.getKey());
            if (e instanceof Creeper c) {
                // Reset on each call, so the creeper keeps deflating for the whole silence.
                c.setSwellDir(-1); // swelling blocked — it cannot explode
            } else if (e instanceof Mob m) {
                // ranged casters and shooters lose their target
                if (m.getType() == EntityType.BLAZE || m.getType() == EntityType.GHAST
                        || m.getType() == EntityType.EVOKER || m.getType() == EntityType.SHULKER
                        || m.getType() == EntityType.WARDEN) {
                    m.setTarget(null);
                }
            }
        }
    }

    /** whether a Rogue's theft still silences this mob */
    public static boolean silencedMob(Entity e) {
        // Checks the time as well, so an entry not yet pruned does not count once it has expired.
        Long until = SILENT_MOBS.get(e.getId());
        return until != null && until > e.level().getGameTime();
    }

    /**
     * Permanently adds a tenth of the target's max health to the Rogue's
     * stored vitality (extra max health) and kills the target.
     */
    public static void assimilateLife(ServerPlayer p, LivingEntity t) {
        // Example: a 20-health target adds 2.0 to the stored vitality, and the message shows 1.0,
        // the gain halved. Gains add up across calls; tick() applies the total.
        float gain = t.getMaxHealth() * 0.1F;
        kept(p).putFloat(VITALITY, kept(p).getFloat(VITALITY) + gain);

        t.invulnerableTime = 0;
        // The hit cooldown is reset so the maximal magic hit lands at once.
        t.hurt(p.damageSources().magic(), Float.MAX_VALUE);

        p.displayClientMessage(Component.translatable("power.galriria.rogue.assimilated",
                String.format("%.1f", gain / 2)), true);
        p.serverLevel().sendParticles(GREEN, t.getX(), t.getY() + 1, t.getZ(), 60, 0.4, 0.8, 0.4, 0.0);
        p.level().playSound(null, p.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.4F);
    }

    private static void sync(ServerPlayer p, State s) {
        // names and left are parallel lists: each stolen trick, then the borrowed power if its id
        // is non-empty and resolves, then the mimic line while it is active. Times are clamped at
        // 0 and sent in ticks. abilities holds only the stolen tricks, so it can be shorter than
        // names.
        long now = p.level().getGameTime();
        List<String> names = new ArrayList<>();
        List<Integer> left = new ArrayList<>();
        for (Stolen st : s.stolen) {
            names.add("ability.galriria." + st.ability().id());
            left.add((int) Math.max(0, st.until() - now));
        }
        // A borrowed player power is listed alongside the stolen tricks.
        String borrowed = p.getData(GalririaAttachments.ROGUE_BORROWED.get());
        if (!borrowed.isEmpty()) {
            Power.byId(borrowed).ifPresent(pw -> {
                names.add(pw.nameKey());
                left.add((int) Math.max(0,
                        p.getData(GalririaAttachments.ROGUE_BORROWED_UNTIL.get()) - now));
            });
        }
        if (s.mimicUntil > now) {
            names.add("power.galriria.rogue.mimic_hud");
            left.add((int) (s.mimicUntil - now));
        }
        // Ordinals of the stolen tricks, so the client can rebuild its carousel.
        List<Integer> abilities = new ArrayList<>();
        for (Stolen st : s.stolen) {
            abilities.add(st.ability().ordinal());
        }
        PacketDistributor.sendToPlayer(p, new SyncStolenS2C(abilities, names, left));
    }

    public static void incoming(LivingIncomingDamageEvent event) {
        // Cancels only fall damage, and only for a holder of this power whose state exists with
        // crashing still set.
        if (event.getEntity() instanceof ServerPlayer p && PowerManager.hasPower(p, Power.ROGUE)) {
            State s = STATES.get(p.getUUID());
            if (s != null && s.crashing && event.getSource().is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true); // no fall damage from the crash dive
            }
        }
    }

    /** while mimicking, his arrows fly along his look, 25% faster */
    public static void steady(AbstractArrow arrow) {
        if (arrow.getOwner() instanceof Player p && mimicking(p)) {
            // The speed is kept but scaled by 1.25 and turned along the look: speed 3.0 becomes
            // 3.75.
            arrow.setDeltaMovement(p.getLookAngle().scale(arrow.getDeltaMovement().length() * 1.25));
        }
    }

    public static void forget(ServerPlayer p) {
        // Drops only the in-memory state. Persisted vitality, silence stamps and the SILENT_MOBS
        // entries are left in place.
        STATES.remove(p.getUUID());
    }

    static boolean small(Entity e) {
        // True only for SmallFireball instances.
        return e instanceof SmallFireball;
    }
}
