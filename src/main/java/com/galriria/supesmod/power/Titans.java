/*
 * Runs the three titan forms on the server. A shift is queued in SHIFTING by use() and advanced by
 * tick(), which turns the form on at tick BITE. Each player in form has a State entry. input()
 * sets button windups and tick() resolves them into swings; use() sets the ability timers that
 * tick() counts down. The timed abilities also add attribute modifiers, which set() applies and
 * clearState() removes when the form ends. refuses() reads the same state to decide which damage a
 * titan ignores.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.TitanHuskEntity;
import com.galriria.supesmod.network.ScreenShakeS2C;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaEntities;
import com.galriria.supesmod.registry.GalririaSounds;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The titan powers (Attack, Armoured, Colossal): the shift into form, the in-form attacks
 * on the mouse buttons, the form abilities and their timers, and the damage each form refuses.
 */
public final class Titans {
    /**
     * Holds static helpers only; the private constructor blocks instances.
     */
    private Titans() {
    }

    public enum Kind {
        /**
         * Each constant ties a Power to a full height in blocks; kindOf and out find a kind by
         * comparing with the power field.
         */
        ATTACK(Power.ATTACK_TITAN, 15),
        ARMORED(Power.ARMORED_TITAN, 15),
        COLOSSAL(Power.COLOSSAL_TITAN, 60);

        public final Power power;
        /** Full transformed height in blocks. */
        public final double height;

        /**
         * The height is also used by cutFree to place the nape, and by hitboxStretch to work out
         * how far the Colossal's hitbox must grow past its scale.
         */
        Kind(Power power, double height) {
            this.power = power;
            this.height = height;
        }

        /** Scale a player needs for this height (height / normal 1.8), capped at 16. */
        public double scale() {
            // Worked: ATTACK and ARMORED give 15 / 1.8 = 8.33, under the cap. COLOSSAL would need
            // 60 / 1.8 = 33.3, so it is capped at 16 and hitboxStretch makes up the rest of the
            // height.
            return Math.min(16.0, height / 1.8);
        }
    }

    /** The titan kind a power grants, or null. */
    public static Kind kindOf(Power p) {
        // Scans the constants in declaration order and compares each power by reference. A null or
        // non-titan power matches none and gives null.
        for (Kind k : Kind.values()) {
            if (k.power == p) return k;
        }
        return null;
    }

    /** The titan form this player is in, or null. */
    public static Kind out(Player p) {
        // If the attachment ever marked forms active for several titan powers, the first in
        // declaration order would win (ATTACK, then ARMORED, then COLOSSAL).
        PowerData data = p.getData(GalririaAttachments.POWER.get());
        for (Kind k : Kind.values()) {
            if (data.formActiveFor(k.power.id())) return k;
        }
        return null;
    }

    /**
     * Client-side answer for colossalOut, since the client cannot read the attachment.
     * The client replaces it; the default says no.
     */
    public static Predicate<Player> clientColossal = p -> false;

    /**
     * On the server the answer comes from the attachment via out(). On the client it comes from
     * clientColossal, which stays false unless client code replaces it.
     */
    public static boolean colossalOut(Player p) {
        return p.level().isClientSide ? clientColossal.test(p) : out(p) == Kind.COLOSSAL;
    }

    /**
     * Hitbox stretch for a Colossal that is out, blended by how far it has grown toward its
     * full scale, so the hitbox reaches the Colossal's full height; 1 otherwise.
     */
    public static float hitboxStretch(Player p) {
        // Worked: the full stretch is 60 / (1.8 × 16) = 2.083. At scale 8.5, grown = (8.5 − 1) /
        // 15 = 0.5, giving 1 + 1.083 × 0.5 ≈ 1.54. At scale 16 the hitbox is 1.8 × 16 × 2.083 = 60
        // blocks tall.
        if (!colossalOut(p)) return 1.0f;
        Kind k = Kind.COLOSSAL;
        float full = (float) (k.height / (1.8 * k.scale()));
        // Clamped to 0..1, so a scale below 1 or above the capped scale cannot shrink the stretch
        // below 1 or push it past full.
        float grown = Math.max(0.0f, Math.min(1.0f, (p.getScale() - 1.0f) / (float) (k.scale() - 1.0)));
        return 1.0f + (full - 1.0f) * grown;
    }

    /** In form, the power's own abilities; out of form, only the Titan Shift. */
    public static List<PowerAbility> abilities(Power power, boolean out) {
        // Out of form, a titan holder is offered only the single Titan Shift slot, whatever the
        // power's own list holds.
        return out ? power.abilities() : List.of(PowerAbility.TITAN_SHIFT);
    }

    /** Whether this class handles the ability. */
    public static boolean owns(PowerAbility a) {
        // COL_STEAM is not among the abilities listed here.
        return a == PowerAbility.TITAN_SHIFT || a == PowerAbility.ATK_HARDEN
                || a == PowerAbility.ATK_ROAR || a == PowerAbility.ATK_BERSERK
                || a == PowerAbility.ARM_SHED || a == PowerAbility.ARM_FORTRESS;
    }

    /** A shift in progress; t counts ticks since it started. */
    private static final class Shift {
        /**
         * kind is fixed when the shift starts, so the form that takes hold at BITE is the one
         * owned at the moment use() was called.
         */
        final Kind kind;
        int t;

        Shift(Kind kind) {
            this.kind = kind;
        }
    }

    /**
     * Keyed by player UUID. An entry lives from the use() call until tickShift removes it at tick
     * 20, or until forget() drops it.
     */
    private static final Map<UUID, Shift> SHIFTING = new ConcurrentHashMap<>();
    /**
     * The tick of the shift at which tickShift plays the strike and switches the form on. The
     * entry is kept two more ticks after that.
     */
    private static final int BITE = 18;

    /**
     * While this is true, refuses() blocks all damage and input() ignores the mouse.
     */
    public static boolean shifting(Player p) {
        return SHIFTING.containsKey(p.getUUID());
    }

    /**
     * Use an ability. Out of form the Titan Shift starts the shift; in form it toggles the
     * nape guard, or cuts free when sneaking. Returns cooldown ticks, 0 on failure.
     */
    public static int use(ServerPlayer p, PowerData data, PowerAbility a) {
        // A player whose power is not a titan power gets 0, so no cooldown is spent.
        Kind kind = kindOf(data.getPower().orElse(null));
        if (kind == null) return 0;
        State held = STATE.get(p.getUUID());
        // While the nape is guarded, every ability except the Titan Shift is refused. The Titan
        // Shift is what toggles the guard back off.
        if (held != null && held.nape && a != PowerAbility.TITAN_SHIFT) return 0;
        switch (a) {
            case TITAN_SHIFT -> {
                if (out(p) != null) {
                    // Berserk cannot be cut short by guarding the nape or cutting free. It only
                    // ends when its timer runs out in tick().
                    if (berserk(p)) return 0;
                    if (p.isShiftKeyDown()) {
                        cutFree(p, kind);
                        return 100;
                    }
                    // Toggling the guard on stops any Armoured charge and its effect, since
                    // input() will not clear the charge while the guard holds. tick() roots the
                    // player while the guard is on.
                    State st = STATE.computeIfAbsent(p.getUUID(), u -> new State());
                    st.nape = !st.nape;
                    if (st.nape) {
                        st.charging = false;
                        ActionFx.stop(p, ActionFx.TITAN_CHARGE);
                        ActionFx.send(p, ActionFx.TITAN_NAPE, 20);
                        p.level().playSound(null, p.blockPosition(), SoundEvents.SLIME_BLOCK_BREAK,
                                SoundSource.PLAYERS, 2.0f, 0.5f);
                    } else ActionFx.stop(p, ActionFx.TITAN_NAPE);
                    return 10;
                }
                // A second press during the 20-tick windup is refused, so a shift already under
                // way cannot be restarted.
                if (SHIFTING.containsKey(p.getUUID())) return 0;
                SHIFTING.put(p.getUUID(), new Shift(kind));
                ActionFx.send(p, ActionFx.TITAN_BITE, 22, kind.ordinal());
                ActionFx.send(p, ActionFx.TITAN_AURA, 48, kind.ordinal());
                p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0f, 0.8f);
                // Worked: the 200-tick cooldown counts from the press, so it runs past the 20-tick
                // shift into the start of the form.
                return 200;
            }
            case ATK_HARDEN -> {
                // The 200-tick harden timer also doubles the punch cooldown in input() and
                // upgrades heavyCross.
                STATE.computeIfAbsent(p.getUUID(), u -> new State()).harden = 200;
                ActionFx.send(p, ActionFx.TITAN_HARDEN, 200);
                set(p, Attributes.ATTACK_SPEED, HARDEN_SPEED, -0.5);
                p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.PLAYERS, 2.0f, 0.6f);
                return 600;
            }
            case ATK_ROAR -> {
                roar(p, 30, false);
                return 400;
            }
            case ATK_BERSERK -> {
                STATE.computeIfAbsent(p.getUUID(), u -> new State()).berserk = 300;
                ActionFx.send(p, ActionFx.TITAN_BERSERK, 300);
                // With berserkStart true, the roar plays only its sound and effect, with no
                // weakness or nausea on others.
                roar(p, 20, true);
                p.level().playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 3.0f, 0.4f);
                // The 2400-tick cooldown is returned here. When berserk expires, tick() also puts
                // slot 0 on a 1200-tick cooldown.
                return 2400;
            }
            case ARM_SHED -> {
                STATE.computeIfAbsent(p.getUUID(), u -> new State()).shed = 200;
                ActionFx.send(p, ActionFx.TITAN_SHED, 200);
                set(p, Attributes.MOVEMENT_SPEED, SHED_SPEED, 1.0);
                p.level().playSound(null, p.blockPosition(), SoundEvents.ANVIL_BREAK, SoundSource.PLAYERS, 2.0f, 0.5f);
                p.serverLevel().sendParticles(new BlockParticleOption(
                                ParticleTypes.BLOCK,
                                Blocks.BONE_BLOCK.defaultBlockState()),
                        p.getX(), p.getY() + 3, p.getZ(), 80, 2, 2, 2, 0.3);
                return 600;
            }
            case ARM_FORTRESS -> {
                // Fortress makes refuses() block all damage and input() refuse swings and
                // charging. tick() also roots the player for its 400 ticks.
                STATE.computeIfAbsent(p.getUUID(), u -> new State()).fortress = 400;
                ActionFx.send(p, ActionFx.TITAN_FORTRESS, 400);
                set(p, Attributes.MOVEMENT_SPEED, FORTRESS_SPEED, -1.0);
                set(p, Attributes.JUMP_STRENGTH, FORTRESS_JUMP, -1.0);
                p.level().playSound(null, p.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 2.0f, 0.4f);
                return 1800;
            }
            default -> {
                return 0;
            }
        }
    }

    /** Toggles the Colossal's steam in the given slot. */
    public static void toggleSteam(ServerPlayer p, PowerData data, int slot) {
        // toggleSlot returns the new state of the slot; the on-state effect lasts 40 ticks, and
        // steam() refreshes it every 10 ticks while the toggle stays on.
        boolean on = data.toggleSlot(slot);
        if (on) ActionFx.send(p, ActionFx.TITAN_STEAM, 40);
        else ActionFx.stop(p, ActionFx.TITAN_STEAM);
        // Synced so the client learns the new toggle state.
        PowerManager.sync(p);
    }

    /** Advances a shift in progress; the form takes hold at BITE. */
    private static void tickShift(ServerPlayer p) {
        // Runs each tick from tick(); players with no shift under way return at once.
        Shift s = SHIFTING.get(p.getUUID());
        if (s == null) return;
        // The counter is raised before any check, so the first tick seen is t = 1 and the red dust
        // comes on the fourth call.
        s.t++;
        ServerLevel level = p.serverLevel();
        // Rooted for the whole windup.
        p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0);
        // hurtMarked makes the server send the changed velocity to the client. Without it the
        // rooting would not show on the player's side.
        p.hurtMarked = true;
        if (s.t == 4) {
            // A spurt of red dust at the face.
            level.sendParticles(new DustParticleOptions(
                            new Vector3f(0.7f, 0.0f, 0.0f), 1.0f),
                    p.getX(), p.getEyeY() - 0.4, p.getZ(), 12, 0.15, 0.1, 0.15, 0.0);
        }
        if (s.t == BITE) {
            ActionFx.send(p, ActionFx.TITAN_STRIKE, 30, s.kind.ordinal());
            level.playSound(null, p.blockPosition(), GalririaSounds.TITAN_TRANSFORM.get(), SoundSource.PLAYERS, 4.0f, 1.0f);
            level.playSound(null, p.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 3.0f, 0.7f);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.getX(), p.getY() + 2, p.getZ(), 2, 1, 1, 1, 0);
            level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 4, p.getZ(), 120, 3, 5, 3, 0.15);
            // The Colossal blast runs before setForm, so it is centred on the player while they
            // are still at their own size.
            if (s.kind == Kind.COLOSSAL) nuke(p);
            PowerManager.setForm(p, true);
        }
        // The entry is dropped at t = 20, two ticks after BITE. Damage is still refused during
        // those ticks.
        if (s.t >= 20) SHIFTING.remove(p.getUUID());
    }

    /**
     * The Colossal's transformation blast: damages, flings and ignites everything within 60
     * blocks, explodes (breaking blocks only when world destruction is on) and shakes the
     * screens of players within 400 blocks.
     */
    private static void nuke(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(60), e -> e != p && e.isAlive())) {
            double d = e.position().distanceTo(at);
            if (d > 60) continue;
            // Worked: damage is 120 × (1 − d / 66). That is 120 at the centre, 60 at 33 blocks and
            // about 11 at 60.
            e.hurt(level.damageSources().explosion(p, p), (float) (120 * (1 - d / 66)));
            // Horizontal push is 4 × (1 − d / 70): 4 at the centre, 2 at 35 blocks. The vertical
            // part is then set to a fixed 1.2.
            Vec3 away = e.position().subtract(at).normalize().scale(4 * (1 - d / 70.0));
            e.setDeltaMovement(away.x, 1.2, away.z);
            e.hurtMarked = true;
            e.igniteForSeconds(6);
        }
        // Power 16, four times vanilla TNT's 4. Fire and block breaking follow the
        // world-destruction rule; with it off the blast has no block interaction.
        level.explode(p, at.x, at.y, at.z, 16f, GalririaRules.worldDestruction(),
                GalririaRules.worldDestruction() ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        // A rising column of explosions
        for (int i = 0; i < 30; i++) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    at.x + (i % 6 - 3) * 6, at.y + i * 2.5, at.z + (i / 6 - 2) * 6, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, at.x, at.y + 20, at.z, 400, 12, 25, 12, 0.08);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 12f, 0.4f);
        for (ServerPlayer near : level.players()) {
            double d = near.position().distanceTo(at);
            // Worked: strength is 1 − d / 400, floored at 0.2. At 100 blocks it is 0.75; at 350
            // blocks, 0.125 is raised to 0.2.
            if (d < 400) PacketDistributor.sendToPlayer(near,
                    new ScreenShakeS2C((float) Math.max(0.2, 1 - d / 400), 80));
        }
    }

    /**
     * CUT FREE (sneak + the Titan Shift): leaves a husk where the titan stood, reverts the
     * player to their own size and puts them at the nape.
     */
    private static void cutFree(ServerPlayer p, Kind kind) {
        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();
        // The nape: behind the look and high up the titan's height.
        Vec3 look = flatLook(p);
        // Worked: for a 15-block titan the nape is 1.05 blocks behind and 12 up. For the Colossal
        // it is 4.2 behind and 48 up.
        Vec3 nape = at.add(look.scale(-kind.height * 0.07)).add(0, kind.height * 0.8, 0);
        // The husk is placed and facing set from the player before revert, while the player is
        // still in form. If create returns null, the cut still proceeds without a husk.
        TitanHuskEntity husk = GalririaEntities.TITAN_HUSK.get().create(level);
        if (husk != null) {
            husk.moveTo(at.x, at.y, at.z, p.yBodyRot, 0);
            husk.setKind(kind);
            level.addFreshEntity(husk);
        }
        ActionFx.send(p, ActionFx.TITAN_CUT, 40);
        Titans.revert(p, kind, false);
        // The size snap happens before the teleport, so the player arrives at the nape at their
        // own size.
        PowerManager.snapToOwnSize(p);
        p.teleportTo(nape.x, nape.y, nape.z);
        level.playSound(null, BlockPos.containing(nape), SoundEvents.SLIME_BLOCK_BREAK,
                SoundSource.PLAYERS, 2.0f, 0.6f);
    }

    /** Ends the titan form. burnt adds weakness and slowness, as when berserk runs out. */
    public static void revert(ServerPlayer p, Kind kind, boolean burnt) {
        PowerData data = p.getData(GalririaAttachments.POWER.get());
        // The form data is only changed when that power's form is active. clearState, the cloud,
        // the sound and graceFall run on every call.
        if (data.formActiveFor(kind.power.id())) {
            data.setToggleFor(kind.power.id(), 0, false);
            PowerManager.setForm(p, false);
            data.setToggleFor(kind.power.id(), 0, false);
            PowerAttributes.apply(p);
            PowerManager.broadcastForm(p);
            PowerManager.sync(p);
        }
        // Removes the State entry, the attribute modifiers and the looping effects, so nothing
        // from the form carries over.
        clearState(p);
        ServerLevel level = p.serverLevel();
        level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 3, p.getZ(), 200, 3, 4, 3, 0.1);
        level.playSound(null, p.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 3.0f, 0.5f);
        if (burnt) {
            // Burnt reverting gives Weakness II for 400 ticks and Slowness II for 200.
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 1));
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 1));
        }
        PowerManager.graceFall(p, 200);
    }

    /** Per-player in-form state, server-side; the int timers count down in ticks. */
    private static final class State {
        /**
         * Ability timers set by use() and counted down one per tick in tick(); any value above 0
         * means the ability is active.
         */
        int harden, berserk, shed, fortress;
        boolean charging;
        /**
         * Ticks until the queued swing resolves; while above 0, input() starts no new swing.
         */
        int windup;
        int windKind; // 1 cross, 2 roundhouse, 3 smash, 4 sweep, 5 stomp
        int cooldownL, cooldownR; // button cooldowns for the attacks
        // Colossal sweep: ticks left and the direction held when it started
        int sweep;
        boolean nape; // guarding the nape: rooted, attacks and abilities locked
        /**
         * A horizontal unit vector taken when the sweep begins, so turning during the 20 ticks
         * does not steer the arc.
         */
        Vec3 sweepLook = Vec3.ZERO;
    }

    /**
     * One entry per player in form, created on demand by use(), input() or tick(). clearState or
     * forget removes it.
     */
    private static final Map<UUID, State> STATE = new ConcurrentHashMap<>();

    /**
     * A player with no State entry counts as not berserk. The same holds for fortress() and shed()
     * below.
     */
    public static boolean berserk(Player p) {
        State s = STATE.get(p.getUUID());
        return s != null && s.berserk > 0;
    }

    public static boolean fortress(Player p) {
        State s = STATE.get(p.getUUID());
        return s != null && s.fortress > 0;
    }

    public static boolean shed(Player p) {
        State s = STATE.get(p.getUUID());
        return s != null && s.shed > 0;
    }

    /**
     * In-form mouse input (button 0 = left, 1 = right): starts an attack's windup, which
     * tick() resolves.
     */
    public static void input(ServerPlayer p, int button, boolean down) {
        // A pure titan only bites.
        if (PureTitan.is(p)) {
            // A pure titan's press goes to PureTitan.devour and releases are ignored; none of the
            // titan swings below run.
            if (down) PureTitan.devour(p);
            return;
        }
        Kind kind = out(p);
        // Ignored while out of form or mid-shift, so no State is created for such players.
        if (kind == null || shifting(p)) return;
        State s = STATE.computeIfAbsent(p.getUUID(), u -> new State());
        if (s.nape) return; // guarding the nape; every attack button is dead
        // The Armoured's right button is held for the charge
        if (kind == Kind.ARMORED && button == 1) {
            // no charging while the fortress holds
            s.charging = down && s.fortress <= 0;
            if (s.charging) ActionFx.send(p, ActionFx.TITAN_CHARGE, 10);
            else ActionFx.stop(p, ActionFx.TITAN_CHARGE);
            return;
        }
        // Only a press starts a swing, and only when no windup, sweep or fortress is active.
        if (!down || s.windup > 0 || s.sweep > 0 || s.fortress > 0) return;
        // Each button has its own cooldown. cooldownL gates button 0 and cooldownR gates button 1.
        if (button == 0 && s.cooldownL > 0 || button == 1 && s.cooldownR > 0) return;
        switch (kind) {
            case ATTACK -> {
                if (button == 0) {
                    ActionFx.send(p, ActionFx.TITAN_PUNCH, 12);
                    // Worked: windup 6 means tick() resolves the punch on the sixth tick after the
                    // press. The 14-tick cooldown counts down over those same ticks, so 8 ticks
                    // remain after the hit.
                    s.windup = 6; s.windKind = 1;
                    // Hardened punches hit harder and break stone in heavyCross, but wait twice as
                    // long: 28 ticks.
                    s.cooldownL = s.harden > 0 ? 28 : 14;
                } else {
                    ActionFx.send(p, ActionFx.TITAN_KICK, 16);
                    s.windup = 8; s.windKind = 2;
                    s.cooldownR = 30;
                }
            }
            // The Armoured's right button returned above, so this smash is reached from the left
            // button.
            case ARMORED -> {
                ActionFx.send(p, ActionFx.TITAN_SMASH, 26);
                s.windup = 18; s.windKind = 3;
                s.cooldownL = 50;
            }
            case COLOSSAL -> {
                if (button == 0) {
                    ActionFx.send(p, ActionFx.TITAN_SWEEP, 60);
                    s.windup = 30; s.windKind = 4;
                    // The sweep's windup is 30 ticks and the swing itself lasts 20 more, inside
                    // the 120-tick cooldown.
                    s.cooldownL = 120;
                } else {
                    ActionFx.send(p, ActionFx.TITAN_STOMP, 40);
                    s.windup = 22; s.windKind = 5;
                    s.cooldownR = 140;
                }
            }
        }
    }

    // ---- attack geometry helpers ----

    private static Vec3 flatLook(Player p) {
        Vec3 l = p.getLookAngle();
        Vec3 f = new Vec3(l.x, 0, l.z);
        // A look almost straight up or down has no usable horizontal part, so +Z is used instead
        // of normalizing a near-zero vector.
        return f.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : f.normalize();
    }

    private static double tall(Player p) {
        // The bounding-box height already includes the player's scale, so swing sizes grow with
        // the titan.
        return p.getBbHeight(); // already scale-adjusted
    }

    private static boolean soft(BlockState s) {
        // Blocks that unhardened swings may break: wood, leaves, dirt, sand, wool, replaceable
        // blocks and anything mineable with a shovel or an axe.
        return s.is(BlockTags.LOGS) || s.is(BlockTags.PLANKS) || s.is(BlockTags.LEAVES)
                || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
                || s.is(BlockTags.MINEABLE_WITH_SHOVEL) || s.is(BlockTags.MINEABLE_WITH_AXE)
                || s.is(BlockTags.WOOL) || s.is(BlockTags.REPLACEABLE);
    }

    private static boolean hard(BlockState s,
                                ServerLevel level, BlockPos q) {
        // Unbreakable blocks report a negative destroy speed and are left alone. So are pickaxe
        // blocks harder than 10.
        float h = s.getDestroySpeed(level, q);
        return h >= 0 && h <= 10 && s.is(BlockTags.MINEABLE_WITH_PICKAXE);
    }

    /** Break blocks in a ball around a point, gamerule-gated. */
    private static void breakAround(ServerLevel level, Vec3 c, double r,
                                    BiPredicate<BlockState, BlockPos> ok,
                                    int limit) {
        // With the world-destruction rule off, no block is touched, and callers still deal their
        // damage.
        if (!GalririaRules.worldDestruction()) return;
        int n = 0;
        // Scans the cube around c and skips block centres outside radius r, giving a ball.
        BlockPos min = BlockPos.containing(c.subtract(r, r, r));
        BlockPos max = BlockPos.containing(c.add(r, r, r));
        for (BlockPos q : BlockPos.betweenClosed(min, max)) {
            if (n >= limit) return;
            if (q.getCenter().distanceToSqr(c) > r * r) continue;
            var s = level.getBlockState(q);
            // Blocks with a block entity are never broken here, so chests and similar keep their
            // contents.
            if (s.isAir() || level.getBlockEntity(q) != null) continue;
            if (!ok.test(s, q)) continue;
            // Only every fourth broken block drops its item (n = 0, 4, 8 …). The limit stops the
            // scan once that many blocks are broken.
            level.destroyBlock(q, n % 4 == 0);
            n++;
        }
    }

    private static void hit(ServerPlayer p, LivingEntity e, float dmg, boolean trueDamage) {
        // Clearing invulnerableTime lets several hits in the same tick all land. This matters in
        // tickSweep, where overlapping boxes can hit one target many times.
        e.invulnerableTime = 0;
        // trueDamage swaps the player-attack source for the magic source.
        e.hurt(trueDamage ? p.damageSources().magic() : p.damageSources().playerAttack(p), dmg);
        if (berserk(p)) e.igniteForSeconds(8);
    }

    // ---- the swings ----

    /**
     * The Attack Titan's left-button punch, ploughing along the look. Hardened, it also
     * breaks stone and deals magic damage.
     */
    private static void heavyCross(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        State s = STATE.get(p.getUUID());
        boolean hardened = s != null && s.harden > 0;
        double t = tall(p);
        // Worked for a 15-block titan: the fist starts 9.3 blocks up and reaches 11.25 blocks. The
        // look is not flattened, so the punch follows the pitch.
        Vec3 from = p.position().add(0, t * 0.62, 0);
        Vec3 dir = p.getLookAngle();
        double reach = t * 0.75;
        // Breaks a ball of radius max(1.5, 10% of height) at each whole block along the reach.
        // Each step has its own limit of 40 blocks.
        for (double d = 1; d <= reach; d += 1.0) {
            Vec3 c = from.add(dir.scale(d));
            breakAround(level, c, Math.max(1.5, t * 0.10),
                    (st, q) -> soft(st) || (hardened && hard(st, level, q)), 40);
        }
        // Hits everything in the box from the fist to the end of the reach, widened by 15% of
        // height. Each target takes 40, or 55 as magic damage when hardened.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, from.add(dir.scale(reach))).inflate(t * 0.15),
                e -> e != p && e.isAlive())) {
            hit(p, e, hardened ? 55 : 40, hardened);
            Vec3 k = dir.scale(2.2);
            // Knockback follows the full look but with a fixed upward 0.6.
            e.setDeltaMovement(k.x, 0.6, k.z);
            e.hurtMarked = true;
        }
        Vec3 c = from.add(dir.scale(reach * 0.8));
        level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 3, 0.5, 0.5, 0.5, 0);
        level.playSound(null, BlockPos.containing(c), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.6f, 0.8f);
        if (hardened) level.playSound(null, BlockPos.containing(c), SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.PLAYERS, 2.0f, 0.6f);
    }

    /** The Attack Titan's right-button sweep, in close; flings smaller targets. */
    private static void roundhouse(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        double t = tall(p);
        Vec3 look = flatLook(p);
        // Worked for a 15-block titan: the kick is centred 4.5 blocks ahead and 3.75 up, with a
        // horizontal radius of 4.95 and a vertical half-height of 4.5.
        Vec3 c = p.position().add(look.scale(t * 0.3)).add(0, t * 0.25, 0);
        double r = t * 0.33;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r, t * 0.3, r),
                e -> e != p && e.isAlive())) {
            hit(p, e, 26, false);
            // Only targets shorter than 40% of the titan's height (6 blocks at 15) are flung, 3.2
            // outward and 0.9 up. Taller ones only take the 26 damage.
            if (e.getBbHeight() < t * 0.4) {
                Vec3 away = e.position().subtract(p.position()).multiply(1, 0, 1).normalize().scale(3.2);
                e.setDeltaMovement(away.x, 0.9, away.z);
                e.hurtMarked = true;
            }
        }
        // The kick clears only leaves and replaceable blocks, within 60% of its radius.
        breakAround(level, c, r * 0.6, (st, q) -> st.is(BlockTags.LEAVES) || st.is(BlockTags.REPLACEABLE), 60);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x, c.y, c.z, 6, r * 0.5, 0.5, r * 0.5, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 3f, 0.4f);
    }

    /** The Attack Titan's roar; at the start of berserk it is only the sound and the effect. */
    private static void roar(ServerPlayer p, double radius, boolean berserkStart) {
        ServerLevel level = p.serverLevel();
        level.playSound(null, p.blockPosition(), GalririaSounds.TITAN_ROAR.get(), SoundSource.PLAYERS, 6f, 1f);
        ActionFx.send(p, ActionFx.TITAN_ROAR, berserkStart ? 50 : 70);
        if (berserkStart) return;
        // weakness and nausea for ten seconds on everyone in range
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(radius), e -> e != p && e.isAlive() && e.distanceTo(p) <= radius)) {
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
            e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0));
        }
        level.sendParticles(ParticleTypes.SONIC_BOOM, p.getX(), p.getEyeY(), p.getZ(), 6, 2, 1, 2, 0);
    }

    /** The Armoured's ground smash, launching everyone close. */
    private static void platedSmash(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        double t = tall(p);
        // Worked for a 15-block titan: the impact is 4.5 blocks ahead with radius 11.25 and
        // vertical reach 6. Each target takes 30 and is thrown 1.6 up with a 0.6 outward push.
        Vec3 c = p.position().add(flatLook(p).scale(t * 0.3));
        double r = t * 0.75;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r, t * 0.4, r),
                e -> e != p && e.isAlive() && e.position().distanceTo(c) <= r)) {
            hit(p, e, 30, false);
            Vec3 away = e.position().subtract(c).normalize().scale(0.6);
            e.setDeltaMovement(away.x, 1.6, away.z);
            e.hurtMarked = true;
        }
        // The radius is truncated to whole blocks for the ring count.
        quakeFx(level, c, (int) r);
        level.playSound(null, BlockPos.containing(c), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 4f, 0.5f);
    }

    private static void quakeFx(ServerLevel level, Vec3 c, int r) {
        BlockState under =
                level.getBlockState(BlockPos.containing(c).below());
        // When the block under the impact is air, dirt is used for the debris particles.
        if (under.isAir()) under = Blocks.DIRT.defaultBlockState();
        // Worked: r = 11 gives rings at 2, 4, 6, 8 and 10, with 10, 20, 30, 40 and 50 points.
        // Points grow with the ring so the spacing stays even.
        for (int ring = 2; ring <= r; ring += 2) {
            for (int i = 0; i < ring * 5; i++) {
                double a = i / (ring * 5.0) * Math.PI * 2;
                level.sendParticles(new BlockParticleOption(
                                ParticleTypes.BLOCK, under),
                        c.x + Math.cos(a) * ring, c.y + 0.2, c.z + Math.sin(a) * ring,
                        2, 0.3, 0.4, 0.3, 0.2);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0, 0, 0, 0);
    }

    /** The Armoured's charge: drives forward, breaking what is ahead and ramming anything in the way. */
    private static void tickCharge(ServerPlayer p, State s) {
        // Runs every tick from tick(); input() alone sets and clears charging.
        if (!s.charging) return;
        ServerLevel level = p.serverLevel();
        Vec3 look = flatLook(p);
        // Horizontal speed is forced to 1.2 along the flat look, and vertical motion is kept so
        // falling still works.
        p.setDeltaMovement(look.x * 1.2, p.getDeltaMovement().y, look.z * 1.2);
        p.hurtMarked = true;
        // The 10-tick charge effect is refreshed every 5 ticks so it does not lapse while the
        // charge runs.
        if (p.tickCount % 5 == 0) ActionFx.send(p, ActionFx.TITAN_CHARGE, 10);
        double w = p.getBbWidth() * 0.6 + 1.0;
        double h = p.getBbHeight();
        // The breaking slab starts 1.5 blocks past the front of the hitbox. It covers the full
        // height, 60% of the width plus 1 to each side, and two layers deep (f = 0 and 1).
        Vec3 front = p.position().add(look.scale(p.getBbWidth() * 0.5 + 1.5));
        if (GalririaRules.worldDestruction()) {
            Vec3 side = new Vec3(-look.z, 0, look.x);
            int broke = 0;
            for (double y = 0.5; y < h; y += 1.0) {
                for (double x = -w; x <= w; x += 1.0) {
                    for (double f = 0; f <= 1.5; f += 1.0) {
                        BlockPos q = BlockPos.containing(front.add(side.scale(x)).add(look.scale(f)).add(0, y, 0));
                        BlockState st = level.getBlockState(q);
                        // Any breakable block goes, not just soft ones. At most 120 blocks break
                        // per tick, and every sixth drops its item.
                        if (!st.isAir() && st.getDestroySpeed(level, q) >= 0 && broke < 120) {
                            level.destroyBlock(q, broke % 6 == 0);
                            broke++;
                        }
                    }
                }
            }
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().move(look.scale(2.0)).inflate(1.0), e -> e != p && e.isAlive())) {
            hit(p, e, 30, false);
            e.setDeltaMovement(look.x * 2.5, 0.8, look.z * 2.5);
            e.hurtMarked = true;
        }
        if (p.tickCount % 4 == 0)
            level.playSound(null, p.blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.PLAYERS, 3f, 0.5f);
    }

    /**
     * The Colossal's sweep: a half-circle swung over 20 ticks around the held direction,
     * clearing trees and killing all but bosses.
     */
    private static void tickSweep(ServerPlayer p, State s) {
        if (s.sweep <= 0) return;
        // Decremented first, so the 20 calls see sweep = 19 down to 0, and frac runs from 0.05 to
        // 1.
        s.sweep--;
        ServerLevel level = p.serverLevel();
        double frac = 1 - s.sweep / 20.0;
        double base = Math.atan2(s.sweepLook.z, s.sweepLook.x);
        // this tick's slice of the arc
        double a0 = base - Math.PI / 2 + Math.PI * Math.max(0, frac - 0.05);
        double a1 = base - Math.PI / 2 + Math.PI * frac;
        // Angle steps of 0.04 rad give about four rays per slice. Radii 6, 8.5 … 36 give 13 points
        // per ray.
        for (double a = a0; a <= a1; a += 0.04) {
            for (double r = 6; r <= 38; r += 2.5) {
                Vec3 c = p.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
                // The break ball sits 6 blocks up at each point and takes only logs, leaves and
                // replaceable blocks, up to 70 per point.
                breakAround(level, c.add(0, 6, 0), 6,
                        (st, q) -> st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES) || st.is(BlockTags.REPLACEABLE), 70);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(c, c).inflate(3, 25, 3), e -> e != p && e.isAlive())) {
                    // The four boss types take 60 per hit. Everything else takes 100000, which is
                    // meant to kill it.
                    if (boss(e)) {
                        hit(p, e, 60, false);
                        continue;
                    }
                    hit(p, e, 100000, false);
                }
            }
        }
        if (s.sweep % 4 == 0)
            level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 6f, 0.3f);
    }

    /**
     * Matches the Ender Dragon, the Wither, the Warden and the Elder Guardian.
     */
    private static boolean boss(LivingEntity e) {
        return e instanceof EnderDragon || e instanceof WitherBoss || e instanceof Warden
                || e instanceof ElderGuardian;
    }

    /**
     * The Colossal's stomp 14 blocks ahead: digs a crater (gamerule-gated), hurts those at
     * the centre, slows everyone around and shakes the screens of players within 120 blocks.
     */
    private static void craterStomp(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 c = p.position().add(flatLook(p).scale(14));
        int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
        // The surface height of the impact column is taken once. The crater and the hit boxes are
        // all measured from this height, as it was before digging.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz);
        if (GalririaRules.worldDestruction()) {
            int r = 9;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d > r) continue;
                    // Worked: depth = round(7 × (1 − (d / 9)²)). It is 7 at the centre, 5 at d =
                    // 4.5 and 0 at the rim, giving a bowl.
                    int depth = (int) Math.round(7 * (1 - d / r * (d / r)));
                    for (int y = top + 2; y >= top - depth; y--) {
                        BlockPos q = new BlockPos(cx + dx, y, cz + dz);
                        var s = level.getBlockState(q);
                        // Unbreakable blocks and blocks with block entities are kept. The rest are
                        // set to air with flag 2, which updates clients without dropping items.
                        if (s.isAir() || s.getDestroySpeed(level, q) < 0 || level.getBlockEntity(q) != null) continue;
                        level.setBlock(q, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
        Vec3 ground = new Vec3(c.x, top, c.z);
        // Those in the 20 × 24 × 20 box around the impact take 50. A wider 48 × 64 × 48 box gets
        // Slowness III for 200 ticks.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(ground, ground).inflate(10, 12, 10),
                e -> e != p && e.isAlive())) hit(p, e, 50, false);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(ground, ground).inflate(24, 32, 24),
                e -> e != p && e.isAlive())) {
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 2));
        }
        quakeFx(level, ground, 12);
        level.playSound(null, BlockPos.containing(ground), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 8f, 0.3f);
        for (ServerPlayer near : level.players()) {
            if (near.position().distanceTo(ground) < 120)
                PacketDistributor.sendToPlayer(near, new ScreenShakeS2C(0.7f, 30));
        }
    }

    // ---- attribute modifiers (namespaced, cleanly removed) ----

    private static final ResourceLocation HARDEN_SPEED = id("harden_speed");
    private static final ResourceLocation SHED_SPEED = id("shed_speed");
    private static final ResourceLocation FORTRESS_SPEED = id("fortress_speed");
    private static final ResourceLocation FORTRESS_JUMP = id("fortress_jump");
    private static final ResourceLocation SPRINT_SPEED = id("sprint_speed");

    private static ResourceLocation id(String s) {
        // Gives each modifier a fixed id under the galriria namespace, so set() and clearState()
        // can find and remove it later.
        return ResourceLocation.fromNamespaceAndPath("galriria", "titan/" + s);
    }

    private static void set(ServerPlayer p, Holder<Attribute> a,
                            ResourceLocation id, double amount) {
        // A player without this attribute is left as is.
        AttributeInstance inst = p.getAttribute(a);
        if (inst == null) return;
        // Any modifier with this id is removed first, so calling again replaces the old amount
        // instead of stacking.
        inst.removeModifier(id);
        // ADD_MULTIPLIED_TOTAL scales the whole value: positive amount = more,
        // negative = less, 0 = reverted.
        if (amount != 0) inst.addTransientModifier(new AttributeModifier(
                id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void clearState(ServerPlayer p) {
        // Removing the entry resets every timer, windup, cooldown, charge, sweep and nape guard at
        // once.
        STATE.remove(p.getUUID());
        set(p, Attributes.ATTACK_SPEED, HARDEN_SPEED, 0);
        set(p, Attributes.MOVEMENT_SPEED, SHED_SPEED, 0);
        set(p, Attributes.MOVEMENT_SPEED, FORTRESS_SPEED, 0);
        set(p, Attributes.JUMP_STRENGTH, FORTRESS_JUMP, 0);
        set(p, Attributes.MOVEMENT_SPEED, SPRINT_SPEED, 0);
        // Stops every looping titan effect that can still be showing, including steam and the nape
        // guard.
        for (int k : new int[]{ActionFx.TITAN_HARDEN, ActionFx.TITAN_BERSERK, ActionFx.TITAN_SHED,
                ActionFx.TITAN_FORTRESS, ActionFx.TITAN_CHARGE, ActionFx.TITAN_STEAM, ActionFx.TITAN_NAPE}) {
            ActionFx.stop(p, k);
        }
    }

    // ---- per-tick ----

    /** Regeneration for titan holders out of form; the whole in-form state while out. */
    public static void tick(ServerPlayer p, Power power) {
        // Every 100 ticks the holder's titan kind is passed to TitanPaths.claimed, in or out of
        // form.
        if (p.tickCount % 100 == 0) {
            Kind owned = kindOf(power);
            if (owned != null) TitanPaths.claimed(p, owned);
        }
        // The shift advances before out() is read, so on the tick the form takes hold, the rest of
        // this method already runs in form.
        tickShift(p);
        Kind kind = out(p);
        State s = STATE.get(p.getUUID());
        if (kind == null) {
            // Out of form, any State left over is cleared, along with its modifiers and effects.
            if (s != null) clearState(p);
            if (kindOf(power) != null && p.tickCount % 40 == 0) {
                p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false, true));
            }
            return;
        }
        ServerLevel level = p.serverLevel();
        // steam wisps off the form
        if (p.tickCount % 3 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + p.getBbHeight() * 0.7, p.getZ(),
                    kind == Kind.COLOSSAL ? 6 : 2, p.getBbWidth() * 0.4, p.getBbHeight() * 0.2, p.getBbWidth() * 0.4, 0.02);
        }
        // A player who came into form through the shift has no State yet; it is made here.
        if (s == null) { s = new State(); STATE.put(p.getUUID(), s); }
        if (s.cooldownL > 0) s.cooldownL--;
        if (s.cooldownR > 0) s.cooldownR--;
        // windup resolution
        if (s.windup > 0 && --s.windup == 0) {
            switch (s.windKind) {
                case 1 -> heavyCross(p);
                case 2 -> roundhouse(p);
                case 3 -> platedSmash(p);
                case 4 -> { s.sweep = 20; s.sweepLook = flatLook(p); }
                case 5 -> craterStomp(p);
                default -> {}
            }
        }
        // guarding the nape roots the player
        if (s.nape) {
            p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0);
            p.hurtMarked = true;
            if (p.tickCount % 10 == 0) ActionFx.send(p, ActionFx.TITAN_NAPE, 20);
        }
        // sprint speed boost, off while guarding the nape
        if (kind != Kind.COLOSSAL) {
            AttributeInstance sp = p.getAttribute(Attributes.MOVEMENT_SPEED);
            boolean want = p.isSprinting() && !s.nape;
            // The modifier is only changed when wanted and present differ, so no add or remove
            // happens every tick. Worked: 0.75 means +75% speed while sprinting.
            if (sp != null && want != sp.hasModifier(SPRINT_SPEED))
                set(p, Attributes.MOVEMENT_SPEED, SPRINT_SPEED, want ? 0.75 : 0);
        }
        // an active Colossal sweep
        tickSweep(p, s);
        // the Armoured's charge
        tickCharge(p, s);
        // ability timers and their modifiers
        if (s.harden > 0 && --s.harden == 0) set(p, Attributes.ATTACK_SPEED, HARDEN_SPEED, 0);
        if (s.shed > 0 && --s.shed == 0) set(p, Attributes.MOVEMENT_SPEED, SHED_SPEED, 0);
        if (s.fortress > 0) {
            // Fortress roots the player like the nape guard, letting only downward motion through.
            p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0);
            p.hurtMarked = true;
            if (--s.fortress == 0) {
                set(p, Attributes.MOVEMENT_SPEED, FORTRESS_SPEED, 0);
                set(p, Attributes.JUMP_STRENGTH, FORTRESS_JUMP, 0);
            }
        }
        if (s.berserk > 0) {
            // Berserk heals 2 health every third tick, about 13 per second, and keeps the player
            // from burning.
            if (p.tickCount % 3 == 0) p.heal(2f);
            level.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + p.getBbHeight() * 0.5,
                    p.getZ(), 10, p.getBbWidth() * 0.4, p.getBbHeight() * 0.4, p.getBbWidth() * 0.4, 0.05);
            p.clearFire();
            if (--s.berserk == 0) {
                // berserk spent: forced out of form, slot 0 on a 60s cooldown
                revert(p, kind, true);
                p.getData(GalririaAttachments.POWER.get()).setCooldown(0, 1200);
                PowerManager.sync(p);
                return;
            }
        }

        if (kind == Kind.COLOSSAL) {
            // Fire is cleared each tick, while refuses() blocks fire damage.
            p.clearFire(); // the Colossal does not burn
            colossalStep(p, level);
            steam(p, level);
        }
    }

    /**
     * The Colossal's footsteps: every 8 ticks of walking on the ground, dirt, grass and stone
     * under the feet turn to cobblestone (gamerule-gated) and anyone close is hurt.
     */
    private static void colossalStep(ServerPlayer p, ServerLevel level) {
        // The step needs the player on the ground and moving at least √0.002 ≈ 0.045 blocks per
        // tick horizontally.
        if (!p.onGround() || p.getDeltaMovement().horizontalDistanceSqr() < 0.002) return;
        if (p.tickCount % 8 != 0) return; // the footprint, not every tick
        BlockPos at = p.blockPosition();
        if (GalririaRules.worldDestruction()) {
            // Turns dirt, grass and overworld stone to cobblestone in the 7 × 7 area one and two
            // blocks below the feet.
            for (BlockPos q : BlockPos.betweenClosed(at.offset(-3, -2, -3), at.offset(3, -1, 3))) {
                var st = level.getBlockState(q);
                if (st.is(BlockTags.DIRT)
                        || st.is(Blocks.GRASS_BLOCK)
                        || st.is(BlockTags.BASE_STONE_OVERWORLD)) {
                    level.setBlock(q, Blocks.COBBLESTONE.defaultBlockState(), 2);
                }
            }
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at).inflate(5, 3, 5), e -> e != p && e.isAlive())) {
            hit(p, e, 30, false);
        }
        level.playSound(null, at, SoundEvents.RAVAGER_STEP, SoundSource.PLAYERS, 5f, 0.3f);
    }

    private static void steam(ServerPlayer p, ServerLevel level) {
        PowerData data = p.getData(GalririaAttachments.POWER.get());
        // The steam toggle lives in the slot where COL_STEAM sits in the Colossal's list. If it is
        // not listed, indexOf gives −1 and nothing runs.
        int slot = Power.COLOSSAL_TITAN.abilities().indexOf(PowerAbility.COL_STEAM);
        if (slot < 0 || !data.toggleFor(Power.COLOSSAL_TITAN.id(), slot)) return;
        // upkeep: 6 exhaustion every 10 ticks; the steam shuts off when food runs out
        if (p.tickCount % 10 == 0) {
            ActionFx.send(p, ActionFx.TITAN_STEAM, 20);
            p.causeFoodExhaustion(6.0f);
        }
        // Once food reaches 0, the toggle is switched off and synced, so the steam stops until
        // turned on again.
        if (p.getFoodData().getFoodLevel() <= 0) {
            data.setToggleFor(Power.COLOSSAL_TITAN.id(), slot, false);
            ActionFx.stop(p, ActionFx.TITAN_STEAM);
            PowerManager.sync(p);
            return;
        }
        level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 8, p.getZ(), 40, 15, 10, 15, 0.1);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, p.getX(), p.getY() + 20, p.getZ(), 10, 8, 8, 8, 0.05);
        // The effects on others run only every fifth tick; the particles above run every tick.
        if (p.tickCount % 5 != 0) return;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(30), e -> e != p && e.isAlive() && e.distanceTo(p) <= 30)) {
            e.addEffect(new MobEffectInstance(
                    MobEffects.BLINDNESS, 40, 0));
            // the steam wears their armour, burns them and pushes them away
            for (EquipmentSlot slotE : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack worn = e.getItemBySlot(slotE);
                // Each damageable armour piece loses 6 durability per pulse, and empty slots are
                // skipped.
                if (!worn.isEmpty() && worn.isDamageableItem()) worn.hurtAndBreak(6, e, slotE);
            }
            e.hurt(level.damageSources().inFire(), 2.0f);
            // The push is horizontal and away from the Colossal, 1.4 out and 0.4 up, on top of 2
            // fire damage.
            Vec3 away = e.position().subtract(p.position()).multiply(1, 0, 1).normalize().scale(1.4);
            e.setDeltaMovement(away.x, 0.4, away.z);
            e.hurtMarked = true;
        }
    }

    // ---- damage and cleanup ----

    /** Whether a titan (or a player mid-shift) refuses this damage. */
    public static boolean refuses(Player p, DamageSource source) {
        // The shift refuses every damage source until SHIFTING drops the entry at tick 20.
        if (shifting(p)) return true; // the shift cannot be interrupted
        Kind kind = out(p);
        if (kind == null) return false;
        // Fortress refuses every damage source.
        if (fortress(p)) return true;
        // The Armoured's plating stops arrows; after shedding it, only arrows from in front
        if (kind == Kind.ARMORED && source.getDirectEntity() instanceof AbstractArrow arrow) {
            if (!shed(p)) return true;
            // Worked: the vector to the arrow is flattened and dotted with the look. A positive
            // result means the arrow is in front and is stopped; arrows from the side (0) or
            // behind get through once shed.
            Vec3 from = arrow.position().subtract(p.position()).multiply(1, 0, 1);
            return from.dot(flatLook(p)) > 0;
        }
        // The Colossal is immune to fire
        if (kind == Kind.COLOSSAL && source.is(DamageTypeTags.IS_FIRE)) return true;
        // So is the Attack Titan while berserk
        if (kind == Kind.ATTACK && berserk(p) && source.is(DamageTypeTags.IS_FIRE)) return true;
        return false;
    }

    /**
     * Drops both per-player maps for this UUID without touching attributes or effects, since those
     * belong to the player.
     */
    public static void forget(UUID id) {
        STATE.remove(id);
        SHIFTING.remove(id);
    }
}
