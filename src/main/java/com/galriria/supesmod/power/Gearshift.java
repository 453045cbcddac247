package com.galriria.supesmod.power;

import com.galriria.supesmod.network.SyncGearS2C;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Gearshift. Without the boost it has three short-range tricks: redirect a projectile you are
 * looking at, recall nearby dropped items, and nudge a living target you can reach.
 *
 * With One For All's Ninth variant (but not the Embers one) it gets five gears instead: STASIS
 * (hold a mob or falling block still), OVERCLOCK (speed and haste while engaged), PHANTOM (speed,
 * a decoy trail, and mobs losing track of you), TOP (a dash that breaks soft blocks if the world
 * allows it) and OVERDRIVE (hit a target and launch it along your look).
 *
 * Gears build strain. It drains after a delay unless you were hurt recently; when it fills up you
 * crash: heavy debuffs and a lock-out until the crash runs down.
 *
 * State is per-player, in memory: strain, the gear, the engaged modes, the phantom trail.
 */
public final class Gearshift {

    public static final int COLOR = 0xFFC8A040;

    public static final int GEARS = 5;
    public static final int STASIS = 1;
    public static final int OVERCLOCK = 2;
    public static final int PHANTOM = 3;
    public static final int TOP = 4;
    public static final int OVERDRIVE = 5;

    /** Ticks a crash lasts after strain fills up. */
    private static final int CRASH_TICKS = 20 * 15;
    /** Ticks after the last strain gain before strain starts draining. */
    private static final int COOL_DELAY = 60;
    /** Ticks after taking damage during which strain does not drain. */
    private static final int HURT_PAUSE = 40;

    private Gearshift() {
    }

    /** A target launched by OVERDRIVE, carried along its direction for a number of ticks. */
    private static final class Launch {

        final int id;
        final Vec3 dir;
        int left;
        final java.util.UUID by;

        Launch(int id, Vec3 dir, int left, java.util.UUID by) {
            this.id = id;
            this.dir = dir;
            this.left = left;
            this.by = by;
        }
    }

    private static final class State {

        int gear = 1;
        float strain;
        int sinceUse = 999;
        int hurtPause;
        int crash;
        boolean overclock;
        boolean phantom;
        final Deque<Vec3> trail = new ArrayDeque<>();
        // last synced key, so the periodic sync only sends when something changed
        int lastSent = -1;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /** Stasis holds: entity id -> game-time when the hold runs out. */
    private static final Map<Integer, Long> STASIS_HELD = new ConcurrentHashMap<>();

    /** Every active launch; removed when it runs out, hits a wall, or its target or owner is gone. */
    private static final List<Launch> LAUNCHES = new ArrayList<>();

    /**
     * A player's state is created on first use.
     */
    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    private static ResourceLocation id(String what) {
        return ResourceLocation.fromNamespaceAndPath("galriria", "gear_" + what);
    }

    private static final ResourceLocation GEAR_SPEED = id("speed");
    private static final ResourceLocation GEAR_SWING = id("swing");

    /** One For All's Ninth variant, unless it is the Embers one. */
    public static boolean boosted(PowerData data) {
        if (!data.hasPowerId(Power.ONE_FOR_ALL.id())) {
            return false;
        }
        String variant = data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
        return OneForAllWielder.isNinth(variant) && !OneForAllWielder.isEmbers(variant);
    }

    public static java.util.List<PowerAbility> list(boolean boosted) {
        return boosted
            ? java.util.List.of(PowerAbility.GEAR_SELECT, PowerAbility.GEAR_ENGAGE)
            : java.util.List.of(PowerAbility.PROJECTILE_SHIFT, PowerAbility.ITEM_RECALL,
                PowerAbility.MINOR_ADJUST);
    }

    public static java.util.List<PowerAbility> abilities(Player p) {
        return list(boosted(p.getData(GalririaAttachments.POWER.get())));
    }

    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.PROJECTILE_SHIFT
            || a == PowerAbility.ITEM_RECALL
            || a == PowerAbility.MINOR_ADJUST
            || a == PowerAbility.GEAR_SELECT
            || a == PowerAbility.GEAR_ENGAGE;
    }

    private static void say(ServerPlayer p, String key, Object... args) {
        p.displayClientMessage(Component.translatable(key, args), true);
    }

    /** Runs an ability. Returns the cooldown to apply; 0 if nothing happened. */
    public static int use(ServerPlayer p, PowerData data, PowerAbility a) {
        State s = of(p);
        // A crash blocks every ability, gear selection included. Returning 0 means no cooldown is
        // applied.
        if (s.crash > 0) {
            say(p, "power.galriria.gearshift.crashed");
            return 0;
        }
        return switch (a) {
            case PROJECTILE_SHIFT -> projectileShift(p) ? 20 : 0;
            case ITEM_RECALL -> itemRecall(p) ? 40 : 0;
            case MINOR_ADJUST -> minorAdjust(p) ? 30 : 0;
            // Gears run from 1 to GEARS. Forward is gear % 5 + 1, so 5 wraps to 1. Back is (gear +
            // 3) % 5 + 1, so 1 wraps to 5 and 2 goes to 1.
            case GEAR_SELECT -> {
                // plain key climbs, sneak steps back — a gear is not a one-way street
                s.gear = p.isShiftKeyDown() ? (s.gear + GEARS - 2) % GEARS + 1 : s.gear % GEARS + 1;
                p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.PLAYERS, 0.7F, 0.8F + 0.12F * s.gear);
                say(p, "power.galriria.gearshift.gear_" + s.gear);
                sync(p, s, true);
                yield 4;
            }
            case GEAR_ENGAGE -> engage(p, s);
            default -> 0;
        };
    }

    /** Uses the current gear. */
    private static int engage(ServerPlayer p, State s) {
        return switch (s.gear) {
            case STASIS -> stasis(p, s) ? 10 : 0;
            case OVERCLOCK, PHANTOM -> {
                boolean overclock = s.gear == OVERCLOCK;
                // on toggles the current gear's own mode. For example, engaging OVERCLOCK while
                // PHANTOM is on turns OVERCLOCK on and PHANTOM off. Switching a mode off costs no
                // strain.
                boolean on = overclock ? !s.overclock : !s.phantom;
                // one mode at a time — switching gears winds the other one down
                s.overclock = overclock && on;
                s.phantom = !overclock && on;
                if (on) {
                    strain(p, s, 0.10F); // the price of switching a mode on
                }
                p.serverLevel().playSound(null, p.blockPosition(),
                        on ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                        SoundSource.PLAYERS, 0.8F, overclock ? 1.4F : 1.8F);
                sync(p, s, true);
                yield 10;
            }
            case TOP -> dash(p, s) ? 8 : 0;
            case OVERDRIVE -> overdrive(p, s) ? 40 : 0;
            default -> 0;
        };
    }

    // ---- ordinary mode -----------------------------------------------------------------------

    /**
     * Takes the projectile you are looking at (within 5 blocks) and sends it along your look: it
     * stops at the first wall, hurts up to three living bodies in its lane, and is used up.
     */
    private static boolean projectileShift(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Projectile best = null;
        // Only projectiles whose direction from the eye has a cosine above 0.9 with the look
        // count, which is within about 26 degrees. The one closest to the look line wins, not the
        // nearest one.
        double bestDot = 0.9;
        for (Projectile pr : level.getEntitiesOfClass(Projectile.class, p.getBoundingBox().inflate(5), e -> e.isAlive())) {
            Vec3 to = pr.position().subtract(eye);
            double dot = to.normalize().dot(look);
            if (to.length() <= 5 && dot > bestDot) {
                best = pr;
                bestDot = dot;
            }
        }
        if (best == null) {
            say(p, "power.galriria.gearshift.no_projectile");
            return false;
        }
        Vec3 from = best.position();
        // A slow or resting projectile counts as moving at least 1.5 per tick. Range is that speed
        // times 10 times 6, capped at 120. A resting arrow reaches 90 blocks, and anything moving
        // 2 or more per tick reaches the cap.
        double speed = Math.max(best.getDeltaMovement().length(), 1.5) * 10;
        // how far it flies: the range or the first wall, whichever comes first
        Vec3 end = from.add(look.scale(Math.min(120, speed * 6)));
        BlockHitResult wall = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, best));
        if (wall.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            end = wall.getLocation();
        }
        // three living bodies in the lane, maximum
        int pierced = 0;
        // The limit of three applies in the order the query returns entities; nothing here sorts
        // them by distance along the lane. The box is the lane's bounds grown by 1, and each body
        // is then tested against the actual segment with a 0.3 margin.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(1), e -> e != p && e.isAlive())) {
            if (pierced >= 3) {
                break;
            }
            if (e.getBoundingBox().inflate(0.3).clip(from, end).isPresent()) {
                // Clearing invulnerableTime lets the hit land even if the target was hurt a moment
                // ago.
                e.invulnerableTime = 0;
                e.hurt(p.damageSources().playerAttack(p), 16);
                pierced++;
            }
        }
        double len = end.distanceTo(from);
        for (double d = 0; d < len; d += 0.7) {
            Vec3 pt = from.add(look.scale(d));
            level.sendParticles(ParticleTypes.CRIT, pt.x, pt.y, pt.z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, end.x, end.y, end.z, 1, 0, 0, 0, 0);
        best.discard();
        level.playSound(null, p.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.2F, 1.8F);
        level.playSound(null, BlockPos.containing(end), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5F, 1.8F);
        return true;
    }

    /** Pulls every dropped item within 20 blocks to you and picks it up. */
    private static boolean itemRecall(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        java.util.List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
                p.getBoundingBox().inflate(20), i -> i.isAlive() && i.distanceTo(p) <= 20);
        if (items.isEmpty()) {
            say(p, "power.galriria.gearshift.no_items");
            return false;
        }
        for (ItemEntity item : items) {
            // a brass trail from the item to you
            Vec3 from = item.position();
            for (int i = 0; i < 6; i++) {
                Vec3 pt = from.lerp(p.position().add(0, 1, 0), i / 6.0);
                level.sendParticles(BRASS, pt.x, pt.y, pt.z, 1, 0, 0, 0, 0);
            }
            // The pickup delay is cleared so playerTouch is not refused for an item that was just
            // dropped.
            item.setNoPickUpDelay();
            item.teleportTo(p.getX(), p.getY() + 0.5, p.getZ());
            item.playerTouch(p);
        }
        level.playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 1, 1.4F);
        return true;
    }

    /** Brass-coloured dust used by the gear effects. */
    private static final DustParticleOptions BRASS =
        new DustParticleOptions(new org.joml.Vector3f(0.78F, 0.63F, 0.25F), 1.0F);

    /** Nudges the living target in reach: allies are sped up, enemies slowed and hurt. */
    private static boolean minorAdjust(ServerPlayer p) {
        LivingEntity t = reached(p, 4);
        if (t == null) {
            say(p, "power.galriria.gearshift.nothing");
            return false;
        }
        // enemies are hostile mobs, or mobs that are targeting you
        boolean ally = !(t instanceof net.minecraft.world.entity.monster.Enemy)
            && !(t instanceof net.minecraft.world.entity.Mob m && m.getTarget() == p);
        if (ally) {
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, 1));
        } else {
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 1));
            t.hurt(p.damageSources().playerAttack(p), 3);
        }
        ActionFx.send(p, ActionFx.GS_PUNCH, 10, 0);
        p.serverLevel().sendParticles(BRASS, t.getX(), t.getY() + 1, t.getZ(), 16, 0.3, 0.5, 0.3, 0);
        p.serverLevel().playSound(null, t.blockPosition(), SoundEvents.IRON_TRAPDOOR_OPEN,
            SoundSource.PLAYERS, 0.8F, ally ? 1.6F : 0.6F);
        return true;
    }

    // ---- the Ninth's gears -------------------------------------------------------------------

    /** STASIS: hold the living target in reach still, or else a falling block you are looking at. */
    private static boolean stasis(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        Entity t = reached(p, 5);
        if (t == null) {
            Vec3 eye = p.getEyePosition();
            for (net.minecraft.world.entity.item.FallingBlockEntity fb : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.FallingBlockEntity.class, p.getBoundingBox().inflate(5))) {
                // A falling block only needs a cosine above 0.85 with the look, about 32 degrees.
                // The first one found wins rather than the closest, and there is no wall check.
                if (fb.position().subtract(eye).normalize().dot(p.getLookAngle()) > 0.85) {
                    t = fb;
                    break;
                }
            }
        }
        if (t == null) {
            say(p, "power.galriria.gearshift.nothing");
            return false;
        }
        t.setDeltaMovement(Vec3.ZERO);
        t.setNoGravity(true);
        // hurtMarked makes the server send the zeroed velocity to clients.
        t.hurtMarked = true;
        // living targets are also slowed, given penance ticks, and pulled out of elytra flight
        if (t instanceof LivingEntity le) {
            // Amplifier 254 gives Slowness at level 255.
            le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 254, false, true, true));
            le.setData(GalririaAttachments.PENANCE_TICKS.get(), 60);
            if (le instanceof Player pl && pl.isFallFlying()) {
                pl.stopFallFlying();
            }
        }
        // The hold ends 60 game ticks from now. Until then, thaw zeroes the motion again.
        STASIS_HELD.put(t.getId(), level.getGameTime() + 60);
        ActionFx.send(p, ActionFx.GS_PUNCH, 10, 1);
        level.sendParticles(ParticleTypes.END_ROD, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 20, 0.4, 0.5, 0.4, 0);
        level.playSound(null, t.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1, 2);
        strain(p, s, 0.15F);
        return true;
    }

    /** Wood, glass, and leaves: the blocks TOP may smash through. */
    private static boolean soft(net.minecraft.world.level.block.state.BlockState st) {
        return !st.isAir() && (st.is(net.minecraft.tags.BlockTags.LOGS)
            || st.is(net.minecraft.tags.BlockTags.PLANKS)
            || st.is(net.minecraft.tags.BlockTags.LEAVES)
            || st.is(Tags.Blocks.GLASS_BLOCKS)
            || st.is(Tags.Blocks.GLASS_PANES)
            || st.is(net.minecraft.tags.BlockTags.WOODEN_FENCES)
            || st.is(net.minecraft.tags.BlockTags.WOODEN_DOORS)
            || st.is(net.minecraft.tags.BlockTags.WOODEN_SLABS)
            || st.is(net.minecraft.tags.BlockTags.WOODEN_STAIRS));
    }

    /** TOP: the reset. Dash up to 20 ahead, smashing thin walls aside on the way if the world allows. */
    private static boolean dash(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        Vec3 start = p.position();
        Vec3 best = start;
        boolean wreck = GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level);
        // Walks ahead in half-block steps, checking the player's box at each one. The last step
        // with no hard collision becomes the destination, so the dash stops short of the first
        // wall.
        for (double d = 0.5; d <= 20; d += 0.5) {
            Vec3 at = start.add(look.scale(d));
            AABB box = p.getBoundingBox().move(at.subtract(start));
            boolean blocked = false;
            // The upper corner is pulled in by 0.001, so a box that only touches a block face does
            // not count that block.
            for (BlockPos b : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX - 0.001, box.maxY - 0.001, box.maxZ - 0.001))) {
                var st = level.getBlockState(b);
                if (st.getCollisionShape(level, b).isEmpty()) {
                    continue;
                }
                // Soft blocks are broken only when the IMPACTS rule allows it; otherwise they
                // block like any other solid block.
                if (wreck && soft(st)) {
                    level.destroyBlock(b, true, p);
                } else {
                    blocked = true;
                }
            }
            if (blocked) {
                break;
            }
            best = at;
        }
        for (double d = 0; d < best.distanceTo(start); d += 0.6) {
            Vec3 pt = start.add(look.scale(d)).add(0, 1, 0);
            level.sendParticles(BRASS, pt.x, pt.y, pt.z, 1, 0.15, 0.3, 0.15, 0);
        }
        p.teleportTo(best.x, best.y, best.z);
        // Reset after the teleport so the dash does not end in fall damage.
        p.fallDistance = 0;
        ActionFx.send(p, ActionFx.GS_PUNCH, 8, 2);
        level.playSound(null, p.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1, 1.6F);
        strain(p, s, 0.25F);
        return true;
    }

    /** OVERDRIVE: hit the living target in reach and launch it along your look (see tickLaunches). */
    private static boolean overdrive(ServerPlayer p, State s) {
        LivingEntity t = reached(p, 5);
        if (t == null) {
            say(p, "power.galriria.gearshift.nothing");
            return false;
        }
        t.invulnerableTime = 0;
        t.hurt(p.damageSources().playerAttack(p), 10);
        t.setNoGravity(true);
        // LAUNCHES is a plain ArrayList, so every read and write of it goes through this lock.
        synchronized (LAUNCHES) {
            // 20 ticks at 2.5 blocks each carries a target up to 50 blocks.
            LAUNCHES.add(new Launch(t.getId(), p.getLookAngle().normalize(), 20, p.getUUID()));
        }
        ActionFx.send(p, ActionFx.GS_PUNCH, 12, 3);
        p.serverLevel().sendParticles(ParticleTypes.EXPLOSION, t.getX(), t.getY() + 1, t.getZ(), 1, 0, 0, 0, 0);
        p.serverLevel().playSound(null, t.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.2F, 0.6F);
        strain(p, s, 0.6F);
        return true;
    }

    /** Moves every launched target one step along its direction; a wall in the way ends it with a blast. */
    public static void tickLaunches(net.minecraft.server.MinecraftServer server) {
        synchronized (LAUNCHES) {
            Iterator<Launch> it = LAUNCHES.iterator();
            while (it.hasNext()) {
                Launch l = it.next();
                ServerPlayer by = server.getPlayerList().getPlayer(l.by);
                if (by == null) {
                    it.remove();
                    continue;
                }
                // The target is looked up in its owner's current level; if it is not found there,
                // the launch ends.
                ServerLevel level = by.serverLevel();
                Entity e = level.getEntity(l.id);
                if (!(e instanceof LivingEntity t) || !t.isAlive()) {
                    it.remove();
                    continue;
                }
                Vec3 from = t.position();
                Vec3 to = from.add(l.dir.scale(2.5));
                // The wall check runs at half the target's height, not at its feet.
                BlockHitResult wall = level.clip(new ClipContext(
                    from.add(0, t.getBbHeight() * 0.5, 0), to.add(0, t.getBbHeight() * 0.5, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, t));
                level.sendParticles(ParticleTypes.CLOUD, from.x, from.y + 0.8, from.z, 2, 0.2, 0.2, 0.2, 0);
                if (wall.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                    // slammed into the wall: explosion plus wall damage
                    Vec3 at = wall.getLocation();
                    t.setNoGravity(false);
                    // dir is normalized, so this places the target one block back along x and z
                    // from the hit point, with its feet set so its middle sits at the hit height.
                    t.teleportTo(at.x - l.dir.x, at.y - t.getBbHeight() * 0.5, at.z - l.dir.z);
                    // The blast always has power 6; only whether it breaks blocks follows the
                    // EXPLOSIONS rule.
                    level.explode(by, at.x, at.y, at.z, 6, GalririaRules.allows(
                        GalririaRules.Destruction.EXPLOSIONS, level) ? Level.ExplosionInteraction.TNT
                        : Level.ExplosionInteraction.NONE);
                    t.invulnerableTime = 0;
                    t.hurt(by.damageSources().flyIntoWall(), 30);
                    it.remove();
                    continue;
                }
                t.teleportTo(to.x, to.y, to.z);
                // The velocity and hurtMarked let clients see the motion between teleports.
                // fallDistance is reset so the flight does not count as a fall.
                t.setDeltaMovement(l.dir.scale(0.5));
                t.hurtMarked = true;
                t.fallDistance = 0;
                if (--l.left <= 0) {
                    t.setNoGravity(false);
                    it.remove();
                }
            }
        }
    }

    // ---- strain & crash ----------------------------------------------------------------------

    private static void strain(ServerPlayer p, State s, float amount) {
        // Strain is capped at 1, and reaching it crashes at once; two OVERDRIVE uses at 0.6 each
        // are enough. Every gain restarts the COOL_DELAY wait.
        s.strain = Math.min(1, s.strain + amount);
        s.sinceUse = 0;
        if (s.strain >= 1) {
            crash(p, s);
        }
        sync(p, s, true);
    }

    /**
     * Turns both modes off, so the tick stops adding strain. While s.crash is above 0, use refuses
     * every ability.
     */
    private static void crash(ServerPlayer p, State s) {
        s.crash = CRASH_TICKS;
        s.overclock = false;
        s.phantom = false;
        s.strain = 1; // stays full until the crash runs out; the tick resets it then
        p.addEffect(new MobEffectInstance(MobEffects.WITHER, CRASH_TICKS, 1));
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, CRASH_TICKS, 3));
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CRASH_TICKS, 3));
        p.serverLevel().sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.7F, 0.05F, 0.05F), 1.5F),
            p.getX(), p.getY() + 1, p.getZ(), 60, 0.4, 0.8, 0.4, 0);
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH,
            SoundSource.PLAYERS, 1.5F, 0.5F);
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 1.5F, 0.5F);
        say(p, "power.galriria.gearshift.recoil");
    }

    /** Taking damage stops strain from draining for HURT_PAUSE ticks. */
    public static void incoming(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Only players who already have state get the pause; no state is created here.
            State s = STATES.get(p.getUUID());
            if (s != null) {
                s.hurtPause = HURT_PAUSE;
            }
        }
    }

    // ---- tick --------------------------------------------------------------------------------

    public static void tick(ServerPlayer player, PowerData data) {
        State s = of(player);
        boolean boosted = boosted(data);
        // Without the boost, strain is forced to 0 every tick, but a running crash still counts
        // down below.
        if (!boosted) {
            // without the boost no mode stays engaged
            s.overclock = false;
            s.phantom = false;
            s.strain = 0;
        }

        // An engaged mode holds sinceUse at 0, so strain never drains while the mode is on, and it
        // gains 0.02 every 20 ticks. After the 0.10 for switching on, a mode held with nothing
        // else used crashes about 45 seconds later.
        if (s.overclock || s.phantom) {
            s.sinceUse = 0;
            if (player.tickCount % 20 == 0) {
                strain(player, s, 0.02F);
            }
            // short effects, refreshed while the mode holds
            if (player.tickCount % 10 == 0) {
                // Effects last 30 ticks and are renewed every 10, so there is no gap while the
                // mode holds, and they end at most 30 ticks after it stops. Amplifier 4 is Speed V
                // under PHANTOM; 2 is Speed III under OVERCLOCK.
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, s.phantom ? 4 : 2, true, false, true));
                if (s.overclock) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 30, 2, true, false, true));
                }
            }
        }
        if (s.phantom) {
            phantom(player, s);
        } else {
            s.trail.clear();
        }

        // a crash counts down and then resets strain; otherwise strain drains after COOL_DELAY,
        // unless you were hurt recently (see HURT_PAUSE)
        if (s.crash > 0) {
            if (--s.crash == 0) {
                s.strain = 0;
                s.sinceUse = 999;
                say(player, "power.galriria.gearshift.recovered");
                sync(player, s, true);
            }
        } else {
            s.sinceUse++;
            // hurtPause counts down while sinceUse keeps climbing. Once the pause ends, draining
            // resumes at once if COOL_DELAY has already passed. At 0.005 per tick, full strain
            // empties in 200 ticks.
            if (s.hurtPause > 0) {
                s.hurtPause--;
            } else if (s.sinceUse > COOL_DELAY && s.strain > 0) {
                s.strain = Math.max(0, s.strain - 0.005F);
            }
        }

        thaw(player);

        // A non-forced sync every 5 ticks sends only when the key has changed.
        if (player.tickCount % 5 == 0) {
            sync(player, s, false);
        }
        // Modifiers under GEAR_SPEED and GEAR_SWING are removed every tick whenever they are
        // present.
        clearAttributes(player);
    }

    /**
     * PHANTOM: while sprinting, leaves a short trail of decoy positions, and mobs hunting you may
     * lose track of you. Skeletons are left out here; their arrows are bent toward the trail by
     * {@link #decoy}. When not sprinting, the trail fades.
     */
    private static void phantom(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        if (p.isSprinting()) {
            // One point is added every 4 ticks and at most 6 are kept, so the trail covers about
            // the last 24 ticks of sprinting, newest first.
            if (p.tickCount % 4 == 0) {
                s.trail.addFirst(p.position());
                while (s.trail.size() > 6) {
                    s.trail.removeLast();
                }
            }
            if (p.tickCount % 4 == 0) {
                ActionFx.send(p, ActionFx.GS_PHANTOM, 8);
            }
            // mobs targeting you may drop the target
            if (p.tickCount % 10 == 0) {
                // Mobs within 24 blocks that target you each get a 60% chance to drop you on every
                // check, which runs every 10 ticks.
                for (net.minecraft.world.entity.Mob m : level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                        p.getBoundingBox().inflate(24), m -> m.getTarget() == p
                        && !(m instanceof net.minecraft.world.entity.monster.AbstractSkeleton))) {
                    if (level.random.nextFloat() < 0.6F) {
                        m.setTarget(null);
                        m.getNavigation().stop();
                    }
                }
            }
        } else if (p.tickCount % 8 == 0 && !s.trail.isEmpty()) {
            s.trail.removeLast();
        }
    }

    /** A skeleton's shot at a phantom: steer it toward the trail.
     *  Nudged up a little per block of horizontal distance to make up for gravity, so it
     *  arrives around the ghost's chest. */
    public static void decoy(net.minecraft.world.entity.projectile.AbstractArrow arrow) {
        // Only arrows shot by a skeleton that targets a player with PHANTOM on and a non-empty
        // trail are changed.
        if (!(arrow.getOwner() instanceof net.minecraft.world.entity.monster.AbstractSkeleton sk)
                || !(sk.getTarget() instanceof ServerPlayer p)) {
            return;
        }
        State s = STATES.get(p.getUUID());
        if (s == null || !s.phantom || s.trail.isEmpty()) {
            return;
        }
        // aim at one random ghost from the trail
        java.util.List<Vec3> ghosts = new java.util.ArrayList<>(s.trail);
        // The deque is copied to a list for random access. The 1.2 lift raises the aim from the
        // trail point at the feet.
        Vec3 ghost = ghosts.get(p.getRandom().nextInt(ghosts.size())).add(0, 1.2, 0);
        Vec3 to = ghost.subtract(arrow.position());
        double speed = arrow.getDeltaMovement().length();
        // The arrow keeps its speed and only changes direction, plus a lift of 0.0045 per block of
        // horizontal distance. At 20 blocks away it gains 0.09 upward.
        arrow.setDeltaMovement(to.normalize().scale(speed).add(0, to.horizontalDistance() * 0.0045, 0));
    }

    /** Keeps stasis-held entities still until their hold runs out, then gives them gravity back. */
    private static void thaw(ServerPlayer player) {
        // Holds are shared by all players. Each player's tick handles the entries whose entity is
        // in that player's level, and only on even ticks, so a release can come a tick after its
        // time.
        if (STASIS_HELD.isEmpty() || player.tickCount % 2 != 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        java.util.Iterator<Map.Entry<Integer, Long>> it = STASIS_HELD.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> en = it.next();
            Entity e = level.getEntity(en.getKey());
            if (e == null) {
                continue; // not found in this level: keep the entry
            }
            if (en.getValue() <= now) {
                e.setNoGravity(false);
                it.remove();
                continue;
            }
            e.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            e.hurtMarked = true;
            if (e instanceof net.minecraft.world.entity.item.FallingBlockEntity fb) {
                fb.time = 1; // keep the falling block's timer from running on
            }
            if (player.tickCount % 6 == 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, e.getX(),
                    e.getY() + e.getBbHeight() * 0.5, e.getZ(), 2, 0.3, 0.4, 0.3, 0);
            }
        }
    }

    /**
     * lastSent starts at -1, and a real key is never below 1000 because gear is at least 1, so the
     * first sync for a state always sends.
     */
    private static void sync(ServerPlayer p, State s, boolean force) {
        // Packs everything the client shows into one int so a change is cheap to spot. Strain as a
        // whole percent times four is at most 400, and the two mode bits add at most 3, so that
        // part stays below 1000 and never reaches the gear's thousands. A crash adds 100000.
        // Example: gear 3, strain 0.25 and phantom on give 3000 + 100 + 2 = 3102. Strain changes
        // smaller than a whole percent are not seen, so the drain of 0.005 per tick changes the
        // key every second tick.
        int key = s.gear * 1000 + Math.round(s.strain * 100) * 4
            + (s.overclock ? 1 : 0) + (s.phantom ? 2 : 0) + (s.crash > 0 ? 100000 : 0);
        if (!force && key == s.lastSent) {
            return;
        }
        s.lastSent = key;
        boolean boosted = boosted(p.getData(GalririaAttachments.POWER.get()));
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new SyncGearS2C(
            boosted, s.gear, s.strain, (s.overclock ? 1 : 0) | (s.phantom ? 2 : 0), s.crash > 0));
    }

    private static LivingEntity reached(ServerPlayer player, double reach) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        BlockHitResult blocked = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player));
        // The reach ends at the first block in the way, so a target behind a wall is not picked.
        if (blocked.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            end = blocked.getLocation();
        }
        EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
            level, player, eye, end, new AABB(eye, end).inflate(1),
            e -> e != player && e.isPickable() && e.isAlive());
        // A hit on anything that is not living gives null.
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /** Whether the entity is a player holding Gearshift. */
    public static boolean immovable(LivingEntity e) {
        return e instanceof Player p
            && p.getData(GalririaAttachments.POWER.get()).hasPowerId(Power.GEARSHIFT.id());
    }

    private static void clearAttributes(ServerPlayer player) {
        for (ResourceLocation rl : new ResourceLocation[] { GEAR_SPEED, GEAR_SWING }) {
            var inst = player.getAttribute(rl == GEAR_SPEED
                ? net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED
                : net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED);
            if (inst != null && inst.getModifier(rl) != null) {
                inst.removeModifier(rl);
            }
        }
    }

    /** Drops the gear attribute modifiers and the player's state. */
    public static void clear(ServerPlayer player) {
        clearAttributes(player);
        STATES.remove(player.getUUID());
    }

    /** Drops only the player's state. */
    public static void forget(ServerPlayer player) {
        // Unlike clear, this leaves any attribute modifiers in place.
        STATES.remove(player.getUUID());
    }

    static AttributeModifier unused() {
        return null;
    }
}
