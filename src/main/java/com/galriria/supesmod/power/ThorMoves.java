/*
 * Runs the server side of three abilities: Electrokinesis bolts, Asgardian Brawler dash and slam,
 * and the God of Thunder options Awaken and Wrath of Odin. execute starts a move on key press, and
 * choose starts the option picked on the wheel. Each move records its timers in a per-player State
 * and sets a cooldown slot in PowerData. tick must then run once per server tick for the player to
 * advance each active timer. incoming filters damage both to and from players with active state,
 * and forget drops a player's State after undoing its light block and hover.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Thor's moves: Electrokinesis, Asgardian Brawler and God of Thunder. */
public final class ThorMoves {

    public static final int WHEEL = 4;

    private ThorMoves() {
    }

    /**
     * Per-player move timers: dash, awaken and wrath count down remaining ticks, slam holds a
     * phase, and a zero value means that move is idle.
     */
    private static final class State {
        // Fantastic Punch dash
        int dash;
        /**
         * Direction fixed when the dash starts; tickDash steps along it, and punch and the
         * end-of-dash push reuse it.
         */
        Vec3 dashDir;
        /**
         * Limits each dash to one punch; execute resets it when a dash starts.
         */
        boolean punched;
        // Galactic Slam
        int slam;       // 0 idle, 1 rising, 2 falling
        /**
         * Counts up from zero for the whole slam, across both phases, so it also caps how long
         * each phase may last.
         */
        int slamTicks;
        // Awaken
        int awaken;
        /**
         * Position of the light block placed while Awakened, or null when none is placed or it has
         * been cleared.
         */
        BlockPos lightAt;
        // Wrath of Odin
        int wrath;
        /**
         * Target Y for the Wrath hover, taken as 7 blocks above where the player stood when Wrath
         * began.
         */
        double wrathHeight;
    }

    /**
     * Entries are created lazily by of and removed only by forget; tick and incoming use get or
     * containsKey so they never create an entry for a player who has not used a move.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private static State of(Player p) {
        // Creates an idle State on first use, so callers never see null.
        return STATES.computeIfAbsent(p.getUUID(), id -> new State());
    }

    private static PowerData data(ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    private static final int SLOT_ELECTRO = 0;
    private static final int SLOT_BRAWLER = 1;
    private static final int SLOT_GOD = 4;

    /**
     * True while the slot's stored cooldown is above zero; both variants of a move share one slot
     * and so one cooldown.
     */
    private static boolean cooling(ServerPlayer p, int slot) {
        return data(p).getCooldown(slot) > 0;
    }

    private static void cool(ServerPlayer p, int slot, int ticks) {
        // Sync runs after every change so the client sees the new cooldown right away.
        data(p).setCooldown(slot, ticks);
        PowerManager.sync(p);
    }

    public static boolean owns(PowerAbility ability) {
        // True for these three abilities and false for every other one.
        return ability == PowerAbility.ELECTROKINESIS
            || ability == PowerAbility.ASGARDIAN_BRAWLER
            || ability == PowerAbility.GOD_OF_THUNDER;
    }

    /** Press = the main move; Shift + press = the alternate move. */
    public static void execute(ServerPlayer player, PowerAbility ability) {
        // State is fetched before the switch because the Brawler and God cases must check which
        // timed moves are already running.
        State s = of(player);
        boolean crouch = player.isShiftKeyDown();
        switch (ability) {
            case ELECTROKINESIS -> {
                // One gate covers both variants: a bolt sets 25 ticks of cooldown and
                // Thunderstruck sets 80.
                if (cooling(player, SLOT_ELECTRO)) return;
                if (crouch) {
                    thunderstruck(player);
                    cool(player, SLOT_ELECTRO, 80);
                } else {
                    focusedBolt(player);
                    cool(player, SLOT_ELECTRO, 25);
                }
            }
            case ASGARDIAN_BRAWLER -> {
                // A new Brawler move cannot start while a dash or slam is still running, even once
                // the cooldown has ended.
                if (cooling(player, SLOT_BRAWLER) || s.dash > 0 || s.slam > 0) return;
                if (crouch) {
                    s.slam = 1;
                    s.slamTicks = 0;
                    // Launch vector is 0.4 of the horizontal look plus 1.25 up; looking level
                    // along +x gives (0.4, 1.25, 0).
                    Fantastic.fling(player, player.getLookAngle().multiply(0.4, 0, 0.4).add(0, 1.25, 0));
                    ActionFx.send(player, ActionFx.TH_SLAM, 30);
                    player.level().playSound(null, player.blockPosition(),
                            SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS, 1.0F, 0.8F);
                    cool(player, SLOT_BRAWLER, 140);
                } else {
                    s.dash = 5;
                    s.punched = false;
                    // Vertical look is scaled to a quarter before normalizing, so the dash stays
                    // mostly flat: look (0.6, 0.8, 0) becomes (0.6, 0.2, 0), then about (0.949,
                    // 0.316, 0).
                    s.dashDir = player.getLookAngle().multiply(1, 0.25, 1).normalize();
                    ActionFx.send(player, ActionFx.TH_PUNCH, 12);
                    player.level().playSound(null, player.blockPosition(),
                            SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 1.0F, 1.3F);
                    cool(player, SLOT_BRAWLER, 50);
                }
            }
            case GOD_OF_THUNDER -> {
                // Nothing starts here; the wheel's answer comes back through choose, and the same
                // checks run again there.
                if (cooling(player, SLOT_GOD) || s.awaken > 0 || s.wrath > 0) return;
                GalririaNetwork.openGammaWheel(player, SLOT_GOD);
            }
            default -> {
            }
        }
    }

    /** Gamma wheel result: 0 = Awaken, 1 = Wrath of Odin. */
    public static void choose(ServerPlayer player, int option) {
        State s = of(player);
        // Rechecks power, cooldown and active moves because the wheel answer arrives as a separate
        // call after time has passed; any option other than 0 or 1 does nothing.
        if (!PowerManager.hasPower(player, Power.THOR) || cooling(player, SLOT_GOD)
            || s.awaken > 0 || s.wrath > 0) return;
        ServerLevel level = player.serverLevel();
        if (option == 0) {
            // 600 ticks of Awaken against a 1800-tick cooldown; tickAwaken counts it down.
            s.awaken = 600;
            ActionFx.send(player, ActionFx.TH_RAISE, 20, 0);
            level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1, player.getZ(),
                    1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1,
                    player.getZ(), 120, 0.6, 1.0, 0.6, 0.4);
            level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, 2.0F, 1.0F);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 1.5F, 1.4F);
            player.displayClientMessage(Component.translatable("power.galriria.thor.awakening"), true);
            cool(player, SLOT_GOD, 1800);
        } else if (option == 1) {
            s.wrath = 400;
            s.wrathHeight = player.getY() + 7;
            // Gravity is turned off for the hover; tickWrath turns it back on at zero, and forget
            // does so if the player leaves early.
            player.setNoGravity(true);
            // Sets a clear time of 0 and a weather time of 600 ticks, with rain and thunder on;
            // tickWrath sets clear weather again when Wrath ends.
            level.setWeatherParameters(0, 600, true, true);
            level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.WEATHER, 6.0F, 0.5F);
            level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN,
                    SoundSource.PLAYERS, 0.8F, 1.6F);
            player.displayClientMessage(Component.translatable("power.galriria.thor.wrath"), true);
            // Wrath runs for 400 ticks under a 3600-tick cooldown.
            cool(player, SLOT_GOD, 3600);
        }
    }

    // -- Electrokinesis: focused chain bolt -------------------------------

    private static void focusedBolt(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        net.minecraft.world.phys.Vec3 far = eye.add(look.scale(32));
        // The ray reaches 32 blocks and stops at the first colliding block, ignoring fluids, so
        // targets behind walls are not picked.
        net.minecraft.world.phys.BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(eye, far,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        net.minecraft.world.phys.Vec3 stop = wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? wall.getLocation() : far;
        LivingEntity first = null;
        double best = Double.MAX_VALUE;
        // Candidates come from a box spanning the ray, grown by 1.5; each one is then tested
        // against its own box grown by 0.5.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(eye, stop).inflate(1.5),
                x -> x != player && x.isAlive()) ) {
            // If the eye is already inside a candidate's grown box, it counts as hit at distance
            // 0, because clip finds no entry point from inside.
            var clip = e.getBoundingBox().inflate(0.5).contains(eye)
                    ? java.util.Optional.of(eye) : e.getBoundingBox().inflate(0.5).clip(eye, stop);
            // Keeps the candidate whose entry point lies closest to the eye, so the nearest entity
            // along the ray becomes the first target.
            if (clip.isPresent() && clip.get().distanceTo(eye) < best) {
                best = clip.get().distanceTo(eye);
                first = e;
            }
        }
        Vec3 hand = hand(player);
        ActionFx.send(player, ActionFx.TH_POINT, 10);
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 0.8F, 1.6F);
        // With no entity hit, only an arc to the wall point or ray end is drawn, with sparks
        // there; nothing is damaged.
        if (first == null) {
            ActionFx.send(player, ActionFx.TH_ARC, 6, hand, stop, 1);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, stop.x, stop.y, stop.z,
                    20, 0.2, 0.2, 0.2, 0.3);
            return;
        }
        // Chain: full damage on the first target, then 9 per jump to the nearest hostile within 8 blocks.
        java.util.Set<Integer> struck = new java.util.HashSet<>();
        LivingEntity current = first;
        Vec3 from = hand;
        float damage = 14;
        // Five strikes at most: the first target plus up to four jumps, and the loop stops early
        // when no next target is found.
        for (int jump = 0; jump < 5 && current != null; jump++) {
            Vec3 to = current.getBoundingBox().getCenter();
            ActionFx.send(player, ActionFx.TH_ARC, 8, from, to, jump == 0 ? 1 : 0);
            struck.add(current.getId());
            // Resetting invulnerableTime lets the hit land even if the target was damaged a moment
            // earlier.
            current.invulnerableTime = 0;
            current.hurt(player.damageSources().lightningBolt(), damage);
            current.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 30, 1));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, to.x, to.y, to.z,
                    25, 0.3, 0.4, 0.3, 0.3);
            from = to;
            damage = 9.0F;
            LivingEntity next = null;
            // Starts at 64, the square of 8, so with distanceToSqr only entities within 8 blocks
            // qualify, not the corners of the 8-block box.
            double near = 64;
            // Later jumps only reach Enemy entities or mobs targeting this player, and the struck
            // set stops any entity being hit twice; the first target has no such filter.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, current.getBoundingBox().inflate(8),
                    x -> x != player && x.isAlive() && !struck.contains(x.getId())
                            && (x instanceof net.minecraft.world.entity.monster.Enemy
                            || x instanceof net.minecraft.world.entity.Mob m && m.getTarget() == player))) {
                double d = e.distanceToSqr(current);
                if (d < near) {
                    near = d;
                    next = e;
                }
            }
            current = next;
        }
    }

    /** Shift: a real lightning bolt at the aimed spot, with scattered fire around it. */
    private static void thunderstruck(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Reaches 64 blocks, twice the bolt's range, and stops at the first colliding block.
        Vec3 far = eye.add(look.scale(64));
        net.minecraft.world.phys.BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(
                eye, far, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        Vec3 at = wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? wall.getLocation() : far;
        LivingEntity target = Fantastic.target(player, 64.0);
        // A target found by Fantastic.target replaces the block hit point, so the bolt lands on
        // the entity.
        if (target != null) {
            at = target.position();
        }
        net.minecraft.world.entity.LightningBolt bolt =
                net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
        // create can return null, so the bolt is only placed and added when it exists; setCause
        // credits it to the player.
        if (bolt != null) {
            bolt.moveTo(at.x, at.y, at.z);
            bolt.setCause(player);
            level.addFreshEntity(bolt);
        }
        net.minecraft.core.BlockPos centre = net.minecraft.core.BlockPos.containing(at);
        // Scans the 5×3×5 box around the strike, which is 75 positions; each one that is air and
        // can hold fire gets fire with a one-in-three chance.
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
                centre.offset(-2, -1, -2), centre.offset(2, 1, 2))) {
            if (level.random.nextInt(3) == 0 && level.getBlockState(p).isAir()
                    && net.minecraft.world.level.block.BaseFireBlock.canBePlacedAt(level, p,
                    net.minecraft.core.Direction.UP)) {
                level.setBlockAndUpdate(p, net.minecraft.world.level.block.BaseFireBlock.getState(level, p));
            }
        }
        ActionFx.send(player, ActionFx.TH_CALL, 16);
    }

    public static void tick(ServerPlayer player) {
        // Uses get so that players with no State return at once and have none created.
        State s = STATES.get(player.getUUID());
        if (s == null) return;
        ServerLevel level = player.serverLevel();
        if (s.dash > 0) {
            tickDash(player, s);
        }
        if (s.slam > 0) {
            tickSlam(player, s);
        }
        // Once Awaken reaches zero, the next tick removes the leftover light block, since
        // tickAwaken can still place one on its last tick.
        if (s.awaken > 0) {
            tickAwaken(player, s);
        } else if (s.lightAt != null) {
            clearLight(level, s);
        }
        if (s.wrath > 0) {
            tickWrath(player, s);
        }
    }

    // -- Fantastic Punch ------------------------------------------------

    private static void tickDash(ServerPlayer player, State s) {
        ServerLevel level = player.serverLevel();
        // Counts down before moving, so five ticks at 1.8 blocks move the player at most 9 blocks.
        s.dash--;
        // Move 1.8 blocks along the dash direction each tick; a wall ends the dash.
        Vec3 step = s.dashDir.scale(1.8);
        Vec3 from = player.position();
        Vec3 to = from.add(step);
        // Checks the moved bounding box first; if it would collide, the dash ends and the player
        // stays put, so the hit search then covers only the current spot.
        if (!level.noCollision(player, player.getBoundingBox().move(step))) {
            s.dash = 0;
            to = from;
        } else {
            player.teleportTo(to.x, to.y, to.z);
        }
        // Resetting fallDistance each dash tick stops the teleports from building up fall damage.
        player.fallDistance = 0;
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, from.x, from.y + 1, from.z,
                8, 0.3, 0.5, 0.3, 0.1);
        if (!s.punched) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().expandTowards(from.subtract(to)).inflate(1.0),
                    x -> x != player && x.isAlive())) {
                // Only the first entity returned is punched; the dash then ends.
                punch(player, e, s.dashDir);
                s.punched = true;
                s.dash = 0;
                break;
            }
        }
        // Reached when the dash is over in any way: hit, wall or count run out. The player keeps a
        // small drift of 0.2 along the dash direction, and hurtMarked sends that motion to the
        // client.
        if (s.dash == 0) {
            player.setDeltaMovement(s.dashDir.scale(0.2));
            player.hurtMarked = true;
        }
    }

    private static void punch(ServerPlayer player, LivingEntity target, Vec3 dir) {
        ServerLevel level = player.serverLevel();
        // A raised shield is knocked down and damaged; a player's shield also goes on cooldown.
        if (target.isBlocking()) {
            net.minecraft.world.InteractionHand hand = target.getUsedItemHand();
            net.minecraft.world.item.ItemStack shield = target.getItemInHand(hand);
            // The item in the used hand is read before use stops, so the stack being blocked with
            // is the one that takes damage.
            target.stopUsingItem();
            if (shield.getItem() instanceof net.minecraft.world.item.ShieldItem) {
                if (target instanceof net.minecraft.world.entity.player.Player victim) {
                    victim.getCooldowns().addCooldown(shield.getItem(), 160);
                }
                // The damage of 120 goes to the equipment slot matching the hand that held the
                // shield.
                shield.hurtAndBreak(120, target, hand == net.minecraft.world.InteractionHand.MAIN_HAND
                        ? net.minecraft.world.entity.EquipmentSlot.MAINHAND
                        : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
                level.playSound(null, target.blockPosition(), SoundEvents.SHIELD_BREAK,
                        SoundSource.PLAYERS, 1.2F, 0.8F);
            }
        }
        target.invulnerableTime = 0;
        // Deals 16 player-attack damage after any shield handling, so a blocking target is still
        // hit.
        target.hurt(player.damageSources().playerAttack(player), 16);
        // Knockback uses only the horizontal dash direction: (0.949, 0.316, 0) becomes (1, 0, 0),
        // scaled to (2.6, 0.6, 0) after adding lift.
        Fantastic.fling(target, dir.multiply(1, 0, 1).normalize().scale(2.6).add(0, 0.6, 0));
        Vec3 c = target.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 50, 0.4, 0.4, 0.4, 0.5);
        level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        ActionFx.send(player, ActionFx.TH_ARC, 6, hand(player), c, 1);
        level.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 1.0F, 1.2F);
        level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    // -- Galactic Slam --------------------------------------------------

    private static void tickSlam(ServerPlayer player, State s) {
        ServerLevel level = player.serverLevel();
        s.slamTicks++;
        // Reset every tick of both phases so the dive does not count as a fall.
        player.fallDistance = 0;
        // The rise ends after more than 4 ticks once vertical speed drops below 0.1, or after 20
        // ticks in any case.
        if (s.slam == 1 && (player.getDeltaMovement().y < 0.1 && s.slamTicks > 4 || s.slamTicks > 20)) {
            // Apex reached: keep half the horizontal speed and dive to the ground.
            s.slam = 2;
            Fantastic.fling(player, new Vec3(player.getDeltaMovement().x * 0.5, -2.6,
                    player.getDeltaMovement().z * 0.5));
        }
        if (s.slam == 2) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1,
                    player.getZ(), 10, 0.3, 0.6, 0.3, 0.2);
            // The dive ends on landing or once the whole slam passes 60 ticks, so a dive that
            // never touches ground still ends with a shockwave.
            if (player.onGround() || s.slamTicks > 60) {
                shockwave(player);
                s.slam = 0;
            }
        }
    }

    private static void shockwave(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 c = player.position();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(8, 3, 8), x -> x != player && x.isAlive())) {
            double d = e.position().distanceTo(c);
            if (d > 8) continue;
            e.invulnerableTime = 0;
            // Damage falls off with distance: 14 at the centre, 11 at 3 blocks, 6 at the 8-block
            // edge.
            e.hurt(player.damageSources().lightningBolt(), (float) (14 - d));
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
            // Pushes targets straight outward on the ground plane at 0.6, plus 0.5 upward.
            Fantastic.fling(e, e.position().subtract(c).multiply(1, 0, 1).normalize().scale(0.6)
                    .add(0, 0.5, 0));
        }
        for (int i = 0; i < 10; i++) {
            // Ten arcs spaced 36 degrees apart, each turned by up to 0.4 radians of jitter, and
            // each 5 to 8 blocks long.
            double a = i * Math.PI * 2 / 10 + level.random.nextDouble() * 0.4;
            double r = 5 + level.random.nextDouble() * 3;
            ActionFx.send(player, ActionFx.TH_ARC, 10,
                    c.add(0, 0.2, 0), c.add(Math.cos(a) * r, 0.2, Math.sin(a) * r), 0);
        }
        ActionFx.send(player, ActionFx.TH_QUAKE, 14, c, Vec3.ZERO, 0);
        // Block particles use the block under the player's feet.
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK,
                        level.getBlockState(player.blockPosition().below())),
                c.x, c.y + 0.1, c.z, 120, 3.0, 0.2, 3.0, 0.3);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.5, c.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y + 0.3, c.z, 160, 4, 0.3, 4, 0.6);
        level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 3.0F, 0.6F);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.6F, 0.7F);
    }

    // -- Awaken ----------------------------------------------------------

    private static void tickAwaken(ServerPlayer player, State s) {
        ServerLevel level = player.serverLevel();
        s.awaken--;
        // Effects run on tickCount multiples: aura every 5 ticks, contact damage every 10, sparks
        // every 3.
        if (player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.TH_AURA, 8);
        }
        // A light block follows the space above his head.
        net.minecraft.core.BlockPos head = player.blockPosition().above();
        // The light moves only when the head position changes; the old block is cleared first, and
        // a new one is placed only in air, so it never replaces a real block.
        if (!head.equals(s.lightAt)) {
            clearLight(level, s);
            if (level.getBlockState(head).isAir()) {
                // Light level 15 with flag 3, so neighbors are updated and clients get the change.
                level.setBlock(head, net.minecraft.world.level.block.Blocks.LIGHT.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LightBlock.LEVEL, 15), 3);
                s.lightAt = head;
            }
        }
        // Aura: contact damage to anything touching him.
        if (player.tickCount % 10 == 0) {
            // Anything inside the player's box grown by 0.8 takes 4 lightning damage per pulse,
            // which is 8 damage a second.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(0.8), x -> x != player && x.isAlive())) {
                e.invulnerableTime = 0;
                e.hurt(player.damageSources().lightningBolt(), 4);
                ActionFx.send(player, ActionFx.TH_ARC, 5,
                        player.getBoundingBox().getCenter(), e.getBoundingBox().getCenter(), 0);
                level.playSound(null, e.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                        SoundSource.PLAYERS, 0.4F, 2.0F);
            }
        }
        if (player.tickCount % 3 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1,
                    player.getZ(), 6, 0.4, 0.8, 0.4, 0.2);
        }
        if (s.awaken == 0) {
            player.displayClientMessage(Component.translatable("power.galriria.thor.awakening_end"), true);
        }
    }

    private static void clearLight(ServerLevel level, State s) {
        // Removes the block only if it is still a light block, so a block placed over that spot
        // afterwards stays; lightAt is cleared either way.
        if (s.lightAt != null && level.getBlockState(s.lightAt).is(net.minecraft.world.level.block.Blocks.LIGHT)) {
            level.removeBlock(s.lightAt, false);
        }
        s.lightAt = null;
    }

    // -- Wrath of Odin --------------------------------------------------

    private static void tickWrath(ServerPlayer player, State s) {
        ServerLevel level = player.serverLevel();
        s.wrath--;
        player.fallDistance = 0;
        // Hover at the height chosen when Wrath started.
        double dy = s.wrathHeight - player.getY();
        // Halves horizontal speed each tick and sets vertical speed to a fifth of the gap to
        // wrathHeight, clamped to between -0.2 and 0.35. Seven blocks below gives 1.4, clamped to
        // 0.35; half a block above gives -0.1.
        player.setDeltaMovement(player.getDeltaMovement().multiply(0.5, 0, 0.5)
                .add(0, Math.max(-0.2, Math.min(0.35, dy * 0.2)), 0));
        player.hurtMarked = true;
        if (player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.TH_RAISE, 8, 1);
        }
        if (player.tickCount % 4 == 0) {
            // Every 4 ticks, one random Enemy within 40 blocks across and 30 up or down is struck.
            java.util.List<LivingEntity> foes = new java.util.ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(40, 30, 40),
                    x -> x.isAlive() && x instanceof net.minecraft.world.entity.monster.Enemy));
            if (!foes.isEmpty()) {
                LivingEntity e = foes.get(level.random.nextInt(foes.size()));
                net.minecraft.world.entity.LightningBolt bolt =
                        net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    bolt.moveTo(e.getX(), e.getY(), e.getZ());
                    bolt.setCause(player);
                    // That bolt is for show only; the 30 damage and 4 seconds of fire are applied
                    // directly just after it.
                    bolt.setVisualOnly(true);
                    level.addFreshEntity(bolt);
                }
                e.invulnerableTime = 0;
                e.hurt(player.damageSources().lightningBolt(), 30);
                e.igniteForSeconds(4);
            } else if (level.random.nextInt(3) == 0) {
                double a = level.random.nextDouble() * Math.PI * 2;
                double r = 8 + level.random.nextDouble() * 30;
                var p = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        net.minecraft.core.BlockPos.containing(player.getX() + Math.cos(a) * r, 0,
                                player.getZ() + Math.sin(a) * r));
                net.minecraft.world.entity.LightningBolt bolt =
                        net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    bolt.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                    bolt.setVisualOnly(true);
                    level.addFreshEntity(bolt);
                }
            }
        }
        if (s.wrath == 0) {
            // On the last Wrath tick, gravity returns and the weather is set to 6000 ticks clear,
            // with no rain or thunder.
            player.setNoGravity(false);
            level.setWeatherParameters(6000, 0, false, false);
        }
    }

    // -- Thunder resistance + Awaken strikes ----------------------------

    /** Lightning never hurts Thor, nor fire while Awakened or in Wrath; his direct
     *  hits while Awakened call down a lightning bolt on the target. */
    public static void incoming(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer thor) {
            // Lightning is always cancelled for holders of the power. Fire is cancelled only while
            // Awaken or Wrath runs, and containsKey comes before of so that no State is created
            // here.
            if (PowerManager.hasPower(thor, Power.THOR)
                    && (event.getSource().is(net.minecraft.tags.DamageTypeTags.IS_LIGHTNING)
                    || (event.getSource().is(net.minecraft.tags.DamageTypeTags.IS_FIRE)
                    && STATES.containsKey(thor.getUUID())
                    && (of(thor).awaken > 0 || of(thor).wrath > 0)))) {
                event.setCanceled(true);
                return;
            }
        }
        // Source and direct entity must both be this player, so only direct hits count and
        // projectiles do not.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker
                && event.getSource().getDirectEntity() == attacker) {
            State s = STATES.get(attacker.getUUID());
            if (s != null && s.awaken > 0 && event.getEntity() != attacker) {
                LivingEntity hit = event.getEntity();
                net.minecraft.world.entity.LightningBolt bolt =
                        net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(attacker.serverLevel());
                if (bolt != null) {
                    // The bolt is real and credited to the attacker; its lightning damage to the
                    // attacker is cancelled by the first branch.
                    bolt.moveTo(hit.getX(), hit.getY(), hit.getZ());
                    bolt.setCause(attacker);
                    attacker.serverLevel().addFreshEntity(bolt);
                }
            }
        }
    }

    private static Vec3 hand(ServerPlayer p) {
        // Converts body yaw from degrees to radians.
        float yaw = p.yBodyRot * 0.017453292F;
        // Points to the body's right side: at yaw 0, facing +z, it gives (-0.38, 0, 0).
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)).scale(0.38);
        // Starts 0.4 below the eye, then shifts sideways and 0.6 along the look, roughly where a
        // hand would be; arcs start from here.
        return p.getEyePosition().add(0, -0.4, 0).add(right).add(p.getLookAngle().scale(0.6));
    }

    public static void forget(ServerPlayer player) {
        // Removing the entry first means tick and incoming ignore this player at once.
        State s = STATES.remove(player.getUUID());
        if (s != null) {
            if (s.lightAt != null) {
                // Clears the placed light block and restores gravity if Wrath was mid-hover; a
                // fresh State is created if the player uses a move again.
                clearLight(player.serverLevel(), s);
            }
            if (s.wrath > 0) {
                player.setNoGravity(false);
            }
        }
    }
}
