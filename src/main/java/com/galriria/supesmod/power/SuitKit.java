/*
 * Runs the worn iron suit's special moves and passive traits on the server. The KIT table maps a
 * suit number to a main-slot move and an AB5-slot move. use resolves the move, checks its cooldown
 * and pays reactor energy, then run either applies a one-shot effect or arms a counter in the
 * per-player State. tick applies attribute modifiers and periodic effects, counts the State
 * counters down and acts on them, and discards the State once the suit or reactor is no longer
 * live. incoming shapes damage from the same State, and the body-part queries read the gone mask,
 * or clientGone on the client.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.SuitDroneEntity;
import com.galriria.supesmod.item.ArcReactor;
import com.galriria.supesmod.item.ArcReactorItem;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class SuitKit {

    /**
     * Never instantiated: every member is static, and per-player data is held in STATES keyed by
     * player UUID.
     */
    private SuitKit() {
    }

    /**
     * Each constant carries a translation id, an icon name, the cooldown written to its slot after
     * a successful run, and the reactor energy pay draws before it runs. A cost of 0 skips payment
     * entirely. Some moves, such as LASER and CLAW_HOLD, appear in more than one suit's kit.
     */
    public enum Move {
        /**
         * Free to start; instead, tick pays 60 per tick for each of the beam's 60 ticks and stops
         * the beam early when the reactor cannot pay.
         */
        LASER("laser", "suit_beam", 200, 0),
        MICRO_MUNITIONS("micro_munitions", "suit_missile", 120, 900),
        SWARM("swarm", "suit_missile", 200, 1500),
        POWER_PUNCH("power_punch", "suit_punch", 60, 400),
        RIOT_SHIELD("riot_shield", "suit_shield", 300, 600),
        BARREL_ROLL("barrel_roll", "suit_dash", 40, 200),
        TARGET_FLARES("target_flares", "suit_pulse", 160, 300),
        SONIC_BOOM("sonic_boom", "suit_pulse", 160, 700),
        CLOUD_SEED("cloud_seed", "suit_utility", 1200, 1500),
        BLOCK_BREAKER("block_breaker", "suit_punch", 30, 300),
        HEAVY_STOMP("heavy_stomp", "suit_slam", 140, 600),
        RAMMING_SPEED("ramming_speed", "suit_dash", 200, 800),
        CHAFF("chaff", "suit_pulse", 200, 300),
        FLASHBANG("flashbang", "suit_pulse", 200, 400),
        SONIC_STUN("sonic_stun", "suit_pulse", 240, 600),
        CAMO("camo", "suit_stealth", 600, 800),
        ASSASSIN("assassin_strike", "suit_punch", 80, 300),
        /**
         * Costs nothing up front; tick draws its energy every tick while the cloak is up, 45 per
         * tick, or 12 in suit 18.
         */
        INVISIBILITY("invisibility", "suit_stealth", 20, 0),
        SILENT_TAKEDOWN("silent_takedown", "suit_punch", 100, 500),
        WIDE_UNIBEAM("wide_unibeam", "suit_beam", 200, 6000),
        ARTILLERY("artillery", "suit_missile", 400, 3000),
        DASH_ATTACK("dash_attack", "suit_dash", 60, 400),
        OVERDRIVE("overdrive", "suit_dash", 400, 1500),
        SOLAR_CHARGE("solar_charge", "suit_utility", 20, 0),
        BLINDING_GLEAM("blinding_gleam", "suit_pulse", 200, 300),
        /**
         * Free to start; tick then pays 40 per shot on every second tick of its 100-tick run.
         */
        MINIGUN("minigun", "suit_beam", 300, 0),
        ROCKET_POD("rocket_pod", "suit_missile", 400, 3500),
        THERMAL("thermal_vision", "suit_scan", 20, 0),
        KINETIC_SHIELD("kinetic_shield", "suit_shield", 400, 1000),
        GROUND_POUND("ground_pound", "suit_slam", 160, 700),
        JACKHAMMER("jackhammer", "suit_utility", 10, 150),
        SEISMIC_SLAM("seismic_slam", "suit_slam", 200, 900),
        GAMMA_CRUSH("gamma_crush", "suit_pulse", 200, 700),
        RADIATION_PULSE("radiation_pulse", "suit_pulse", 400, 1500),
        DECON("decon_spray", "suit_utility", 300, 500),
        SIREN("siren", "suit_pulse", 300, 300),
        CLAW_GRAB("claw_grab", "suit_grab", 60, 300),
        PILEDRIVER("piledriver", "suit_slam", 160, 800),
        VIBRANIUM_BLADE("vibranium_blade", "suit_punch", 30, 150),
        MACH_PUNCH("mach_punch", "suit_punch", 80, 600),
        HIDDEN_BLADES("hidden_blades", "suit_punch", 40, 200),
        MAGNETIC_PULSE("magnetic_pulse", "suit_pulse", 240, 600),
        RESCUE_CARRY("rescue_carry", "suit_grab", 20, 100),
        CLAW_HOLD("claw_hold", "suit_grab", 40, 200),
        TORPEDOES("torpedoes", "suit_missile", 100, 900),
        STRUCTURE_LIFT("structure_lift", "suit_grab", 20, 300),
        EARTHQUAKE("earthquake", "suit_slam", 300, 1500),
        CONCUSSIVE("concussive_cannons", "suit_beam", 80, 800),
        AERIAL_RAM("aerial_ram", "suit_dash", 100, 500),
        FLASH_FIRE("flash_fire", "suit_beam", 20, 0),
        JACKHAMMER_PUNCH("jackhammer_punch", "suit_punch", 200, 1200),
        CAGE_TRAP("cage_trap", "suit_utility", 400, 1500),
        INFRARED("infrared_scan", "suit_scan", 200, 500),
        VERONICA("veronica", "suit_utility", 600, 0),
        DRONE("drone", "suit_utility", 600, 1500),
        GROUND_SLAM("ground_slam", "suit_slam", 160, 800),
        GRAPPLE("grapple", "suit_grab", 60, 300),
        SEPARATION("separation", "suit_utility", 15, 150),
        REASSEMBLE("reassemble", "suit_utility", 20, 0),
        PROJECTION("piece_projection", "suit_grab", 100, 500),
        REMOTE("remote_control", "suit_scan", 100, 0);

        private final String id;
        private final String icon;
        private final int cooldown;
        private final int cost;

        Move(String id, String icon, int cooldown, int cost) {
            this.id = id;
            this.icon = icon;
            this.cooldown = cooldown;
            this.cost = cost;
        }

        /**
         * LASER gives "suitmove.galriria.laser".
         */
        public String nameKey() {
            return "suitmove.galriria." + id;
        }

        /**
         * LASER gives textures/gui/ability/suit_beam.png, so every move with the same icon name,
         * such as the many suit_pulse moves, resolves to the same texture.
         */
        public String iconPath() {
            return "textures/gui/ability/" + icon + ".png";
        }
    }

    // ---- The move table ----
    //
    // Suit number -> its two moves: the first for the main slot, the second for the AB5 slot.
    private static final Map<Integer, Move[]> KIT = Map.ofEntries(
            kit(6, Move.LASER, Move.MICRO_MUNITIONS),
            kit(7, Move.LASER, Move.SWARM),
            kit(8, Move.POWER_PUNCH, Move.RIOT_SHIELD),
            kit(9, Move.BARREL_ROLL, Move.TARGET_FLARES),
            kit(10, Move.SONIC_BOOM, Move.CLOUD_SEED),
            kit(12, Move.BLOCK_BREAKER, Move.HEAVY_STOMP),
            kit(13, Move.RAMMING_SPEED, Move.CHAFF),
            kit(14, Move.FLASHBANG, Move.SONIC_STUN),
            kit(15, Move.CAMO, Move.ASSASSIN),
            kit(16, Move.INVISIBILITY, Move.SILENT_TAKEDOWN),
            kit(17, Move.WIDE_UNIBEAM, Move.ARTILLERY),
            kit(18, Move.INVISIBILITY, null),
            kit(19, Move.DASH_ATTACK, Move.OVERDRIVE),
            kit(21, Move.SOLAR_CHARGE, Move.BLINDING_GLEAM),
            kit(22, Move.MINIGUN, Move.ROCKET_POD),
            kit(23, Move.THERMAL, null),
            kit(24, Move.KINETIC_SHIELD, Move.GROUND_POUND),
            kit(25, Move.JACKHAMMER, Move.SEISMIC_SLAM),
            kit(26, Move.GAMMA_CRUSH, Move.RADIATION_PULSE),
            kit(28, Move.DECON, Move.SIREN),
            kit(29, Move.CLAW_GRAB, Move.PILEDRIVER),
            kit(30, Move.VIBRANIUM_BLADE, null),
            kit(31, Move.MACH_PUNCH, Move.SONIC_BOOM),
            kit(33, Move.HIDDEN_BLADES, Move.MAGNETIC_PULSE),
            kit(34, Move.RESCUE_CARRY, null),
            kit(35, Move.CLAW_HOLD, null),
            kit(36, Move.CLAW_HOLD, null),
            kit(37, Move.TORPEDOES, null),
            kit(38, Move.STRUCTURE_LIFT, Move.EARTHQUAKE),
            kit(39, Move.CONCUSSIVE, null),
            kit(40, Move.AERIAL_RAM, Move.FLASH_FIRE),
            kit(41, Move.SEPARATION, Move.REASSEMBLE),
            kit(42, Move.PROJECTION, null),
            kit(43, Move.INFRARED, Move.VERONICA),
            kit(44, Move.JACKHAMMER_PUNCH, Move.CAGE_TRAP),
            kit(47, Move.DRONE, Move.REMOTE),
            kit(48, Move.GROUND_SLAM, Move.GRAPPLE));

    /**
     * Packs one kit entry. ab5 may be null for suits with a single move; Map.entry allows this
     * because the null sits inside the array. Map.ofEntries rejects duplicate suit numbers when
     * the class loads, so each number can appear only once in KIT.
     */
    private static Map.Entry<Integer, Move[]> kit(int number, Move rmb, Move ab5) {
        return Map.entry(number, new Move[]{rmb, ab5});
    }

    /**
     * Returns null when no suit is worn, when the suit number has no KIT entry (for example 11, 20
     * or 46), or when the requested slot is empty, as for AB5 in suit 18. slot must be 0 or 1,
     * because any other index overruns the two-element array.
     */
    public static Move move(IronSuit suit, int slot) {
        Move[] pair = suit == null ? null : KIT.get(suit.number());
        return pair == null ? null : pair[slot];
    }

    /**
     * Maps SUIT_AB5 to index 1 and every other ability to index 0, so any non-AB5 ability selects
     * the main-slot move.
     */
    public static Move move(IronSuit suit, PowerAbility ability) {
        return move(suit, ability == PowerAbility.SUIT_AB5 ? 1 : 0);
    }

    // ---- State ----

    private static final class State {
        /**
         * laser, minigun, jackhammer, ramming and drone are remaining ticks of effects that tick
         * both drives and counts down. shield, kinetic, chaff, evade and overdrive are only
         * counted down in tick, and incoming reads the first four.
         */
        int laser;
        int shield;
        int kinetic;
        int chaff;
        int evade;
        int ramming;
        int overdrive;
        int minigun;
        int jackhammer;
        int drone;
        /**
         * Toggles flipped by run. tick keeps invisible and thermal in effect and feeds energy
         * while solar is set; rapid is only reported through rapid().
         */
        boolean invisible;
        boolean thermal;
        boolean solar;
        boolean rapid;
        /** Bit mask of the suit parts currently flown off as drones. */
        int gone;
        /**
         * The block lifted by STRUCTURE_LIFT and its saved block-entity data. Both are null when
         * nothing is carried, and drop puts the block back if the state is discarded while
         * carrying.
         */
        BlockState liftedBlock;
        CompoundTag liftedData;
        /**
         * Per-level entity id of what RESCUE_CARRY or CLAW_HOLD has grabbed, with 0 meaning none.
         * It is looked up in the wearer's current level each time it is used.
         */
        int heldId;
        /**
         * Position at the previous live tick. speed is the distance moved since then, recomputed
         * every live tick and used by ramming and AERIAL_RAM.
         */
        Vec3 last = Vec3.ZERO;
        double speed;
        // Entities that have hit this wearer while in suit 46.
        final Set<UUID> marked = new HashSet<>();
        /**
         * Forcefield blocks placed by CAGE_TRAP, each paired with the game time at which tick
         * removes it.
         */
        final List<Timed> cage = new ArrayList<>();
        /**
         * Passenger count last sent to the wearer's client; tick sends a fresh passengers packet
         * whenever the count changes.
         */
        int riders;
    }

    /**
     * Keeps its own level, so a cage is cleared in the level where it was built even after the
     * wearer moves elsewhere.
     */
    private record Timed(ServerLevel level, BlockPos pos, long until) {
    }

    /**
     * Entries are added lazily by state and removed by tick when the suit stops being live, and by
     * forget.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Creates the entry on first use. Only use and tick's live path call this, so read-only
     * queries go through peek and never allocate state for players without a suit.
     */
    private static State state(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }

    /**
     * Returns null for a player without state, and every caller treats that as nothing being
     * active.
     */
    private static State peek(Player player) {
        return STATES.get(player.getUUID());
    }

    /**
     * Reads the attack damage attribute including its modifiers; punch and several moves scale
     * their damage from it.
     */
    private static float attack(ServerPlayer player) {
        return (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /**
     * Draws energy through ArcReactor.drain. On failure it shows the flat-reactor message on the
     * action bar, which is what the true flag selects.
     */
    private static boolean pay(ServerPlayer player, int cost) {
        if (ArcReactor.drain(player, cost)) {
            return true;
        }
        player.displayClientMessage(Component.translatable("suit.galriria.flat"), true);
        return false;
    }

    /**
     * Damages and shoves each entity that Fantastic.around returns within radius of at, scaled by
     * distance. The factor falls linearly from 1.0 at the centre to 0.5 at the edge. For radius 2
     * and damage 8, an entity 1 block away takes 8 × (1 − 0.5 × 0.5) = 6 and gets 0.75 of the
     * lift.
     */
    private static void blast(ServerPlayer player, Vec3 at, double radius, float damage, double lift) {
        ServerLevel level = player.serverLevel();
        for (LivingEntity e : Fantastic.around(player, at, radius)) {
            double near = 1.0 - Math.min(1.0, e.position().distanceTo(at) / radius) * 0.5;
            e.hurt(player.damageSources().playerAttack(player), (float) (damage * near));
            Fantastic.shove(e, at, lift * near, 0.35);
        }
        // The explosion is only particles and sound, so no blocks are destroyed.
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.4, 0.4, 0.4, 0.0);
        level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    /**
     * Traces an instant ray from the eyes and returns where it stops, without damaging anything
     * itself. Each axis of the look vector is jittered by up to ±spread/2 before normalising, so a
     * spread of 0.28 scatters shots far more than 0.05.
     */
    private static Vec3 shot(ServerPlayer player, double range, double spread, boolean water) {
        Vec3 from = player.getEyePosition();
        Vec3 ray = player.getLookAngle()
                .add((player.getRandom().nextDouble() - 0.5) * spread,
                        (player.getRandom().nextDouble() - 0.5) * spread,
                        (player.getRandom().nextDouble() - 0.5) * spread)
                .normalize();
        Vec3 to = from.add(ray.scale(range));
        // A block hit caps the range; otherwise the ray ends at full range.
        BlockHitResult block = player.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : to;
        // Candidates come from a box around the original segment. Each hitbox, padded by 0.4, is
        // clipped against the segment, and a nearer hit shortens end, so the closest entity stops
        // the shot.
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(1.0),
                c -> c != player && c.isAlive())) {
            var hit = e.getBoundingBox().inflate(0.4).clip(from, end);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < end.distanceToSqr(from)) {
                end = hit.get();
            }
        }
        ServerLevel level = player.serverLevel();
        // Draws about a dozen trail particles between 10% and 98% of the path, using bubbles for
        // underwater shots.
        for (double f = 0.1; f < 1.0; f += 0.08) {
            Vec3 p = from.lerp(end, f);
            level.sendParticles(water ? ParticleTypes.BUBBLE : ParticleTypes.SMOKE, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0);
        }
        return end;
    }

    /**
     * Places 48 particles evenly on a ring of 0.4 × radius around the wearer at chest height, each
     * launched outward. radius only sizes the ring and affects nothing else.
     */
    private static void pulse(ServerPlayer player, double radius, ParticleOptions what) {
        ServerLevel level = player.serverLevel();
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI * 2.0 / 48.0;
            level.sendParticles(what, player.getX() + Math.cos(a) * radius * 0.4, player.getY() + 1.0,
                    player.getZ() + Math.sin(a) * radius * 0.4, 1, Math.cos(a) * 0.3, 0.1, Math.sin(a) * 0.3, 0.3);
        }
    }

    /**
     * Hits every entity within radius for flat damage and an upward shove of lift. A stun above 0
     * is used as the Slowness amplifier for 120 ticks, so stun 3 gives Slowness IV and 0 gives
     * none.
     */
    private static void slam(ServerPlayer player, double radius, float damage, double lift, int stun) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        for (LivingEntity e : Fantastic.around(player, at, radius)) {
            e.hurt(player.damageSources().playerAttack(player), damage);
            Fantastic.shove(e, at, 0.7, lift);
            if (stun > 0) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, stun));
            }
        }
        // Block dust is shown only when the wearer stands on a non-air block.
        BlockState under = level.getBlockState(player.blockPosition().below());
        if (!under.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    at.x, at.y + 0.2, at.z, 120, radius * 0.5, 0.2, radius * 0.5, 0.15);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 4, radius * 0.3, 0.1, radius * 0.3, 0);
        Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 0.7f);
    }

    /**
     * True for non-air blocks with hardness from 0 up to, but not including, 50 and without a
     * block entity. Unbreakable blocks report a negative hardness and are excluded, as is anything
     * as hard as obsidian (50). Excluding block entities keeps containers out of reach of the
     * area-breaking moves.
     */
    private static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        float hardness = state.getDestroySpeed(level, pos);
        return !state.isAir() && hardness >= 0.0f && hardness < 50.0f && !state.hasBlockEntity();
    }

    /**
     * Blinds and slows (Slowness II) every entity within radius for ticks, and makes mobs drop
     * their current target.
     */
    private static void dazzle(ServerPlayer player, double radius, int ticks) {
        for (LivingEntity e : Fantastic.around(player, player.position(), radius)) {
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, ticks, 0));
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1));
            if (e instanceof Mob m) m.setTarget(null);
        }
        player.serverLevel().sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.0,
                player.getZ(), 2, 0.3, 0.3, 0.3, 0);
        Fantastic.sound(player, SoundEvents.FIREWORK_ROCKET_BLAST, 2.0f, 1.4f);
    }

    // ---- Use ----

    public static void use(ServerPlayer player, IronSuit suit, PowerAbility ability) {
        // Resolves the move for this suit and slot; a suit or slot without a move does nothing.
        Move move = move(suit, ability);
        if (move == null) return;
        // While parts are flown off only separating further or reassembling is allowed.
        if (separated(player) && move != Move.REASSEMBLE && move != Move.SEPARATION) return;
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        int slot = IronSuitAbilities.cooldownSlot(ability);
        State s = state(player);
        // Toggle moves ignore the cooldown, so they can always be switched back off. They still
        // pay any cost on every press, so releasing a held entity costs as much as grabbing it.
        boolean toggle = move == Move.INVISIBILITY || move == Move.THERMAL || move == Move.SOLAR_CHARGE
                || move == Move.FLASH_FIRE || move == Move.RESCUE_CARRY || move == Move.CLAW_HOLD
                || move == Move.STRUCTURE_LIFT;
        if (!toggle && data.getCooldown(slot) > 0) return;
        // Energy is taken before run, so a move that finds no target and returns false has still
        // spent its cost but starts no cooldown.
        if (move.cost > 0 && !pay(player, move.cost)) return;
        // Only a run that reports success starts the cooldown and syncs power data. Toggles return
        // false when switching on, so they never lock themselves out.
        if (run(player, suit, move, s)) {
            data.setCooldown(slot, move.cooldown);
            PowerManager.sync(player);
        }
    }

    /** @return whether the move took effect */
    private static boolean run(ServerPlayer player, IronSuit suit, Move move, State s) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        // Each case either applies its effect at once or arms a State counter that tick carries
        // on. A case that returns early decides success itself; all others fall through to return
        // true.
        switch (move) {
            // Starts a 60-tick beam; tick does the firing and the charging.
            case LASER -> s.laser = 60;
            case MICRO_MUNITIONS -> {
                // Seven independent shots, each with its own random spread and each ending in a
                // 2-block blast.
                for (int i = 0; i < 7; i++) {
                    blast(player, shot(player, 24.0, 0.28, false), 2.0, 8.0f, 0.6);
                }
            }
            case SWARM -> {
                // Candidates lie within 40 blocks, in a forward cone where the direction's dot
                // with the look is at least 0.3 (about 72° either side), in line of sight and not
                // friendly.
                List<LivingEntity> marks = new ArrayList<>(Fantastic.around(player, player.position(), 40.0));
                marks.removeIf(c -> c.position().subtract(player.position()).normalize().dot(look) < 0.3
                        || !player.hasLineOfSight(c) || Fantastic.friend(player, c));
                // Sorting nearest-first means the five closest are struck. With no candidate the
                // move fails and no cooldown starts.
                marks.sort(Comparator.comparingDouble(c -> c.distanceToSqr(player)));
                if (marks.isEmpty()) return false;
                for (LivingEntity target : marks.subList(0, Math.min(5, marks.size()))) {
                    Vec3 at = target.getBoundingBox().getCenter();
                    // The trail rises 2 blocks above the straight line at its midpoint, following
                    // sin(f × π).
                    for (double f = 0.1; f < 1.0; f += 0.06) {
                        Vec3 w = player.getEyePosition().lerp(at, f).add(0, Math.sin(f * Math.PI) * 2.0, 0);
                        level.sendParticles(ParticleTypes.FIREWORK, w.x, w.y, w.z, 1, 0, 0, 0, 0);
                    }
                    target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0));
                    // Each blast can also catch other entities within 2.5 blocks of the target, so
                    // closely grouped targets can be hit by several blasts.
                    blast(player, at, 2.5, 18.0f, 0.8);
                }
            }
            // Melee moves return punch's own result, which is false when nothing is in reach,
            // except for BLOCK_BREAKER.
            case POWER_PUNCH, BLOCK_BREAKER, ASSASSIN, SILENT_TAKEDOWN, VIBRANIUM_BLADE, HIDDEN_BLADES -> {
                return punch(player, move);
            }
            case RIOT_SHIELD -> {
                // 200 ticks of frontal blocking, which incoming reads.
                s.shield = 200;
                Fantastic.sound(player, SoundEvents.SHIELD_BLOCK, 1.2f, 0.7f);
            }
            case BARREL_ROLL -> {
                // (−z, 0, x) is the horizontal perpendicular to the look, and a random sign picks
                // left or right. The 12 ticks of evade make incoming cancel all damage meanwhile.
                Vec3 side = new Vec3(-look.z, 0.0, look.x).normalize()
                        .scale(player.getRandom().nextBoolean() ? 1.6 : -1.6);
                Fantastic.fling(player, side.add(0.0, 0.15, 0.0));
                s.evade = 12;
                Fantastic.sound(player, SoundEvents.ELYTRA_FLYING, 0.6f, 1.8f);
            }
            case TARGET_FLARES -> {
                // Marks everything Fantastic.around returns within 24 blocks with Glowing for 200
                // ticks and clears mob targets.
                for (LivingEntity e : Fantastic.around(player, player.position(), 24.0)) {
                    e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0));
                    if (e instanceof Mob m) m.setTarget(null);
                }
                pulse(player, 4.0, ParticleTypes.FLAME);
                Fantastic.sound(player, SoundEvents.FIREWORK_ROCKET_BLAST, 2.0f, 1.2f);
            }
            case SONIC_BOOM -> {
                for (LivingEntity e : Fantastic.around(player, player.position(), 8.0)) {
                    e.hurt(player.damageSources().playerAttack(player), 6.0f);
                    Fantastic.shove(e, player.position(), 2.5, 0.5);
                }
                pulse(player, 6.0, ParticleTypes.CLOUD);
                Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 1.5f);
            }
            case CLOUD_SEED -> {
                // Sets a clear time of 0 and 6000 ticks of rain without thunder.
                level.setWeatherParameters(0, 6000, true, false);
                level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 3.0, player.getZ(),
                        120, 3.0, 1.0, 3.0, 0.05);
                Fantastic.sound(player, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 1.2f);
            }
            // Radius 5, 10 damage, lift 0.4 and Slowness II.
            case HEAVY_STOMP -> slam(player, 5.0, 10.0f, 0.4, 1);
            // 100 ticks during which tick hits anything close while the wearer moves faster than
            // 0.6 blocks per tick.
            case RAMMING_SPEED -> s.ramming = 100;
            case CHAFF -> {
                // Then deletes every projectile within 12 blocks not owned by the wearer; for 100
                // ticks, incoming also cancels projectile damage.
                s.chaff = 100;
                for (Projectile p : level.getEntitiesOfClass(Projectile.class,
                        player.getBoundingBox().inflate(12.0), p -> p.getOwner() != player)) {
                    p.discard();
                }
                pulse(player, 3.0, ParticleTypes.FIREWORK);
                Fantastic.sound(player, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.6f, 1.0f);
            }
            case FLASHBANG -> dazzle(player, 10.0, 120);
            case SONIC_STUN -> {
                for (LivingEntity e : Fantastic.around(player, player.position(), 8.0)) {
                    // Amplifier 10 gives Slowness XI and Weakness XI for 60 ticks, which all but
                    // stops movement and melee; nausea lasts twice as long.
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 10));
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 10));
                    e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0));
                    if (e instanceof Mob m) m.setTarget(null);
                }
                pulse(player, 5.0, ParticleTypes.NOTE);
                Fantastic.sound(player, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.6f);
            }
            case CAMO -> {
                // Invisible for 400 ticks with no particles but with the HUD icon. Mobs within 32
                // blocks that target the wearer forget them once, at this moment only.
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 400, 0, false, false, true));
                for (Mob m : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(32.0),
                        m -> m.getTarget() == player)) {
                    m.setTarget(null);
                }
            }
            case INVISIBILITY -> {
                // Turning on returns false, so no cooldown starts and tick keeps the cloak up.
                // Turning off stops the cloak effect and returns true, which starts the cooldown
                // of 20.
                s.invisible = !s.invisible;
                if (!s.invisible) {
                    ActionFx.stop(player, ActionFx.CLOAK);
                    return true;
                }
                return false; // toggles, kept up in tick via s.invisible
            }
            case WIDE_UNIBEAM -> {
                // Range 30 and a slab reaching 5 blocks around each sample; each entity takes 22
                // damage at most once.
                strike(player, 30.0, 5.0, 22.0f, 2.5);
                GalririaNetwork.broadcastSuitFire(player, 2, IronMan.light(player), 3, false);
                Fantastic.sound(player, SoundEvents.BEACON_DEACTIVATE, 2.0f, 0.5f);
            }
            case ARTILLERY -> {
                // Eight 3-block blasts scattered up to 6 blocks either way around the aimed point,
                // half a block up.
                Vec3 at = Fantastic.sight(player, 40.0).getLocation();
                for (int i = 0; i < 8; i++) {
                    blast(player, at.add((player.getRandom().nextDouble() - 0.5) * 12,
                            0.5, (player.getRandom().nextDouble() - 0.5) * 12), 3.0, 14.0f, 1.0);
                }
            }
            case DASH_ATTACK, MACH_PUNCH -> {
                // Both sweep the segment ahead. Dash reaches 8 blocks for a flat 12; mach reaches
                // 14 blocks for twice attack plus 14, e.g. 16 with attack 1. Then the wearer is
                // flung forward.
                boolean mach = move == Move.MACH_PUNCH;
                Vec3 from = player.getEyePosition();
                Vec3 to = from.add(look.scale(mach ? 14.0 : 8.0));
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, to).inflate(1.5), c -> c != player && c.isAlive())) {
                    if (e.getBoundingBox().inflate(1.0).clip(from, to).isPresent()) {
                        e.hurt(player.damageSources().playerAttack(player),
                                mach ? attack(player) * 2 + 14.0f : 12.0f);
                        Fantastic.shove(e, player.position(), mach ? 3.5 : 1.6, 0.4);
                    }
                }
                Fantastic.fling(player, look.scale(mach ? 3.0 : 2.4));
                Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 1.4f, mach ? 0.5f : 1.0f);
            }
            case OVERDRIVE -> {
                // Speed IV for 200 ticks runs alongside the 200-tick counter.
                s.overdrive = 200;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 3, false, false, true));
                Fantastic.sound(player, SoundEvents.FIRECHARGE_USE, 1.4f, 1.4f);
            }
            case SOLAR_CHARGE -> {
                // Only flips the flag; tick charges the worn reactor while it is set, and
                // returning false keeps any cooldown from starting.
                s.solar = !s.solar;
                return false;
            }
            // The flash reaches 16 blocks by day and 10 at night.
            case BLINDING_GLEAM -> dazzle(player, level.isDay() ? 16.0 : 10.0, 100);
            // 100 ticks of fire, with tick shooting on every second one.
            case MINIGUN -> s.minigun = 100;
            case ROCKET_POD -> {
                // Six tighter, longer shots than MICRO_MUNITIONS, each ending in a 3-block blast.
                for (int i = 0; i < 6; i++) {
                    blast(player, shot(player, 40.0, 0.14, false), 3.0, 14.0f, 1.0);
                }
            }
            case THERMAL -> {
                // While the flag is set, tick keeps nearby entities glowing at a periodic cost.
                s.thermal = !s.thermal;
                return false;
            }
            case KINETIC_SHIELD -> {
                // 160 ticks during which incoming cuts damage to a fifth.
                s.kinetic = 160;
                Fantastic.sound(player, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.8f);
            }
            case GROUND_POUND -> slam(player, 6.0, 14.0f, 0.9, 0);
            case JACKHAMMER -> {
                // Fails without a cooldown when no block is within 5 blocks. Otherwise it mines
                // the 3×3 patch in the plane of the face hit: an X-axis face varies y and z, a
                // Y-axis face x and z, a Z-axis face x and y. Only pickaxe- or shovel-mineable
                // blocks with hardness at most 5 break, and they drop items.
                BlockHitResult hit = Fantastic.sight(player, 5.0);
                if (hit.getType() != HitResult.Type.BLOCK) return false;
                Direction.Axis axis = hit.getDirection().getAxis();
                for (int a = -1; a <= 1; a++) {
                    for (int b = -1; b <= 1; b++) {
                        BlockPos at = switch (axis) {
                            case X -> hit.getBlockPos().offset(0, a, b);
                            case Y -> hit.getBlockPos().offset(a, 0, b);
                            default -> hit.getBlockPos().offset(a, b, 0);
                        };
                        BlockState bs = level.getBlockState(at);
                        if ((bs.is(BlockTags.MINEABLE_WITH_PICKAXE) || bs.is(BlockTags.MINEABLE_WITH_SHOVEL))
                                && breakable(level, at, bs) && bs.getDestroySpeed(level, at) <= 5.0f) {
                            level.destroyBlock(at, true, player);
                        }
                    }
                }
            }
            // Wider than HEAVY_STOMP, with radius 8 and Slowness IV.
            case SEISMIC_SLAM -> slam(player, 8.0, 12.0f, 0.5, 3);
            case GAMMA_CRUSH -> {
                for (LivingEntity e : Fantastic.around(player, player.position(), 7.0)) {
                    e.hurt(player.damageSources().playerAttack(player), 6.0f);
                    // Poison II for 200 ticks after 6 damage.
                    e.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1));
                }
                pulse(player, 5.0, ParticleTypes.SNEEZE);
            }
            case RADIATION_PULSE -> {
                for (LivingEntity e : Fantastic.around(player, player.position(), 12.0)) {
                    e.addEffect(new MobEffectInstance(MobEffects.WITHER, 160, 0));
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1));
                }
                pulse(player, 8.0, ParticleTypes.SNEEZE);
                Fantastic.sound(player, SoundEvents.BEACON_AMBIENT, 2.0f, 0.5f);
            }
            case DECON -> {
                // Applies to friends within 8 blocks plus the wearer. The list is copied so that
                // removeIf and add work on a private list.
                List<LivingEntity> who = new ArrayList<>(Fantastic.around(player, player.position(), 8.0));
                who.removeIf(c -> !Fantastic.friend(player, c));
                who.add(player);
                for (LivingEntity e : who) {
                    // Copies the effect list first so the loop never modifies the collection it
                    // iterates.
                    for (MobEffectInstance fx : new ArrayList<>(e.getActiveEffects())) {
                        if (fx.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                            e.removeEffect(fx.getEffect());
                        }
                    }
                    e.clearFire();
                }
                pulse(player, 4.0, ParticleTypes.SPLASH);
            }
            case SIREN -> {
                for (LivingEntity e : Fantastic.around(player, player.position(), 16.0)) {
                    // Only hostile mobs flee. Each heads for the point twice its offset further
                    // out: a mob 3 blocks east runs to 9 blocks east of the wearer, at speed 1.6.
                    if (e instanceof Mob m && e instanceof Enemy) {
                        m.setTarget(null);
                        Vec3 away = e.position().subtract(player.position());
                        m.getNavigation().moveTo(e.getX() + away.x * 2, e.getY(), e.getZ() + away.z * 2, 1.6);
                        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1));
                    }
                }
                Fantastic.sound(player, SoundEvents.RAID_HORN.value(), 4.0f, 1.6f);
            }
            case CLAW_GRAB, GRAPPLE -> {
                // Pulls the target toward the wearer at min(3, 0.6 + 0.28 × distance) plus a small
                // upward boost. A target 5 blocks off moves at 2.0; one 10 blocks off moves at the
                // cap of 3.0.
                LivingEntity target = Fantastic.target(player, move == Move.GRAPPLE ? 24.0 : 8.0);
                if (target == null) return false;
                Vec3 pull = player.position().subtract(target.position());
                Fantastic.fling(target, pull.normalize().scale(Math.min(3.0, 0.6 + pull.length() * 0.28))
                        .add(0, 0.25, 0));
                Fantastic.sound(player, SoundEvents.FISHING_BOBBER_RETRIEVE, 1.4f, 0.6f);
            }
            case PILEDRIVER -> {
                LivingEntity target = Fantastic.target(player, 5.0);
                if (target == null) return false;
                // Twice attack plus 10, slammed downward, then a 3-block blast that hits the
                // target again along with anything near it.
                target.hurt(player.damageSources().playerAttack(player), attack(player) * 2 + 10.0f);
                Fantastic.fling(target, new Vec3(0.0, -2.0, 0.0));
                blast(player, target.position(), 3.0, 6.0f, 1.0);
            }
            case MAGNETIC_PULSE -> {
                for (LivingEntity e : Fantastic.around(player, player.position(), 12.0)) {
                    ItemStack held = e.getMainHandItem();
                    // Only mobs are disarmed: a copy of the held item is dropped, then the hand is
                    // emptied.
                    if (e instanceof Mob && !held.isEmpty()) {
                        e.spawnAtLocation(held.copy());
                        e.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    }
                }
                pulse(player, 6.0, ParticleTypes.ELECTRIC_SPARK);
                Fantastic.sound(player, SoundEvents.LODESTONE_COMPASS_LOCK, 2.0f, 0.6f);
            }
            case RESCUE_CARRY, CLAW_HOLD -> {
                // A second press releases what is held. A rider is dismounted, a hovering target
                // is simply forgotten, and returning true starts the cooldown.
                if (s.heldId != 0) {
                    Entity held = level.getEntity(s.heldId);
                    if (held != null && held.getVehicle() == player) held.stopRiding();
                    s.heldId = 0;
                    return true;
                }
                LivingEntity target = Fantastic.target(player, move == Move.CLAW_HOLD ? 8.0 : 5.0);
                // Rescue carry refuses hostile targets, while claw hold accepts any. Grabbing
                // returns false, so no cooldown starts.
                if (target == null || (move == Move.RESCUE_CARRY && target instanceof Enemy)) return false;
                s.heldId = target.getId();
                // Rescue carry seats the target on the wearer. Claw hold leaves it to tick, which
                // keeps it hovering 2.2 blocks ahead of the eyes.
                if (move == Move.RESCUE_CARRY) target.startRiding(player, true);
                return false;
            }
            case TORPEDOES -> {
                for (int i = 0; i < 3; i++) {
                    // Three shots with bubble trails, each ending in a 3-block blast.
                    blast(player, shot(player, 40.0, 0.08, true), 3.0, 16.0f, 0.9);
                }
            }
            case STRUCTURE_LIFT -> {
                // lift returns true only when it sets a block down, so picking up starts no
                // cooldown.
                return lift(player, s);
            }
            case EARTHQUAKE -> slam(player, 12.0, 16.0f, 0.9, 2);
            case CONCUSSIVE -> {
                // A narrower slab than WIDE_UNIBEAM, but with more knockback.
                strike(player, 30.0, 2.5, 16.0f, 3.0);
                Fantastic.sound(player, SoundEvents.WARDEN_SONIC_BOOM, 0.8f, 1.4f);
            }
            case AERIAL_RAM -> {
                // Damage grows with speed in blocks per tick: moving at 1.0 gives 8 + 14 = 22,
                // standing still gives 8. Hits land in a 3-block sphere centred 2 blocks ahead.
                float dmg = 8.0f + (float) (s.speed * 14.0);
                for (LivingEntity e : Fantastic.around(player, player.position().add(look.scale(2.0)), 3.0)) {
                    e.hurt(player.damageSources().playerAttack(player), dmg);
                    Fantastic.shove(e, player.position(), 1.5 + s.speed, 0.5);
                }
                Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, 0.7f);
            }
            case FLASH_FIRE -> {
                // Only flips rapid and reports it on the action bar; others read the flag through
                // rapid().
                s.rapid = !s.rapid;
                player.displayClientMessage(Component.translatable(
                        s.rapid ? "suit.galriria.rapid_on" : "suit.galriria.rapid_off"), true);
                return false;
            }
            // 60 ticks of drilling, driven by tick.
            case JACKHAMMER_PUNCH -> s.jackhammer = 60;
            case CAGE_TRAP -> {
                LivingEntity target = Fantastic.target(player, 20.0);
                if (target == null) return false;
                // Encases the target in a 5×5 box from one block below it to three above: walls on
                // the outer ring and a roof at y + 3, with no floor inside. Only air is replaced,
                // and each placed block is recorded for removal 200 ticks later.
                BlockPos c = target.blockPosition();
                long until = level.getGameTime() + 200;
                for (BlockPos p : BlockPos.betweenClosed(c.offset(-2, -1, -2), c.offset(2, 3, 2))) {
                    boolean shell = Math.abs(p.getX() - c.getX()) == 2 || Math.abs(p.getZ() - c.getZ()) == 2
                            || p.getY() == c.getY() + 3;
                    if (shell && level.getBlockState(p).isAir()) {
                        level.setBlockAndUpdate(p, GalririaBlocks.FORCEFIELD.get().defaultBlockState());
                        // immutable is required because betweenClosed reuses one mutable position
                        // for every step.
                        s.cage.add(new Timed(level, p.immutable(), until));
                    }
                }
                Fantastic.sound(player, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.6f);
            }
            case INFRARED -> {
                for (LivingEntity e : Fantastic.around(player, player.position(), 50.0)) {
                    // 200 ticks of Glowing, without particles or icon, on everything within 50
                    // blocks.
                    e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false, false));
                }
                Fantastic.sound(player, SoundEvents.SPYGLASS_USE, 1.4f, 0.8f);
            }
            case VERONICA -> {
                return Legion.veronica(player);
            }
            case DRONE -> {
                // 600 ticks of a hovering drone that tick animates and fires.
                s.drone = 600;
                Fantastic.sound(player, SoundEvents.BEACON_ACTIVATE, 0.8f, 2.0f);
            }
            case GROUND_SLAM -> slam(player, 7.0, 12.0f, 1.1, 0);
            case SEPARATION -> {
                int next = 0;
                // Parts leave in a fixed order: bits 4 and 8 (arms), 16 and 32 (legs), then 1, and
                // finally 2 (chest). With 60 already gone the next part is 1; with all 63 gone the
                // move fails.
                for (int piece : new int[]{4, 8, 16, 32, 1, 2}) {
                    if ((s.gone & piece) == 0) {
                        next = piece;
                        break;
                    }
                }
                if (next == 0) return false;
                // A failed creation ends the move before the bit is set, so the mask records only
                // parts that were spawned.
                SuitDroneEntity part = GalririaEntities.SUIT_DRONE.get().create(level);
                if (part == null) return false;
                part.moveTo(player.getX(), player.getY() + 0.8, player.getZ(), player.getYRot(), 0.0f);
                part.becomePart(suit, next, player);
                level.addFreshEntity(part);
                s.gone |= next;
                // A beam or minigun that is mid-fire stops when a part leaves.
                s.laser = 0;
                s.minigun = 0;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0,
                        player.getZ(), 30, 0.4, 0.8, 0.4, 0.3);
                ActionFx.send(player, ActionFx.SUIT_PARTS, 10, s.gone);
                Fantastic.sound(player, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.2f, 1.6f);
            }
            case REASSEMBLE -> {
                // Something must be flown off. The bits are cleared later, by partReturned as each
                // drone arrives, not here.
                if (s.gone == 0) return false;
                Fantastic.sound(player, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.6f);
                for (SuitDroneEntity part : level.getEntitiesOfClass(SuitDroneEntity.class,
                        player.getBoundingBox().inflate(96.0), d -> d.ownedBy(player) && d.mode() == 5)) {
                    part.recall();
                }
            }
            case PROJECTION -> {
                return Legion.project(player);
            }
            case REMOTE -> {
                return Legion.remote(player);
            }
            // A move added to the enum without its own case fails here and starts no cooldown.
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A thick hitscan: everything in a slab along the ray. */
    private static void strike(ServerPlayer player, double range, double width, float damage, double lift) {
        ServerLevel level = player.serverLevel();
        Vec3 from = player.getEyePosition();
        Vec3 to = Fantastic.sight(player, range).getLocation();
        Set<UUID> hit = new HashSet<>();
        // Samples the path every 0.8 blocks, so a 30-block path gives 37 samples. Each sample's
        // box extends width in every direction, and the hit set stops an entity from being struck
        // at more than one sample.
        int steps = Math.max(1, (int) (from.distanceTo(to) / 0.8));
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.lerp(to, (double) i / steps);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(width), c -> c != player && c.isAlive() && !hit.contains(c.getUUID()))) {
                hit.add(e.getUUID());
                e.hurt(player.damageSources().playerAttack(player), damage);
                Fantastic.shove(e, player.position(), lift, 0.3);
            }
        }
    }

    /**
     * Swings, breaks blocks for BLOCK_BREAKER, then strikes the entity Fantastic.target finds
     * within 5 blocks, with a per-move damage, damage source and knockback.
     */
    private static boolean punch(ServerPlayer player, Move move) {
        ServerLevel level = player.serverLevel();
        player.swing(InteractionHand.MAIN_HAND, true);
        if (move == Move.BLOCK_BREAKER) {
            BlockHitResult block = Fantastic.sight(player, 5.0);
            if (block.getType() == HitResult.Type.BLOCK) {
                // BLOCK_BREAKER clears the 3×3×3 cube centred on the hit block, with drops, before
                // it looks for an entity.
                for (BlockPos at : BlockPos.betweenClosed(block.getBlockPos().offset(-1, -1, -1),
                        block.getBlockPos().offset(1, 1, 1))) {
                    if (breakable(level, at, level.getBlockState(at))) {
                        level.destroyBlock(at, true, player);
                    }
                }
            }
        }
        LivingEntity target = Fantastic.target(player, 5.0);
        // With no entity in reach, only BLOCK_BREAKER counts as a success.
        if (target == null) return move == Move.BLOCK_BREAKER;
        float dmg = attack(player);
        double lift = 1.2;
        DamageSource source = player.damageSources().playerAttack(player);
        switch (move) {
            case POWER_PUNCH -> {
                // With attack 1 this gives 10 damage and a strong 2.8 shove.
                dmg = dmg * 2 + 8.0f;
                lift = 2.8;
            }
            case BLOCK_BREAKER -> dmg += 10.0f;
            case ASSASSIN -> {
                // Triple damage when the target is facing away from the attacker.
                Vec3 behind = Vec3.directionFromRotation(0.0f, target.getYRot());
                Vec3 fromBehind = target.position().subtract(player.position()).normalize();
                dmg = (dmg + 6.0f) * (behind.dot(fromBehind) > 0.3 ? 3.0f : 1.0f);
            }
            case SILENT_TAKEDOWN -> {
                // Enemies above 10 health take attack + 4; anything else, including any non-Enemy
                // target, takes 1000. With attack 1, a 20-health zombie takes 5, but the same
                // zombie at 8 health takes 1000.
                dmg = target instanceof Enemy && !(target.getHealth() <= 10.0f) ? dmg + 4.0f : 1_000.0f;
                lift = 0.0;
            }
            case VIBRANIUM_BLADE -> {
                dmg += 12.0f;
                // Indirect magic damage with the wearer as both direct and causing entity, plus
                // 12.
                source = player.damageSources().indirectMagic(player, player);
            }
            case HIDDEN_BLADES -> {
                dmg += 6.0f;
                // Wither II for 120 ticks on top of attack plus 6.
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1));
            }
            default -> {
            }
        }
        target.hurt(source, dmg);
        // Silent takedown sets lift to 0 and so skips the shove.
        if (lift > 0) Fantastic.shove(target, player.position(), lift, 0.4);
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                target.getZ(), 14, 0.3, 0.3, 0.3, 0.2);
        Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_STRONG, 1.2f, 0.7f);
        return true;
    }

    /** @return whether the lift set something down */
    private static boolean lift(ServerPlayer player, State s) {
        ServerLevel level = player.serverLevel();
        // Both picking up and setting down need a block in sight within 5 blocks; otherwise
        // nothing happens.
        BlockHitResult hit = Fantastic.sight(player, 5.0);
        if (hit.getType() != HitResult.Type.BLOCK) return false;
        if (s.liftedBlock != null) {
            // Places against the face being looked at, only into a replaceable spot. Flag 3
            // updates neighbours and clients.
            BlockPos at = hit.getBlockPos().relative(hit.getDirection());
            if (!level.getBlockState(at).canBeReplaced()) return false;
            level.setBlock(at, s.liftedBlock, 3);
            // Restores the saved block-entity data into the new block entity, so a carried block
            // keeps its contents.
            BlockEntity be = level.getBlockEntity(at);
            if (be != null && s.liftedData != null) {
                be.loadWithComponents(s.liftedData, level.registryAccess());
                be.setChanged();
            }
            s.liftedBlock = null;
            s.liftedData = null;
            Fantastic.sound(player, SoundEvents.ANVIL_PLACE, 0.6f, 0.7f);
            return true;
        }
        BlockPos at = hit.getBlockPos();
        BlockEntity be = level.getBlockEntity(at);
        BlockState state = level.getBlockState(at);
        // Only blocks that have a block entity can be lifted, and unbreakable ones (negative
        // hardness) are refused.
        if (be != null && state.getDestroySpeed(level, at) >= 0.0f) {
            // The data is saved first. The block entity is then removed before air is set, so
            // setting air finds no block entity left at that spot.
            s.liftedData = be.saveWithoutMetadata(level.registryAccess());
            s.liftedBlock = state;
            level.removeBlockEntity(at);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            player.displayClientMessage(Component.translatable("suit.galriria.lifted",
                    state.getBlock().getName()), true);
            // Pick-up returns false so no cooldown starts. The carried block is cleared only by
            // setting it down or by drop.
            return false;
        }
        return false;
    }

    /** Swaps the worn armour for the four Mark 44 pieces found in the inventory. */
    private static boolean veronica(ServerPlayer player) {
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        int[] slots3 = new int[4];
        for (int i = 0; i < 4; i++) {
            slots3[i] = -1;
            for (int j = 0; j < player.getInventory().items.size(); j++) {
                ItemStack candidate = player.getInventory().items.get(j);
                if (candidate.getItem() instanceof IronSuitItem suit && suit.suit() == IronSuit.MARK_44
                        && suit.getEquipmentSlot() == slots[i]) {
                    slots3[i] = j;
                    break;
                }
            }
            if (slots3[i] < 0) {
                player.displayClientMessage(Component.translatable("suit.galriria.no_veronica"), true);
                return false;
            }
        }
        for (int i = 0; i < 4; i++) {
            ItemStack armor = player.getInventory().items.get(slots3[i]);
            ItemStack equipped = player.getItemBySlot(slots[i]);
            player.getInventory().items.set(slots3[i], equipped);
            player.setItemSlot(slots[i], armor);
        }
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, player.getX(), player.getY() + 1.0,
                player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1.0,
                player.getZ(), 80, 1.0, 1.5, 1.0, 0.1);
        Fantastic.sound(player, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
        player.displayClientMessage(Component.translatable("suit.galriria.veronica"), true);
        return true;
    }

    /** Whether the inventory holds a Mark 44 chestplate. */
    public static boolean hasBuster(Player player) {
        // Scans only the main inventory list, not the armour slots, so a worn Mark 44 chestplate
        // does not count.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof IronSuitItem suit && suit.suit() == IronSuit.MARK_44
                    && suit.getType() == ArmorItem.Type.CHESTPLATE) {
                return true;
            }
        }
        return false;
    }

    // ---- Ticks ----

    private static ResourceLocation id(String path) {
        // Every modifier id lives under the galriria namespace, so removing by id touches only
        // these modifiers.
        return ResourceLocation.fromNamespaceAndPath("galriria", path);
    }

    /**
     * One id per attribute lets set replace or remove its own modifier each tick without
     * disturbing any other modifier.
     */
    private static final ResourceLocation M_KNOCK = id("suit_knockback");
    private static final ResourceLocation M_REACH = id("suit_reach");

    private static final ResourceLocation M_BLOCK_REACH = id("suit_block_reach");
    private static final ResourceLocation M_SCALE = id("suit_scale");
    private static final ResourceLocation M_STEP = id("suit_step");
    private static final ResourceLocation M_WATER = id("suit_water_mining");

    /**
     * Keeps a single transient ADD_VALUE modifier at value. A value within 1e-4 of zero removes
     * it, and an existing modifier is replaced only when its amount differs by more than 1e-4, so
     * repeating an unchanged value does nothing. Transient modifiers are not saved, and tick
     * re-applies them on every call.
     */
    private static void set(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double value) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) {
            return;
        }
        AttributeModifier existing = inst.getModifier(id);
        if (Math.abs(value) < 1.0e-4) {
            if (existing != null) {
                inst.removeModifier(id);
            }
            return;
        }
        if (existing == null || Math.abs(existing.amount() - value) > 1.0e-4) {
            inst.removeModifier(id);
            inst.addTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Gives a hidden 260-tick effect. tick refreshes it every 40 ticks, so it stays unbroken while
     * the suit is live and runs out within 260 ticks after that stops.
     */
    private static void give(ServerPlayer player, Holder<MobEffect> effect, int amp) {
        player.addEffect(new MobEffectInstance(effect, 260, amp, false, false, false));
    }

    /**
     * Clears the bit of a part that has rejoined. It then ends the parts display when none remain,
     * or resends the smaller mask. A player without state ignores the call.
     */
    public static void partReturned(ServerPlayer player, int part) {
        State s = peek(player);
        if (s == null) return;
        s.gone &= ~part;
        player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0,
                player.getZ(), 8, 0.3, 0.6, 0.3, 0.2);
        // Pitch varies with the part so each arrival sounds distinct.
        Fantastic.sound(player, SoundEvents.ARMOR_EQUIP_IRON.value(),
                1.0f, 0.9f + (part % 7) * 0.08f);
        if (s.gone == 0) {
            ActionFx.stop(player, ActionFx.SUIT_PARTS);
        } else {
            ActionFx.send(player, ActionFx.SUIT_PARTS, 10, s.gone);
        }
    }

    /** Client-side copy of the mask of parts that are flown off. */
    public static volatile int clientGone;

    /** Mask of parts currently flown off. */
    public static int gone(Player player) {
        // Returns the mirrored value on the client. The server reads the state, and treats a
        // missing state as nothing flown off.
        if (player.level().isClientSide) return clientGone;
        State s = peek(player);
        return s == null ? 0 : s.gone;
    }

    /**
     * Counts attached arms from bits 4 and 8, giving 0 to 2. legs reads bits 16 and 32 the same
     * way, and chest reads bit 2.
     */
    public static int arms(Player player) {
        int g = gone(player);
        return ((g & 4) == 0 ? 1 : 0) + ((g & 8) == 0 ? 1 : 0);
    }

    public static int legs(Player player) {
        int g = gone(player);
        return ((g & 0x10) == 0 ? 1 : 0) + ((g & 0x20) == 0 ? 1 : 0);
    }

    public static boolean chest(Player player) {
        return (gone(player) & 2) == 0;
    }

    /** Needs at least one arm and one leg. */
    public static boolean canFly(Player player) {
        return arms(player) >= 1 && legs(player) >= 1;
    }

    public static boolean allApart(Player player) {
        // 63 means all six part bits are set.
        if (player.level().isClientSide) return clientGone == 63;
        State s = peek(player);
        return s != null && s.gone == 63;
    }

    public static boolean separated(Player player) {
        if (player.level().isClientSide) return clientGone != 0;
        State s = peek(player);
        return s != null && s.gone != 0;
    }

    /**
     * Unlike gone, this reads only the server-side state map and never clientGone.
     */
    public static boolean parted(Player player, int part) {
        State s = peek(player);
        return s != null && (s.gone & part) != 0;
    }

    public static boolean armless(Player player) {
        return arms(player) == 0;
    }

    /**
     * Attributes are set first, so their modifiers are cleared on the same call in which the suit
     * stops being live; state upkeep follows.
     */
    public static void tick(ServerPlayer player) {
        Legion.tick(player);
        IronSuit suit = IronSuit.worn(player);
        // Live means a worn suit numbered 6 or higher with a live reactor. Otherwise n is 0, which
        // sends every attribute below to 0 and removes its modifier.
        boolean live = suit != null && suit.number() >= 6 && ArcReactor.live(player);
        int n = live ? suit.number() : 0;
        // Suits 44 and 48 share the heavy traits: full knockback resistance, +0.67 scale and +1.4
        // step height.
        boolean buster = n == 44 || n == 48;
        set(player, Attributes.KNOCKBACK_RESISTANCE, M_KNOCK, buster ? 1.0 : n == 8 || n == 30 ? 0.6 : 0.0);
        set(player, Attributes.ENTITY_INTERACTION_RANGE, M_REACH, n == 35 || n == 36 ? 5.0
                : n == 29 ? 2.0 : 0.0);
        set(player, Attributes.BLOCK_INTERACTION_RANGE, M_BLOCK_REACH, n == 35 || n == 36 ? 3.5
                : n == 29 ? 2.0 : 0.0);
        set(player, Attributes.SCALE, M_SCALE, n == 38 || buster ? 0.67 : 0.0);
        set(player, Attributes.STEP_HEIGHT, M_STEP, buster ? 1.4 : 0.0);
        set(player, Attributes.SUBMERGED_MINING_SPEED, M_WATER, n == 37 ? 0.8 : 0.0);

        State s = peek(player);
        // Without a live suit, anything the state still holds in the world is undone and the entry
        // removed, so the next activation starts from defaults.
        if (!live) {
            if (s != null) {
                drop(player, s);
                STATES.remove(player.getUUID());
            }
            return;
        }
        s = state(player);
        ServerLevel level = player.serverLevel();
        // bind acts only on legion suits and only every 20 ticks.
        bind(player, suit);

        // Passive effects, refreshed every 40 ticks through give.
        if (player.tickCount % 40 == 0) {
            switch (n) {
                case 12 -> {
                    give(player, MobEffects.DIG_SPEED, 0);
                    give(player, MobEffects.DAMAGE_BOOST, 0);
                }
                case 16, 18 -> give(player, MobEffects.NIGHT_VISION, 0);
                case 23 -> give(player, MobEffects.FIRE_RESISTANCE, 0);
                case 24 -> {
                    give(player, MobEffects.DAMAGE_RESISTANCE, 1);
                    give(player, MobEffects.MOVEMENT_SLOWDOWN, 0);
                }
                case 25 -> give(player, MobEffects.DIG_SPEED, 1);
                case 35, 36 -> give(player, MobEffects.FIRE_RESISTANCE, 0);
                case 37 -> {
                    give(player, MobEffects.WATER_BREATHING, 0);
                    give(player, MobEffects.DOLPHINS_GRACE, 0);
                }
                case 38 -> {
                    give(player, MobEffects.DAMAGE_BOOST, 2);
                    give(player, MobEffects.MOVEMENT_SLOWDOWN, 1);
                }
                case 41 -> {
                    give(player, MobEffects.JUMP, 1);
                    give(player, MobEffects.MOVEMENT_SPEED, 1);
                }
                case 44, 48 -> {
                    give(player, MobEffects.DAMAGE_RESISTANCE, 2);
                    give(player, MobEffects.MOVEMENT_SLOWDOWN, 0);
                }
                default -> {
                }
            }
        }
        // Suit 19 gets Speed II in 30-tick bursts, refreshed every 20 ticks while on the ground,
        // so the effect lapses within 30 ticks of leaving it.
        if (n == 19 && player.onGround() && player.tickCount % 20 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 1, false, false, false));
        }
        // Suit 26 strips poison and wither on every call.
        if (n == 26) {
            player.removeEffect(MobEffects.POISON);
            player.removeEffect(MobEffects.WITHER);
        }
        if (n == 28 && player.tickCount % 10 == 0) {
            // Clears every harmful effect.
            for (MobEffectInstance fx : new ArrayList<>(player.getActiveEffects())) {
                if (fx.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    player.removeEffect(fx.getEffect());
                }
            }
        }
        if (n == 33) {
            // Pulls nearby items and experience orbs in.
            for (Entity item : level.getEntities(player, player.getBoundingBox().inflate(10.0),
                    e -> e instanceof ItemEntity || e instanceof ExperienceOrb)) {
                Vec3 toward = player.position().add(0, 0.8, 0).subtract(item.position());
                // Items within one block of the chest point are left alone; farther ones move
                // toward it at 0.45 per tick, and hurtMarked makes the server send the new motion.
                if (toward.lengthSqr() > 1.0) {
                    item.setDeltaMovement(toward.normalize().scale(0.45));
                    item.hurtMarked = true;
                }
            }
        }
        if (s.gone != 0 && player.tickCount % 20 == 0) {
            // Forget parts whose drones no longer exist.
            int out = 0;
            // Builds the union of part bits carried by every owned mode-5 drone within 256 blocks.
            // Intersecting with it keeps only bits some drone still carries: gone 12 with only the
            // bit-4 drone found becomes 4.
            for (SuitDroneEntity part : level.getEntitiesOfClass(SuitDroneEntity.class,
                    player.getBoundingBox().inflate(256.0), d -> d.ownedBy(player) && d.mode() == 5)) {
                out |= part.parts();
            }
            s.gone &= out;
            if (s.gone == 0) {
                ActionFx.stop(player, ActionFx.SUIT_PARTS);
            }
        }
        // Resends the mask every 5 ticks while any part is out.
        if (s.gone != 0 && player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.SUIT_PARTS, 10, s.gone);
        }
        s.speed = player.position().distanceTo(s.last);
        s.last = player.position();

        // Each beam tick costs 60, and a failed payment ends the beam. Particles come every 2nd
        // tick, damage every 3rd and sound every 6th, so a full 60-tick beam lands up to 20 hits
        // of 7 and sets targets alight for 3 seconds.
        if (s.laser > 0) {
            s.laser--;
            if (!pay(player, 60)) {
                s.laser = 0;
            } else {
                // The beam starts slightly below the eyes but aims at the point in sight up to 32
                // blocks away.
                Vec3 from = player.getEyePosition().add(0, -0.3, 0);
                BlockHitResult block = Fantastic.sight(player, 32.0);
                Vec3 to = block.getLocation();
                ActionFx.send(player, ActionFx.SUIT_LASER, 4, to);
                if (s.laser % 2 == 0) {
                    level.sendParticles(ParticleTypes.LAVA, to.x, to.y, to.z, 1, 0.05, 0.05, 0.05, 0);
                    level.sendParticles(ParticleTypes.SMOKE, to.x, to.y, to.z, 2, 0.05, 0.05, 0.05, 0.01);
                }
                if (s.laser % 3 == 0) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(from, to).inflate(1.0), c -> c != player && c.isAlive())) {
                        if (e.getBoundingBox().inflate(0.4).clip(from, to).isPresent()) {
                            // Clearing invulnerableTime lets each 3-tick hit land despite the
                            // usual immunity after being hit.
                            e.invulnerableTime = 0;
                            e.hurt(player.damageSources().playerAttack(player), 7.0f);
                            e.igniteForSeconds(3);
                        }
                    }
                    if (block.getType() == HitResult.Type.BLOCK
                            && breakable(level, block.getBlockPos(), level.getBlockState(block.getBlockPos()))) {
                        // Blocks burnt through leave no drops, whereas the jackhammer passes true.
                        level.destroyBlock(block.getBlockPos(), false);
                    }
                }
                if (s.laser % 6 == 0) {
                    Fantastic.sound(player, SoundEvents.BEACON_AMBIENT, 1.0f, 2.0f);
                }
            }
        }

        if (s.minigun > 0) {
            s.minigun--;
            // && short-circuits, so energy is drawn only on the 50 firing ticks, 40 each. Each
            // round has a tight 0.05 spread and hurts everything within 0.9 of the impact for 3.
            if (s.minigun % 2 == 0 && pay(player, 40)) {
                Vec3 hit = shot(player, 40.0, 0.05, false);
                for (LivingEntity e : Fantastic.around(player, hit, 0.9)) {
                    e.invulnerableTime = 0;
                    e.hurt(player.damageSources().playerAttack(player), 3.0f);
                }
                Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 0.25f, 2.0f);
            }
        }

        if (s.jackhammer > 0) {
            s.jackhammer--;
            // Horizontal motion and upward motion are removed each tick, pinning the wearer while
            // drilling. hurtMarked sends the new motion to the client.
            player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
            player.hurtMarked = true;
            // Every 4th tick of 60 gives 15 strokes. Each breaks the block in sight within 4
            // blocks, with drops, and hits the target within 4.5 for 6 plus a brief Slowness XI.
            if (s.jackhammer % 4 == 0) {
                BlockHitResult block = Fantastic.sight(player, 4.0);
                if (block.getType() == HitResult.Type.BLOCK
                        && breakable(level, block.getBlockPos(), level.getBlockState(block.getBlockPos()))) {
                    level.destroyBlock(block.getBlockPos(), true, player);
                }
                LivingEntity e = Fantastic.target(player, 4.5);
                if (e != null) {
                    e.invulnerableTime = 0;
                    e.hurt(player.damageSources().playerAttack(player), 6.0f);
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 10));
                }
                player.swing(InteractionHand.MAIN_HAND, true);
            }
        }

        if (s.ramming > 0) {
            s.ramming--;
            // Hits only while moving faster than 0.6 blocks per tick. Entities still in their
            // post-hit immunity are skipped, so one ram does not hit them on every tick.
            if (s.speed > 0.6) {
                for (LivingEntity e : Fantastic.around(player, player.position(), 2.2)) {
                    if (e.invulnerableTime <= 0) {
                        e.hurt(player.damageSources().playerAttack(player), 12.0f);
                        Fantastic.shove(e, player.position(), 1.8, 0.5);
                    }
                }
            }
        }

        // These counters only count down here; incoming reads shield, kinetic, chaff and evade.
        if (s.shield > 0) s.shield--;
        if (s.kinetic > 0) s.kinetic--;
        if (s.chaff > 0) s.chaff--;
        if (s.evade > 0) s.evade--;
        if (s.overdrive > 0) s.overdrive--;
        if (s.invisible) {
            // Suit 18 keeps its cloak up far more cheaply.
            if (!ArcReactor.drain(player, n == 18 ? 12 : 45)) {
                s.invisible = false;
                ActionFx.stop(player, ActionFx.CLOAK);
            } else if (player.tickCount % 10 == 0) {
                ActionFx.send(player, ActionFx.CLOAK, 20);
                // Mobs already targeting the wearer lose track of them.
                for (Mob m : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(32.0),
                        m -> m.getTarget() == player)) {
                    m.setTarget(null);
                }
            }
        }
        // Draws 200 every 20 ticks. Glowing lasts 30 ticks, so it bridges the gap to the next
        // pulse. A failed drain leaves the flag set, and the pulse is tried again 20 ticks later.
        if (s.thermal && player.tickCount % 20 == 0 && ArcReactor.drain(player, 200)) {
            for (LivingEntity e : Fantastic.around(player, player.position(), 32.0)) {
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false, false));
            }
        }
        // Needs daytime, no rain and open sky above the head. It pushes 120 into the worn
        // reactor's energy store each tick, and a reactor without such a store receives nothing.
        if (s.solar && level.isDay() && !level.isRaining()
                && level.canSeeSky(player.blockPosition().above())) {
            IEnergyStorage fe = ArcReactorItem.energy(ArcReactor.worn(player));
            if (fe != null) {
                fe.receiveEnergy(120, false);
            }
        }
        // A held entity that vanished or died is forgotten. A rider stays on the wearer; anything
        // else is teleported each tick 2.2 blocks ahead of the eyes, centred vertically, with
        // motion and fall distance reset so it neither drifts nor takes fall damage on release.
        if (s.heldId != 0) {
            Entity held = level.getEntity(s.heldId);
            if (held == null || !held.isAlive()) {
                s.heldId = 0;
            } else if (held.getVehicle() != player) {
                Vec3 look = player.getLookAngle();
                Vec3 to = player.getEyePosition().add(look.scale(2.2)).add(0, -held.getBbHeight() * 0.5, 0);
                held.teleportTo(to.x, to.y, to.z);
                held.setDeltaMovement(Vec3.ZERO);
                held.fallDistance = 0;
                held.hurtMarked = true;
                if (held instanceof Mob m) m.setTarget(null);
            }
        }
        if (s.drone > 0) {
            s.drone--;
            // The drone circles 1.2 blocks out and 1.4 above the head, turning 0.1 radians per
            // tick, so one lap takes about 63 ticks.
            Vec3 at = player.position().add(0, player.getBbHeight() + 1.4, 0)
                    .add(Math.cos(player.tickCount * 0.1) * 1.2, 0, Math.sin(player.tickCount * 0.1) * 1.2);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 2, 0.08, 0.08, 0.08, 0);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            // Every 12th tick it zaps the nearest hostile within 18 blocks of the drone that a
            // block clip shows in clear view, for 6 damage ignoring immunity.
            if (s.drone % 12 == 0) {
                LivingEntity foe = null;
                // best starts at the squared range, so only entities strictly closer than 18
                // blocks qualify.
                double best = 18.0 * 18.0;
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(18.0), c -> c instanceof Enemy && c.isAlive())) {
                    double d = e.distanceToSqr(at);
                    if (d < best && level.clip(new ClipContext(at, e.getBoundingBox().getCenter(),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS) {
                        best = d;
                        foe = e;
                    }
                }
                if (foe != null) {
                    Vec3 to = foe.getBoundingBox().getCenter();
                    for (double f = 0; f < 1.0; f += 0.08) {
                        Vec3 p = at.lerp(to, f);
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                    }
                    foe.invulnerableTime = 0;
                    foe.hurt(player.damageSources().playerAttack(player), 6.0f);
                    level.playSound(null, BlockPos.containing(at), SoundEvents.BEACON_POWER_SELECT,
                            SoundSource.PLAYERS, 0.5f, 1.9f);
                }
            }
        }

        // Removes expired cage blocks, but only where a forcefield still stands, so a block placed
        // into that spot since then is kept.
        long now = level.getGameTime();
        var cage = s.cage.iterator();
        while (cage.hasNext()) {
            Timed t = cage.next();
            if (now >= t.until) {
                if (t.level.getBlockState(t.pos).is(GalririaBlocks.FORCEFIELD.get())) {
                    t.level.setBlockAndUpdate(t.pos, Blocks.AIR.defaultBlockState());
                }
                cage.remove();
            }
        }
        // Passenger changes go to the wearer's own connection, so their client sees a carried
        // rider appear and disappear.
        int riders = player.getPassengers().size();
        if (riders != s.riders) {
            s.riders = riders;
            player.connection.send(new ClientboundSetPassengersPacket(player));
        }
    }

    /** Stamps the wearer as owner onto unowned worn pieces of a legion suit. */
    private static void bind(ServerPlayer player, IronSuit suit) {
        // Only pieces that lack an owner are stamped, so an existing owner is never overwritten.
        if (!suit.legion() || player.tickCount % 20 != 0) {
            return;
        }
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.getItem() instanceof IronSuitItem
                    && !stack.has(GalririaDataComponents.SUIT_OWNER.get())) {
                stack.set(GalririaDataComponents.SUIT_OWNER.get(), player.getUUID().toString());
                stack.set(GalririaDataComponents.SUIT_OWNER_NAME.get(), player.getGameProfile().getName());
            }
        }
    }

    /** Undoes everything the state still holds in the world. */
    private static void drop(ServerPlayer player, State s) {
        ServerLevel level = player.serverLevel();
        // Reverses each effect the state still holds; the caller removes or discards the state
        // afterwards.
        if (s.invisible) {
            ActionFx.stop(player, ActionFx.CLOAK);
        }
        if (s.gone != 0) {
            s.gone = 0;
            ActionFx.stop(player, ActionFx.SUIT_PARTS);
        }
        if (s.liftedBlock != null) {
            // Puts the carried block back at the feet or, if that spot is occupied, up to six
            // blocks higher, together with its saved data.
            BlockPos at = player.blockPosition();
            for (int i = 0; i < 6 && !level.getBlockState(at).canBeReplaced(); i++) {
                at = at.above();
            }
            level.setBlock(at, s.liftedBlock, 3);
            BlockEntity be = level.getBlockEntity(at);
            if (be != null && s.liftedData != null) {
                be.loadWithComponents(s.liftedData, level.registryAccess());
            }
            s.liftedBlock = null;
        }
        // Cages are removed at once rather than waiting for their time to run out.
        for (Timed t : s.cage) {
            if (t.level.getBlockState(t.pos).is(GalririaBlocks.FORCEFIELD.get())) {
                t.level.setBlockAndUpdate(t.pos, Blocks.AIR.defaultBlockState());
            }
        }
        s.cage.clear();
        // A rider is dismounted; a hovering claw-held entity simply stops being held.
        if (s.heldId != 0) {
            Entity held = level.getEntity(s.heldId);
            if (held != null && held.getVehicle() == player) {
                held.stopRiding();
            }
        }
    }

    /**
     * Removes the state outright and undoes its effects in the world, after Legion has forgotten
     * the player.
     */
    public static void forget(ServerPlayer player) {
        Legion.forget(player);
        State s = STATES.remove(player.getUUID());
        if (s != null) {
            drop(player, s);
        }
    }

    /** Firing ends invisibility, except in suit 18. */
    public static void fired(ServerPlayer player) {
        State s = peek(player);
        IronSuit suit = IronSuit.worn(player);
        // A missing state, or a player not wearing a suit, leaves the cloak as it is.
        if (s != null && s.invisible && suit != null && suit.number() != 18) {
            s.invisible = false;
            ActionFx.stop(player, ActionFx.CLOAK);
        }
    }

    public static boolean rapid(Player player) {
        State s = peek(player);
        return s != null && s.rapid;
    }

    // ---- Defence ----

    public static void incoming(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // A suit 46 wearer deals double damage to entities it has marked.
        if (source.getDirectEntity() instanceof ServerPlayer wearer
                && wearer != event.getEntity()) {
            IronSuit worn = IronSuit.worn(wearer);
            State ws = peek(wearer);
            if (worn != null && worn.number() == 46 && ws != null
                    && ws.marked.contains(event.getEntity().getUUID())) {
                event.setAmount(event.getAmount() * 2.0f);
            }
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        IronSuit suit = IronSuit.worn(player);
        State s = peek(player);
        // The defences need a worn suit, state and a live reactor; damage that bypasses
        // invulnerability ignores them all.
        if (suit == null || s == null || !ArcReactor.live(player)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        int n = suit.number();
        // Checks run in order and the first cancel wins: evade cancels everything, chaff cancels
        // projectiles, the shield cancels frontal hits, and the reductions after that stack.
        if (s.evade > 0) {
            event.setCanceled(true);
            return;
        }
        boolean shot = source.is(DamageTypeTags.IS_PROJECTILE);
        if (shot && s.chaff > 0) {
            event.setCanceled(true);
            return;
        }
        // The shield only blocks damage coming from in front of the player.
        if (s.shield > 0 && source.getSourcePosition() != null) {
            Vec3 toward = source.getSourcePosition().subtract(player.position());
            Vec3 facing = player.getLookAngle();
            // Only the horizontal dot product counts, so a source directly above or below, or one
            // without a position, is never blocked.
            if (toward.x * facing.x + toward.z * facing.z > 0) {
                event.setCanceled(true);
                Fantastic.sound(player, SoundEvents.SHIELD_BLOCK, 1.0f, 0.9f);
                return;
            }
        }
        // Reductions multiply: a 10-damage projectile against suit 14 under the kinetic shield
        // becomes 10 × 0.2 × 0.4 = 0.8.
        if (s.kinetic > 0) {
            event.setAmount(event.getAmount() * 0.2f);
        }
        if (n == 14 && shot) {
            event.setAmount(event.getAmount() * 0.4f);
        }
        if (source.getDirectEntity() instanceof LivingEntity attacker && attacker != player) {
            if (n == 46) {
                // Whoever strikes this wearer is marked and glows.
                s.marked.add(attacker.getUUID());
                attacker.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false, false));
            }
            if (n == 48 && !source.is(DamageTypes.THORNS)) {
                // Reflects part of the damage back at the attacker, but never a reflected hit.
                attacker.hurt(player.damageSources().thorns(player), event.getAmount() * 0.3f);
            }
        }
    }

    /**
     * Suit 11 with a live reactor scales how visible the wearer is to 0.35; every other wearer
     * stays at 1.0.
     */
    public static double visibility(LivingEntity seen) {
        IronSuit suit = IronSuit.worn(seen);
        return suit != null && suit.number() == 11 && ArcReactor.live(seen) ? 0.35 : 1.0;
    }

    /** Piglins ignore suit 21; any mob ignores an invisible wearer. */
    public static boolean ignoredBy(Mob mob, LivingEntity wearer) {
        IronSuit suit = IronSuit.worn(wearer);
        if (suit == null || !ArcReactor.live(wearer)) {
            return false;
        }
        if (suit.number() == 21 && mob instanceof AbstractPiglin) {
            return true;
        }
        // Only players have state, so a non-player wearer is never treated as invisible.
        State s = wearer instanceof Player p ? peek(p) : null;
        return s != null && s.invisible;
    }

    /** Whether suit 34 clears this block: sand, dirt and gravel. */
    public static boolean clearsDebris(Player player, BlockState state) {
        IronSuit suit = IronSuit.worn(player);
        // Needs a live reactor as well as suit 34.
        return suit != null && suit.number() == 34 && ArcReactor.live(player)
                && (state.is(BlockTags.SAND) || state.is(BlockTags.DIRT) || state.is(Blocks.GRAVEL));
    }
}
