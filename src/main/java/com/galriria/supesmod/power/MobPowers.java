package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.AlienEntity;
import com.galriria.supesmod.entity.BlastProjectile;
import com.galriria.supesmod.entity.InheritorEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gives mobs a super power: they get its passives as attribute modifiers, heal at its regeneration rate, and in
 * combat use one of its abilities on a cooldown.
 *
 * <p>No per-power data is hand-written: {@link #act} reads an ability's {@link PowerAbility.Type} and id words,
 * {@link #element} reads the power's category and id words.
 *
 * <p>The power id and its strength are stored in the entity's
 * {@linkplain LivingEntity#getPersistentData persistent data}, so they survive save and load.
 */
public final class MobPowers {

    private static final String KEY = "galriria_mob_power";
    private static final String STRENGTH = "galriria_mob_strength";

    private MobPowers() {
    }

    /** The master switch. Off by default, so every mob stays vanilla until it is turned on. */
    private static boolean enabled = false;

    /** Percent chance a mob gains a power (0-100). */
    private static int chance = 5;

    /** Whether mob powers are active at all. */
    public static boolean enabled() {
        return enabled;
    }

    /** Turns mob powers on/off. */
    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /** The current power chance, percent. */
    public static int chance() {
        return chance;
    }

    /** Sets the power chance, percent, clamped to 0-100. */
    public static void setChance(int value) {
        chance = Math.max(0, Math.min(100, value));
    }

    /** Ids of the powers a mob can be given. */
    private static final List<String> POOL_IDS = List.of(
            "stockpile", "fa_jin", "danger_sense", "engine", "float", "erasure", "shock_absorption", "explosion",
            "search", "flame", "ice", "half_cold_half_hot", "smokescreen", "gearshift", "blackwhip", "bone_claws",
            "cyclops", "intangibility", "steel_skin", "weather", "adaptation", "cryokinesis", "magneto", "rogue",
            "nightcrawler", "cellular_regeneration", "electricity", "reality_manipulation", "soldier_boy", "telepath",
            "telekinesis", "gambit", "speedforce", "negative_speedforce", "fire_storm", "cicada", "sandman", "arachnid",
            "osmosian", "hulk", "red_hulk", "abomination");

    /** {@link #POOL_IDS} resolved to {@link Power}s, once, on first use. */
    private static List<Power> pool;

    private static List<Power> pool() {
        if (pool == null) {
            List<Power> out = new ArrayList<>();
            // Ids with no matching Power are skipped, so the pool can be shorter than the id list.
            for (String id : POOL_IDS) Power.byId(id).ifPresent(out::add);
            pool = out;
        }
        return pool;
    }

    /** One power drawn at random from the whole pool. */
    public static Power random(RandomSource rng) {
        List<Power> p = pool();
        // The pool must not be empty: nextInt throws on a bound of zero.
        return p.get(rng.nextInt(p.size()));
    }

    /** The power this mob wields, if any. */
    public static Optional<Power> of(LivingEntity e) {
        // Players never hold a mob power. An inheritor's power always comes from its titan,
        // whatever its persistent data says.
        if (e == null || e instanceof Player) return Optional.empty();
        if (e instanceof InheritorEntity inheritor) return Optional.of(inheritor.titan().power);
        String id = e.getPersistentData().getString(KEY);
        // A missing key reads as an empty string, meaning no power; an id that no longer resolves
        // also yields none.
        return id.isEmpty() ? Optional.empty() : Power.byId(id);
    }

    /**
     * Grants {@code power} to {@code mob}: stores its id and strength, applies its passives scaled by
     * {@code strength}, and heals the mob to its new max health.
     */
    public static void give(Mob mob, Power power, float strength) {
        CompoundTag tag = mob.getPersistentData();
        tag.putString(KEY, power.id());
        tag.putFloat(STRENGTH, strength);
        // Passives go on before healing so the heal fills the new maximum health, including any
        // health bonus.
        applyPassives(mob, power, strength);
        mob.setHealth(mob.getMaxHealth());
    }

    /**
     * Strips a mob's power and undoes its passives, returning the power it had.
     */
    public static Optional<Power> take(LivingEntity e) {
        if (e instanceof InheritorEntity inheritor) {
            // An inheritor's power comes from its titan; stripping empties the inheritor instead.
            Power titan = inheritor.titan().power;
            inheritor.emptied();
            return Optional.of(titan);
        }
        Optional<Power> had = of(e);
        if (had.isPresent()) {
            e.getPersistentData().remove(KEY);
            clearPassives(e);
            // Undoes the no-gravity flag that flight in tick() may have set.
            e.setNoGravity(false);
            // Clearing passives can lower max health, so current health is cut down to fit.
            if (e.getHealth() > e.getMaxHealth()) e.setHealth(e.getMaxHealth());
        }
        return had;
    }

    /**
     * The strength this entity was given; {@code 1} when none is stored.
     */
    public static float strength(LivingEntity e) {
        CompoundTag tag = e.getPersistentData();
        return tag.contains(STRENGTH) ? tag.getFloat(STRENGTH) : 1f;
    }

    // -- Passives ------------------------------------------------------------

    /**
     * A stable modifier id per passive slot, so {@link #clearPassives} can find and remove them.
     */
    private static ResourceLocation passiveId(int i) {
        // The id depends only on the slot index, so the same slot of any power reuses the same id.
        return ResourceLocation.fromNamespaceAndPath("galriria", "mob_power/" + i);
    }

    /**
     * Applies each of the power's attribute specs as a permanent modifier, its amount scaled by {@code strength}.
     */
    private static void applyPassives(LivingEntity e, Power power, float strength) {
        // Clearing first frees every slot id, so giving a power again replaces its modifiers
        // rather than stacking a second set.
        clearPassives(e);
        int i = 0;
        for (Power.AttrSpec spec : power.attributes()) {
            AttributeInstance inst = e.getAttribute(spec.attribute());
            if (inst != null) {
                inst.addPermanentModifier(new AttributeModifier(
                        passiveId(i), spec.amount() * strength, spec.operation()));
            }
            // The index advances even when the mob lacks the attribute, so a slot id always
            // matches the spec's position in the list.
            i++;
        }
    }

    private static void clearPassives(LivingEntity e) {
        // Which attributes were touched is not stored, so every registered attribute is scanned.
        for (Holder.Reference<Attribute> holder : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            AttributeInstance inst = e.getAttribute(holder);
            if (inst == null) continue;
            // Iterates over a copy because modifiers are removed during the loop.
            for (AttributeModifier m : new ArrayList<>(inst.getModifiers())) {
                // Matching on namespace and path prefix removes every slot, however many the
                // previous power used.
                if (m.id().getNamespace().equals("galriria") && m.id().getPath().startsWith("mob_power/")) {
                    inst.removeModifier(m.id());
                }
            }
        }
    }

    // -- Moveset: derived from the wired ability data ------------------------

    /** What an ability <em>does</em>, as far as a mob can act on it. */
    enum Act {BLAST, BEAM, SLAM, DASH, BURST, GRAB, BUFF, GUARD, FLIGHT, MELEE}

    /** The element an ability strikes with. */
    enum Element {ENERGY, FIRE, ICE, ELECTRIC, SONIC, GAMMA, DARK}

    /**
     * Implemented by mobs whose powers can be suppressed; {@link #tick} checks it every tick.
     */
    public interface Dampened {
        boolean powersDampened();
    }

    private static boolean any(String id, String... keys) {
        for (String k : keys) if (id.contains(k)) return true;
        return false;
    }

    /** What an ability does for a mob, read from its id words and type. */
    static Act act(PowerAbility a) {
        String id = a.id();
        // Checks run in order and the first match wins, so an id holding words from two lists
        // takes the earlier act: one with both "beam" and "blast" is a BEAM. Words match as
        // substrings anywhere in the id.
        if (any(id, "flight", "fly", "float", "conqueror", "velocity", "mobility")) return Act.FLIGHT;
        if (any(id, "beam", "vision", "optic", "laser", "breath", "repulsor", "torrent")) return Act.BEAM;
        if (any(id, "blast", "bolt", "shot", "projectile", "fireball", "ball", "missile", "throw", "howitzer",
                "discharge", "spike", "meteor", "arsenal", "ordnance", "photon_blast", "sword")) return Act.BLAST;
        if (any(id, "smash", "slam", "ground", "leap", "crater", "quake", "terrain", "worldbreaker", "impact",
                "clobber", "juggernaut", "stomp", "strike", "punch", "heavy_blow", "combo", "barrage")) return Act.SLAM;
        if (any(id, "dash", "blink", "phase", "slide", "traversal", "zip", "travel", "launch", "propulsion", "speed",
                "portal", "charge", "shift")) return Act.DASH;
        if (any(id, "nova", "burst", "pulse", "field", "wall", "glacier", "avalanche", "haze", "smoke", "crowd", "emp",
                "freeze", "clap", "shockwave", "sweep", "storm", "surge", "vent", "hellfire", "glacial", "ultimate",
                "flare", "bomb", "manipulation", "weather")) return Act.BURST;
        if (any(id, "grab", "pull", "yank", "whip", "bind", "grip", "constrict", "seize", "hug", "tendril", "web",
                "control", "crush")) return Act.GRAB;
        if (any(id, "shield", "defense", "forcefield", "invisib", "guard", "armour", "absorb", "aegis", "dome")) return Act.GUARD;
        // TOGGLE abilities become BUFF only when no earlier word list matched.
        if (a.type() == PowerAbility.Type.TOGGLE
                || any(id, "form", "transform", "claws", "cowling", "overdrive", "flame_on", "fists", "binary",
                "strength", "rage", "might", "berserk", "unbound")) return Act.BUFF;
        // Anything unmatched falls back to a plain hit.
        return Act.MELEE;
    }

    /** The element an ability strikes with, read from its own id words first and only then from its power. */
    static Element element(Power power, PowerAbility a) {
        // The space keeps a word from matching across the end of the ability id and the start of
        // the power id.
        String id = a.id() + " " + power.id();
        // The ability's own words win over the power's category.
        if (any(a.id(), "frost", "ice", "cryo", "glaci", "freeze", "avalanche")) return Element.ICE;
        if (any(a.id(), "laser", "heat", "flame", "fire", "hell", "burn", "nova", "explosion"))
            return Element.FIRE;
        if (any(a.id(), "sonic", "clap")) return Element.SONIC;
        // The category is read only after the ability's own ice, fire and sonic words, so a gamma
        // ability named for fire stays FIRE.
        if (power.category() == PowerCategory.GAMMA) return Element.GAMMA;
        // Otherwise the words of the ability and power ids together decide.
        if (any(id, "ice", "cryo", "frost")) return Element.ICE;
        if (any(id, "flame", "fire", "torch", "explosion", "engine", "half_cold")) return Element.FIRE;
        if (any(id, "electric", "weather", "shock", "magneto", "gambit", "speedforce")) return Element.ELECTRIC;
        if (any(id, "blackwhip", "smoke", "negative", "symbiote")) return Element.DARK;
        return Element.ENERGY;
    }

    /**
     * The abilities a mob with this power fights with: Viltrumites use their pure kit, every other power its own
     * abilities.
     */
    static List<PowerAbility> kit(Power power) {
        if (power == Power.VILTRUMITE) return Viltrumite.PURE_KIT;
        return power.abilities();
    }

    /** Ticks until each mob may act again. */
    private static final Map<UUID, Integer> COOLDOWN = new ConcurrentHashMap<>();

    /** Who the mob fights: its target first, else a recent nearby attacker. */
    private static LivingEntity foe(Mob mob) {
        LivingEntity t = mob.getTarget();
        if (t != null && t.isAlive()) return t;
        LivingEntity hurt = mob.getLastHurtByMob();
        // A past attacker still counts for 600 ticks (30 seconds) after the last hit, and only
        // within 32 blocks.
        if (hurt != null && hurt.isAlive() && mob.tickCount - mob.getLastHurtByMobTimestamp() < 600
                && mob.distanceTo(hurt) < 32) return hurt;
        return null;
    }

    /**
     * Ticks a powered mob: ambient glow, its regeneration rate as real healing, flight toward its foe, and an
     * ability use on a cooldown.
     */
    public static void tick(Mob mob) {
        Power power = of(mob).orElse(null);
        // Nothing runs on the client side.
        if (power == null || !(mob.level() instanceof ServerLevel level)) return;
        float mult = strength(mob);
        // The glow is sent every 8 ticks.
        if (mob.tickCount % 8 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5,
                    mob.getZ(), 2, mob.getBbWidth() * 0.6, mob.getBbHeight() * 0.4, mob.getBbWidth() * 0.6, 0.01);
        }
        // Regeneration rate drives how often it heals (its amount scaled by how strong this roll came out too).
        int regen = power.regenLevel() > 0 ? power.regenLevel()
                : power == Power.CELLULAR_REGENERATION ? 4 : 0;
        if (regen > 0 && mob.getHealth() < mob.getMaxHealth()
                && mob.tickCount % Math.max(4, 50 >> Math.min(4, regen - 1)) == 0) {
            // Below level 16 the amount is always 1 before scaling, so a strength of 1.5 heals 1.5
            // per heal.
            mob.heal(Math.max(1f, regen / 16f) * mult);
        }
        // A dampened mob neither flies nor uses abilities.
        boolean dampened = mob instanceof Dampened d && d.powersDampened();

        List<PowerAbility> kit = kit(power);
        LivingEntity foe = foe(mob);
        // A power can fly when any ability in its kit reads as FLIGHT.
        boolean flies = !dampened && kit.stream().anyMatch(a -> act(a) == Act.FLIGHT);
        if (flies && foe != null) {
            mob.setNoGravity(true);
            // Hover just above the foe: fly toward that point when far, drift to a stop when close.
            Vec3 want = foe.position().add(0, foe.getBbHeight() + 0.5, 0);
            Vec3 to = want.subtract(mob.position());
            double gap = to.length();
            // Far off, the speed grows with the gap: 10 blocks gives 0.18 + 0.2 = 0.38 per tick,
            // and from 21 blocks it is capped at 0.6. Within 3 blocks the current velocity shrinks
            // to 60% each tick.
            Vec3 velocity = gap > 3.0 ? to.normalize().scale(Math.min(0.6, 0.18 + gap * 0.02))
                    : mob.getDeltaMovement().scale(0.6);
            mob.setDeltaMovement(velocity);
            // Makes the server send the new velocity to clients.
            mob.hurtMarked = true;
            mob.getLookControl().setLookAt(foe);
            // Clears accumulated fall so that landing after a hover deals no fall damage.
            mob.fallDistance = 0;
        } else if (mob.isNoGravity() && (foe == null || dampened)) {
            mob.setNoGravity(false);
        }

        if (dampened) return;
        if (foe == null || kit.isEmpty()) return;
        // The cooldown only counts down on ticks that reach here, so it pauses while the mob is
        // dampened, has no foe or has an empty kit.
        int cd = COOLDOWN.getOrDefault(mob.getUUID(), 0);
        if (cd > 0) {
            COOLDOWN.put(mob.getUUID(), cd - 1);
            return;
        }

        double dist = mob.distanceTo(foe);
        List<PowerAbility> usable = new ArrayList<>();
        for (PowerAbility a : kit) {
            boolean ok = switch (act(a)) {
                // Ranged moves need 3 to 28 blocks and a clear view, close moves under 6, dashes 5
                // to 30; buffs and guards fit any range.
                case BLAST, BEAM -> dist > 3 && dist < 28 && mob.hasLineOfSight(foe);
                case SLAM, MELEE, BURST, GRAB -> dist < 6;
                case DASH -> dist > 5 && dist < 30;
                case BUFF, GUARD -> true;
                // Flight is handled by the hovering above, never picked as a move.
                case FLIGHT -> false;
            };
            if (ok) usable.add(a);
        }
        if (usable.isEmpty()) return;

        // Every usable ability has the same chance of being picked.
        PowerAbility a = usable.get(mob.getRandom().nextInt(usable.size()));
        use(mob, level, power, a, foe, mult);
        // The next use waits 30 to 69 ticks, about 1.5 to 3.5 seconds.
        COOLDOWN.put(mob.getUUID(), 30 + mob.getRandom().nextInt(40));
    }

    /** Performs one ability of a power against the foe, scaled by {@code mult}. */
    private static void use(Mob mob, ServerLevel level, Power power, PowerAbility a, LivingEntity foe, float mult) {
        Element el = element(power, a);
        mob.getLookControl().setLookAt(foe);

        // Aliens pay energy for every ability use.
        if (mob instanceof AlienEntity alien) alien.spend(18f);

        switch (act(a)) {
            case BLAST -> {
                BlastType type = el == Element.FIRE ? BlastType.FLAME : el == Element.ICE ? BlastType.CRYO : BlastType.ENERGY;
                BlastProjectile shot = new BlastProjectile(level, mob, type, 0.25f * mult);
                Vec3 to = foe.getEyePosition().subtract(mob.getEyePosition()).normalize();
                shot.shoot(to.x, to.y, to.z, 1.6f, 2f);
                level.addFreshEntity(shot);
                sound(mob, SoundEvents.BLAZE_SHOOT, 1.2f);
            }
            case BEAM -> {
                Vec3 from = mob.getEyePosition();
                // Aims a little below the foe's eyes.
                Vec3 end = foe.getEyePosition().add(0, -0.3, 0);
                Vec3 step = end.subtract(from);
                // Three particles per block: a foe 10 blocks away gets 30 steps and 31 particles.
                int steps = (int) (step.length() * 3);
                ParticleOptions particles = particle(el);
                for (int i = 0; i <= steps; i++) {
                    Vec3 point = from.add(step.scale((double) i / steps));
                    level.sendParticles(particles, point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0);
                }
                hit(mob, foe, 6f * mult, el);
                sound(mob, el == Element.ICE ? SoundEvents.POWDER_SNOW_STEP : SoundEvents.BEACON_ACTIVATE, 1.4f);
            }
            case SLAM -> {
                Vec3 to = foe.position().subtract(mob.position());
                // The leap covers a quarter of the horizontal gap with a fixed upward push, while
                // the area damage lands at the foe, not at the mob.
                mob.setDeltaMovement(to.x * 0.25, 0.55, to.z * 0.25);
                mob.hurtMarked = true;
                aoe(mob, level, foe.position(), 3.5, 8f * mult, el, 0.9);
                level.sendParticles(ParticleTypes.EXPLOSION, foe.getX(), foe.getY(), foe.getZ(), 1, 0, 0, 0, 0);
                sound(mob, SoundEvents.GENERIC_EXPLODE.value(), 0.8f);
            }
            case DASH -> {
                Vec3 to = foe.position().subtract(mob.position()).normalize();
                // Lands 1.6 blocks short of the foe on the line from the mob, at the foe's height.
                Vec3 at = foe.position().subtract(to.scale(1.6));
                level.sendParticles(particle(el), mob.getX(), mob.getY() + 1, mob.getZ(), 20, 0.3, 0.5, 0.3, 0.05);
                mob.teleportTo(at.x, foe.getY(), at.z);
                level.sendParticles(particle(el), at.x, foe.getY() + 1, at.z, 20, 0.3, 0.5, 0.3, 0.05);
                hit(mob, foe, 4f * mult, el);
                sound(mob, SoundEvents.ENDERMAN_TELEPORT, 1.3f);
            }
            case BURST -> {
                aoe(mob, level, mob.position(), 5, 5f * mult, el, 1.2);
                level.sendParticles(particle(el), mob.getX(), mob.getY() + 1, mob.getZ(), 60, 2.0, 0.6, 2.0, 0.1);
                sound(mob, el == Element.SONIC ? SoundEvents.WARDEN_SONIC_BOOM : SoundEvents.GENERIC_EXPLODE.value(), 1f);
            }
            case GRAB -> {
                // The foe is pulled toward the mob at 0.9 with a small lift.
                Vec3 pull = mob.position().subtract(foe.position()).normalize().scale(0.9);
                foe.setDeltaMovement(pull.x, 0.25, pull.z);
                foe.hurtMarked = true;
                foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
                hit(mob, foe, 3f * mult, el);
                sound(mob, SoundEvents.FISHING_BOBBER_RETRIEVE, 0.8f);
            }
            case BUFF -> {
                // Strength 1 or more gives level II effects, anything lower level I.
                int amp = mult >= 1f ? 1 : 0;
                mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, amp));
                mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, amp));
                if (el == Element.FIRE) mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0));
                level.sendParticles(particle(el), mob.getX(), mob.getY() + 1, mob.getZ(), 30, 0.4, 0.8, 0.4, 0.05);
                sound(mob, SoundEvents.EVOKER_CAST_SPELL, 1f);
            }
            case GUARD -> {
                if (any(a.id(), "invisib", "phase"))
                    mob.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100, 0));
                mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, mult >= 1f ? 1 : 0));
                level.sendParticles(ParticleTypes.ENCHANT, mob.getX(), mob.getY() + 1, mob.getZ(), 30, 0.5, 0.8, 0.5, 0.2);
                sound(mob, SoundEvents.SHIELD_BLOCK, 1f);
            }
            case FLIGHT -> {
                // Flight is never picked as a usable move, so there is nothing to do here.
            }
            case MELEE -> {
                hit(mob, foe, 5f * mult, el);
                mob.swing(InteractionHand.MAIN_HAND);
            }
        }
    }

    /** Damages and shoves everything in a radius, except other powered mobs that are not fighting this one. */
    private static void aoe(Mob mob, ServerLevel level, Vec3 at, double r, float dmg, Element el, double push) {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r),
                candidate -> candidate != mob && candidate.isAlive() && candidate.position().distanceTo(at) <= r)) {
            // Other powered mobs are spared unless they are targeting this mob; unpowered mobs are
            // always hit.
            if (e instanceof Mob other && of(other).isPresent() && other.getTarget() != mob) continue;
            hit(mob, e, dmg, el);
            // An entity exactly at the centre gets a zero push direction and only the upward
            // shove.
            Vec3 away = e.position().subtract(at).normalize().scale(push);
            e.setDeltaMovement(e.getDeltaMovement().add(away.x, 0.35, away.z));
            e.hurtMarked = true;
        }
    }

    /** Deals the damage, then the element's extra effect. */
    private static void hit(Mob mob, LivingEntity e, float dmg, Element el) {
        // Sonic hits use the sonic boom damage source; every other element is a plain mob attack.
        DamageSource src = el == Element.SONIC ? mob.damageSources().sonicBoom(mob)
                : mob.damageSources().mobAttack(mob);
        e.hurt(src, dmg);
        switch (el) {
            case FIRE -> e.igniteForSeconds(4f);
            case ICE -> {
                // Slow the target and add freeze ticks, capped a little past the freezing threshold.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
                // Each hit adds 80 frozen ticks, capped 60 ticks past the freezing threshold.
                e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 60, e.getTicksFrozen() + 80));
            }
            case ELECTRIC -> {
                // One hit in four calls down a lightning bolt that is only visual, so it adds no
                // damage or fire of its own.
                if (mob.getRandom().nextInt(4) == 0 && mob.level() instanceof ServerLevel sl) {
                    LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
                    if (bolt != null) {
                        bolt.moveTo(e.position());
                        bolt.setVisualOnly(true);
                        sl.addFreshEntity(bolt);
                    }
                }
            }
            case GAMMA -> e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
            case DARK -> e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
            default -> {
            }
        }
    }

    private static ParticleOptions particle(Element el) {
        return switch (el) {
            case FIRE -> ParticleTypes.FLAME;
            case ICE -> ParticleTypes.SNOWFLAKE;
            case ELECTRIC -> ParticleTypes.ELECTRIC_SPARK;
            case SONIC -> ParticleTypes.SONIC_BOOM;
            case GAMMA -> new DustParticleOptions(new Vector3f(0.3f, 0.95f, 0.35f), 1.4f);
            case DARK -> ParticleTypes.SQUID_INK;
            default -> new DustParticleOptions(new Vector3f(1f, 0.85f, 0.35f), 1.2f);
        };
    }

    private static void sound(Mob mob, SoundEvent event, float pitch) {
        // A null player means every nearby player hears the sound.
        mob.level().playSound(null, mob.blockPosition(), event, SoundSource.HOSTILE, 1f, pitch);
    }

    /** Drops a mob's cooldown entry. */
    public static void forget(UUID id) {
        // Cooldown entries are only ever removed here, so this must run when a mob leaves for
        // good.
        COOLDOWN.remove(id);
    }

}
