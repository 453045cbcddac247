/*
 * Runs three web abilities on the server: execute starts them, shoot spawns web projectiles,
 * strike and cocoon apply a web's hit to a target, and tick advances a player's multi-tick yank or
 * spree by one step per call. Per-player progress lives in STATES. An entry is created on a
 * player's first execute and dropped by forget, and tick never creates one. Cocoon blocks placed
 * by wrap go into the shared COCOONS list with an expiry game time, and tickCocoons or restoreAll
 * must be called to take them down again.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.WebProjectile;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Web abilities: the web-shooters (firing a {@link WebProjectile}), the web yank
 * that pulls or slams a single target, and the friendly-neighborhood spree that
 * strikes and cocoons several nearby enemies in turn.
 */
public final class SpiderMoves {
    private SpiderMoves() {}

    /**
     * Per-player progress, with each field null while that ability is idle; execute refuses to
     * start a second yank or spree while one is non-null.
     */
    private static final class State {
        Yank yank;
        Spree spree;
    }

    /**
     * A yank in progress. target is an entity id, not a UUID, and is looked up in the player's
     * current level each tick. tick counts tickYank calls starting from 1. lift and impact are
     * filled on the first slam tick and stay null for a plain pull.
     */
    private static final class Yank {
        final int target;
        final boolean slam;
        int tick;
        Vec3 lift;
        Vec3 impact;

        Yank(int target, boolean slam) {
            this.target = target;
            this.slam = slam;
        }
    }

    /**
     * A spree in progress. targets holds up to five entity ids, nearest first, and index points at
     * the next one to strike. wait is the number of calls still to skip before the next step, and
     * can drop below zero.
     */
    private static final class Spree {
        final List<Integer> targets;
        final Vec3 home;
        final float yaw;
        int index;
        int wait;

        Spree(List<Integer> targets, Vec3 home, float yaw) {
            this.targets = targets;
            this.home = home;
            this.yaw = yaw;
        }
    }

    /**
     * One placed cocoon block: its dimension, its position, and the game time at or after which
     * tickCocoons removes it.
     */
    private record Laid(ResourceKey<Level> level, BlockPos pos, long until) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Shared by every player: wrap appends entries, and tickCocoons and restoreAll remove them.
     */
    private static final List<Laid> COCOONS = new ArrayList<>();

    private static State of(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }

    private static PowerData data(ServerPlayer player) {
        return player.getData(GalririaAttachments.POWER.get());
    }

    /**
     * The true flag shows the message in the action bar instead of chat.
     */
    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }

    // No cost is charged; always succeeds.
    private static boolean spend(ServerPlayer player, float cost) {
        return true;
    }

    /** Whether this ability is handled by SpiderMoves. */
    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.WEB_SHOOTERS
                || ability == PowerAbility.WEB_YANK
                || ability == PowerAbility.FRIENDLY_NEIGHBORHOOD;
    }

    /**
     * Starts an ability; the crouch variants are chosen by whether the shift key is held at call
     * time. Every path returns false, whether or not an ability was started.
     */
    public static boolean execute(ServerPlayer player, PowerAbility ability) {
        State s = of(player);
        boolean crouch = player.isShiftKeyDown();
        switch (ability) {
            case FRIENDLY_NEIGHBORHOOD -> {
                if (s.spree != null) return false;
                // Candidates are live Enemy instances the player can see inside the player's box
                // grown by 16 blocks on each side, so the reach is a box rather than a sphere.
                List<LivingEntity> foes = player.level().getEntitiesOfClass(
                        LivingEntity.class, player.getBoundingBox().inflate(16.0),
                        e -> e != player && e.isAlive() && e instanceof Enemy
                                && player.hasLineOfSight(e));
                if (foes.isEmpty()) {
                    say(player, "power.galriria.arachnid.no_foes");
                    return false;
                }
                if (!spend(player, 0.5f)) return false;
                // Sorting nearest first means only the closest foes are kept. With eight
                // candidates, for example, max is 5 and the three farthest are dropped.
                foes.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
                int max = Math.min(5, foes.size());
                List<Integer> ids = new ArrayList<>();
                // Only ids are stored, and each is looked up again when its turn comes, so a
                // target that died in the meantime is skipped.
                for (int i = 0; i < max; i++) ids.add(foes.get(i).getId());
                // Home is where the spree began; the player returns there after the last target.
                s.spree = new Spree(ids, player.position(), player.getYRot());
                // The player stays invulnerable until tickSpree finishes the last target, or until
                // forget clears it.
                player.setInvulnerable(true);
                // The effect length grows with the target count: three targets give 8 + 3 * 4 =
                // 20.
                ActionFx.send(player, ActionFx.SP_SPREE, 8 + ids.size() * 4);
                player.level().playSound(null, player.blockPosition(),
                        net.minecraft.sounds.SoundEvents.ILLUSIONER_MIRROR_MOVE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.4f);
                com.galriria.supesmod.power.PowerManager.startCooldown(player, ability, 400);
            }
            case WEB_SHOOTERS -> {
                // A crouched shot fires the heavy web with a cooldown of 40; a standing shot fires
                // a light web with a cooldown of 6.
                if (crouch) {
                    if (spend(player, 0.30f)) {
                        shoot(player, true);
                        com.galriria.supesmod.power.PowerManager.startCooldown(player, ability, 40);
                    }
                } else if (spend(player, 0.05f)) {
                    shoot(player, false);
                    com.galriria.supesmod.power.PowerManager.startCooldown(player, ability, 6);
                }
            }
            case WEB_YANK -> {
                if (s.yank != null) return false;
                LivingEntity target = Fantastic.target(player, 24.0);
                // With no target, the yank is refused before spend is called and before any
                // cooldown starts.
                if (target == null) {
                    say(player, "power.galriria.arachnid.no_target");
                    return false;
                }
                if (!spend(player, crouch ? 0.20f : 0.12f)) return false;
                // The crouch flag picks the slam variant and stays fixed for the whole yank.
                s.yank = new Yank(target.getId(), crouch);
                ActionFx.send(player, ActionFx.SP_LINE, crouch ? 20 : 10, target.getId());
                ActionFx.send(player, ActionFx.SP_YANK, crouch ? 20 : 10, crouch ? 1 : 0);
                player.level().playSound(null, player.blockPosition(),
                        net.minecraft.sounds.SoundEvents.SPIDER_STEP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.6f);
                com.galriria.supesmod.power.PowerManager.startCooldown(player, ability, crouch ? 80 : 30);
            }
            default -> {}
        }
        return false;
    }

    /** Fires a web projectile; damage and effects are applied when it hits. */
    private static void shoot(ServerPlayer player, boolean heavy) {
        WebProjectile web = new WebProjectile(player.level(), player);
        web.setItem(new ItemStack(Items.COBWEB));
        web.setSymbioteColor(com.galriria.supesmod.power.PowerManager.symbioteColor(player));
        web.setHeavy(heavy);
        // The 0.0 is the roll offset, so the web leaves along the player's pitch and yaw. Heavy
        // webs are slower (1.6 against 2.4) but spread half as much (0.5 against 1.0).
        web.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f,
                heavy ? 1.6f : 2.4f,
                heavy ? 0.5f : 1.0f);
        player.level().addFreshEntity(web);
        // player.tickCount % 2 gives 0 or 1, alternating on consecutive ticks.
        ActionFx.send(player, heavy ? ActionFx.SP_COCOON : ActionFx.SP_THWIP,
                heavy ? 12 : 6, player.tickCount % 2);
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.SPIDER_STEP,
                net.minecraft.sounds.SoundSource.PLAYERS,
                heavy ? 1.0f : 0.7f, heavy ? 0.8f : 1.8f);
        if (heavy) {
            player.level().playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.SLIME_SQUISH,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.7f);
        }
    }

    /** A web that struck: lash the target and briefly entangle them. */
    public static void strike(LivingEntity target, Entity owner, WebProjectile web) {
        target.hurt(web.damageSources().thrown(web, owner), 3.0f);
        // Amplifier 2 is Slowness III, lasting 80 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2));
    }

    /** A heavy web that landed: wrap the target in a cocoon of web blocks. */
    public static void cocoon(LivingEntity target, Entity owner, WebProjectile web) {
        target.hurt(web.damageSources().thrown(web, owner), 2.0f);
        // Blinded and nearly unable to move while the cocoon holds.
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0));
        // Amplifier 6 is Slowness VII. The three flags make the effect non-ambient, hide its
        // particles and keep its icon.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 6, false, false, true));
        target.setData(GalririaAttachments.PENANCE_TICKS.get(), 100);
        if (target instanceof net.minecraft.world.entity.Mob mob) {
            // Clearing the mob's target stops it from pursuing anyone while it is wrapped.
            mob.setTarget(null);
        }
        // The blocks last 100 game ticks, the same as the blindness and slowness above.
        wrap(target, 100);
        if (target.level() instanceof ServerLevel level) {
            level.sendParticles(
                    new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    40, target.getBbWidth() * 0.5, target.getBbHeight() * 0.5, target.getBbWidth() * 0.5, 0.1);
            level.playSound(null, target.blockPosition(),
                    net.minecraft.sounds.SoundEvents.SLIME_BLOCK_PLACE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.6f);
        }
    }

    /**
     * Fills {@code target}'s bounding box with web cocoon blocks. Only positions
     * that are replaceable and hold no fluid are filled; the rest are skipped.
     * Each placed block is removed again after {@code ticks} game ticks.
     */
    private static void wrap(LivingEntity target, int ticks) {
        if (!(target.level() instanceof ServerLevel level)) return;
        AABB box = target.getBoundingBox();
        // The 0.05 inset keeps a box edge lying exactly on a block boundary from reaching into the
        // next block. A 0.6 × 1.8 box at x 10.0–10.6, y 64.0–65.8 gives x 10 to 10 and y 64 to 65,
        // which is two blocks.
        BlockPos min = BlockPos.containing(box.minX + 0.05, box.minY + 0.05, box.minZ + 0.05);
        BlockPos max = BlockPos.containing(box.maxX - 0.05, box.maxY - 0.05, box.maxZ - 0.05);
        BlockState web = GalririaBlocks.WEB_COCOON.get().defaultBlockState();
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            if (level.getBlockState(p).canBeReplaced() && level.getFluidState(p).isEmpty()) {
                // Flag 3 notifies neighbouring blocks and sends the change to clients.
                level.setBlock(p, web, 3);
                // immutable() is needed because betweenClosed hands out one mutable position that
                // changes on every iteration.
                COCOONS.add(new Laid(level.dimension(), p.immutable(), level.getGameTime() + ticks));
            }
        }
    }

    /** Removes any cocoon block whose hold has expired. */
    public static void tickCocoons(MinecraftServer server) {
        if (COCOONS.isEmpty()) return;
        for (Iterator<Laid> it = COCOONS.iterator(); it.hasNext();) {
            Laid l = it.next();
            ServerLevel level = server.getLevel(l.level());
            // If the dimension is no longer loaded, the entry is dropped without touching the
            // block.
            if (level == null) {
                it.remove();
                continue;
            }
            if (level.getGameTime() >= l.until()) {
                // The block is destroyed only if it is still a cocoon, so anything placed there
                // since is left alone; false means no items drop.
                if (level.getBlockState(l.pos()).is(GalririaBlocks.WEB_COCOON.get())) {
                    level.destroyBlock(l.pos(), false);
                }
                it.remove();
            }
        }
    }

    /** Removes every cocoon block still standing and forgets them all. */
    public static void restoreAll(MinecraftServer server) {
        // This ignores expiry times and uses removeBlock instead of destroyBlock.
        for (Laid l : COCOONS) {
            ServerLevel level = server.getLevel(l.level());
            if (level != null && level.getBlockState(l.pos()).is(GalririaBlocks.WEB_COCOON.get())) {
                level.removeBlock(l.pos(), false);
            }
        }
        COCOONS.clear();
    }

    /** Per-tick drive for the active yank/spree. */
    public static void tick(ServerPlayer player) {
        // get is used instead of of, so players who never used an ability get no entry. A yank and
        // a spree can both advance in the same call.
        State s = STATES.get(player.getUUID());
        if (s == null) return;
        if (s.yank != null) tickYank(player, s);
        if (s.spree != null) tickSpree(player, s);
    }

    private static void tickYank(ServerPlayer player, State s) {
        Yank y = s.yank;
        ServerLevel level = player.serverLevel();
        Entity e = level.getEntity(y.target);
        // A target that is gone, unloaded from this level, or dead ends the yank with no effect.
        if (!(e instanceof LivingEntity target) || !target.isAlive()) {
            s.yank = null;
            return;
        }
        y.tick++;
        // Resetting fall distance every tick keeps the teleports and lift from building up fall
        // damage.
        target.fallDistance = 0.0f;

        if (!y.slam) {
            // Plain pull: drag to a point in front, halt, and possibly strip the weapon.
            Vec3 front = player.position().add(player.getLookAngle().multiply(1, 0, 1).normalize().scale(1.5));
            // Each tick closes tick/5 of the gap remaining from where the target is now: 0.2, 0.4,
            // 0.6 and 0.8, then 1.0 on tick 5, which lands it exactly on front.
            Vec3 pos = target.position().lerp(front, Math.min(1.0, y.tick / 5.0));
            target.teleportTo(pos.x, pos.y, pos.z);
            if (y.tick >= 5) {
                target.setDeltaMovement(Vec3.ZERO);
                // hurtMarked makes the zeroed velocity reach the client.
                target.hurtMarked = true;
                disarm(target);
                level.playSound(null, target.blockPosition(),
                        net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.2f);
                s.yank = null;
            }
            return;
        }

        // Crouch slam: pick the impact point first, lift the target, then drive it into that point.
        if (y.lift == null) {
            y.lift = target.position().add(0, 3.5, 0);
            y.impact = slamPoint(player, target);
        }
        if (y.tick <= 8) {
            // Ticks 1 to 8 each close 35% of the remaining gap. After eight ticks the remaining
            // gap is 0.65^8, about 3%, so roughly 97% of the 3.5-block rise is covered.
            Vec3 pos = target.position().lerp(y.lift, 0.35);
            target.teleportTo(pos.x, pos.y, pos.z);
            target.setDeltaMovement(Vec3.ZERO);
            target.hurtMarked = true;
        } else {
            // Ticks 9, 10 and 11 use fractions 1/3, 2/3 and 1, so the target reaches the impact
            // point on tick 11.
            Vec3 pos = target.position().lerp(y.impact, Math.min(1.0, (y.tick - 8) / 3.0));
            target.teleportTo(pos.x, pos.y, pos.z);
            if (y.tick >= 11) {
                // Clearing invulnerableTime keeps the 16 damage from being absorbed by the
                // target's recent-hit immunity.
                target.invulnerableTime = 0;
                target.hurt(player.damageSources().flyIntoWall(), 16.0f);
                target.setData(GalririaAttachments.PENANCE_TICKS.get(), 15);
                // The particles use the block under the impact point; over air they fall back to
                // stone.
                BlockState hitState = level.getBlockState(BlockPos.containing(y.impact).below());
                if (hitState.isAir()) {
                    hitState = Blocks.STONE.defaultBlockState();
                }
                level.sendParticles(
                        new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK, hitState),
                        pos.x, pos.y + 0.3, pos.z, 60, 0.6, 0.3, 0.6, 0.3);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                        pos.x, pos.y + 0.5, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                        pos.x, pos.y + 0.2, pos.z, 20, 0.5, 0.1, 0.5, 0.15);
                level.playSound(null, BlockPos.containing(pos), net.minecraft.sounds.SoundEvents.ANVIL_LAND,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.6f);
                level.playSound(null, BlockPos.containing(pos), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE
                        .value(), net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.3f);
                s.yank = null;
            }
        }
    }

    /**
     * The spot a crouch-yanked foe gets driven into: the nearest wall found by
     * casting horizontally in eight directions from one block above their feet.
     * With no wall in reach, the ground up to 12 blocks below is used, and
     * failing that the target's own position.
     */
    private static Vec3 slamPoint(ServerPlayer player, LivingEntity target) {
        Level level = player.level();
        Vec3 mid = target.position().add(0, 1.0, 0);
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            // The angles step by 45 degrees: i = 0 casts toward +X and i = 2 toward +Z, each ray 5
            // blocks long.
            double a = i * Math.PI / 4.0;
            Vec3 to = mid.add(Math.cos(a) * 5, 0, Math.sin(a) * 5);
            BlockHitResult hit = level.clip(new ClipContext(mid, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, target));
            if (hit.getType() == HitResult.Type.BLOCK) {
                double d = hit.getLocation().distanceTo(mid);
                // Hits closer than 0.8 are ignored, so a wall the target is already touching is
                // not chosen.
                if (d < bestDist && d > 0.8) {
                    bestDist = d;
                    // Back off from the surface so the target doesn't end up inside it.
                    Vec3 back = mid.subtract(hit.getLocation()).normalize().scale(target.getBbWidth() * 0.6 + 0.1);
                    // For a 0.6-wide target the point is pulled back 0.6 * 0.6 + 0.1 = 0.46 toward
                    // mid. Subtracting 1 undoes mid's lift, bringing the point back to foot level.
                    best = hit.getLocation().add(back).subtract(0, 1, 0);
                }
            }
        }
        if (best != null) return best;
        BlockHitResult down = level.clip(new ClipContext(mid, mid.subtract(0, 12, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
        // The downward ray reaches 12 blocks; if it hits nothing, the target's own position is
        // used.
        return down.getType() == HitResult.Type.BLOCK ? down.getLocation() : target.position();
    }

    private static void disarm(LivingEntity target) {
        ItemStack held = target.getMainHandItem();
        if (held.isEmpty()) return;
        // The item is kept half the time, when nextBoolean returns true.
        if (target.getRandom().nextBoolean()) return;
        // Only actual armaments get torn away — a sandwich or a potion is not a weapon.
        boolean weapon = !held.getAttributeModifiers().modifiers().isEmpty()
                || held.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem
                || held.getItem() instanceof net.minecraft.world.item.TridentItem;
        if (!weapon) return;
        // The copy is taken before the slot is emptied, and it is what gets dropped.
        ItemStack taken = held.copy();
        target.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        if (target instanceof Player p) {
            p.drop(taken, true);
            p.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.arachnid.disarmed"), true);
        } else {
            target.spawnAtLocation(taken);
        }
    }

    private static void tickSpree(ServerPlayer player, State s) {
        Spree sp = s.spree;
        ServerLevel level = player.serverLevel();
        // The post-decrement skips a call while wait is still positive. After wait = 3, three
        // calls return and the fourth proceeds. The first call, with wait 0, proceeds at once.
        if (sp.wait-- > 0) return;
        Vec3 from = player.position();
        // This step runs one call after the last strike, once index has passed the end of the
        // list.
        if (sp.index >= sp.targets.size()) {
            // All targets done: snap home and drop the invulnerability.
            player.teleportTo(sp.home.x, sp.home.y, sp.home.z);
            player.setYRot(sp.yaw);
            player.setInvulnerable(false);
            player.fallDistance = 0.0f;
            // The streak runs from where the player stood after the last strike back to home.
            ActionFx.send(player, ActionFx.SP_STREAK, 10, from, sp.home, 0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    sp.home.x, sp.home.y + 0.1, sp.home.z, 20, 0.4, 0.05, 0.4, 0.08);
            level.playSound(null, BlockPos.containing(sp.home), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 1.0f, 1.3f);
            s.spree = null;
            return;
        }
        // index advances before the liveness check, so a dead or missing target still uses up its
        // turn.
        Entity e = level.getEntity(sp.targets.get(sp.index++));
        // A skipped target leaves wait below zero, so the next call moves straight on to the
        // following target.
        if (!(e instanceof LivingEntity target) || !target.isAlive()) return;
        Vec3 back = target.getLookAngle().multiply(1, 0, 1);
        // If the target looks straight up or down, its horizontal look is near zero, so +X is used
        // instead.
        back = back.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : back.normalize();
        // The player lands behind the target; for a 0.6-wide target that is 0.3 + 0.9 = 1.2 blocks
        // back along its facing.
        Vec3 to = target.position().subtract(back.scale(target.getBbWidth() * 0.5 + 0.9));
        player.teleportTo(to.x, target.getY(), to.z);
        player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                target.getEyePosition());
        target.invulnerableTime = 0;
        // Clearing invulnerableTime first lets each 12-damage hit land even if the target was just
        // hurt.
        target.hurt(player.damageSources().playerAttack(player), 12.0f);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 3));
        // Spree cocoons last 60 ticks, shorter than the 100 of a heavy web.
        wrap(target, 60);
        target.setData(GalririaAttachments.PENANCE_TICKS.get(), 40);
        ActionFx.send(player, ActionFx.SP_STREAK, 10, from, player.position(), 0);
        // index was already advanced, so this alternates 1, 0, 1 across successive strikes.
        ActionFx.send(player, ActionFx.SP_SPREE, 8, sp.index % 2);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(
                new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                25, 0.3, 0.5, 0.3, 0.1);
        level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        sp.wait = 3;
    }

    /**
     * Drops the player's progress. If a spree was running, its finishing step will never run, so
     * the invulnerability it set is removed here; the player is not moved home.
     */
    public static void forget(ServerPlayer player) {
        State s = STATES.remove(player.getUUID());
        if (s == null) {
            return;
        }
        if (s.spree != null) {
            player.setInvulnerable(false);
        }
    }
}
