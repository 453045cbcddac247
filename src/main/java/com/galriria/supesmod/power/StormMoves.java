/*
 * Runs the server side of the weather powers. execute receives an ability, uses crouching to pick
 * between two variants, and gates each family by a cooldown slot in PowerData. Lasting effects
 * live in a per-player State held in STATES: a small tornado, a steered hurricane and an Absolute
 * Zero counter. tick advances these on each call, and choose starts the last two after execute has
 * opened the wheel. Frost blocks that freeze places are recorded in the shared FROST list, which
 * tickFrost melts as their time comes and thawAll clears at once. incoming and struck are damage
 * hooks for weather users.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Weather powers: Electro, Aerokinesis, Thermal Manipulation,
 * Sky Control and the Omega Level.
 */
public final class StormMoves {
    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private StormMoves() {
    }

    /**
     * Cooldown slot indices passed to PowerData through cool and cooling. Each ability family has
     * its own slot, and SLOT_OMEGA further down is a fifth.
     */
    private static final int SLOT_ELECTRO = 0;
    private static final int SLOT_AERO = 1;
    private static final int SLOT_THERMAL = 2;
    private static final int SLOT_SKY = 3;

    // ── Electro ─────────────────────────────────────────────────────

    private static void arc(ServerPlayer player) {
        // Chain lightning that makes at most four jumps. Each jump goes to the nearest living
        // entity within 8 blocks of the last one hit. Damage starts at 12 × mult and shrinks by a
        // fifth per jump: in clear weather 12, 9.6, 7.68, 6.144, and under thunder 18, 14.4,
        // 11.52, 9.216.
        ServerLevel level = player.serverLevel();
        ActionFx.send(player, ActionFx.ST_CAST, 10, 0);
        LivingEntity first = Fantastic.target(player, 24);
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 0.8F, 1.6F);
        // With no target, only an arc effect is drawn to a point 16 blocks along the look
        // direction, and nothing is hurt.
        if (first == null) {
            Vec3 camera = player.getEyePosition().add(player.getLookAngle().scale(16));
            ActionFx.send(player, ActionFx.TH_ARC, 6, hand(player), camera, 1);
            return;
        }
        // The entities already struck are excluded from the next search, so the chain never hits
        // the same entity twice.
        List<LivingEntity> hit = new ArrayList<>();
        LivingEntity current = first;
        Vec3 from = hand(player);
        float damage = 12 * mult(player);
        for (int jump = 0; jump < 4 && current != null; jump++) {
            Vec3 to = current.getBoundingBox().getCenter();
            ActionFx.send(player, ActionFx.TH_ARC, 8, from, to, jump == 0 ? 1 : 0);
            // Zeroing the hurt cooldown lets each jump land even when the target was just damaged
            // by something else.
            current.invulnerableTime = 0;
            current.hurt(player.damageSources().lightningBolt(), damage);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, to.x, to.y, to.z,
                    15, 0.3, 0.4, 0.3, 0.2);
            hit.add(current);
            // The next arc starts at the centre of the entity just struck.
            from = to;
            // current is reassigned, so the lambda below needs this effectively final copy to
            // measure distances from.
            LivingEntity last = current;
            // The search box is the last target's box grown by 8. The nearest match by squared
            // distance becomes the next link, and when nothing matches, null ends the loop early.
            current = level.getEntitiesOfClass(LivingEntity.class,
                            last.getBoundingBox().inflate(8),
                            entity -> entity != player && entity.isAlive() && !hit.contains(entity))
                    .stream()
                    .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(last)))
                    .orElse(null);
            damage *= 0.8F;
        }
    }

    /**
     * Calls a visual bolt down on the aimed spot and hurts and ignites
     * everything beside it. Fails where the spot has no open sky.
     */
    private static boolean divine(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // aim returns the nearer of the first block hit and the picked entity, within 96 blocks.
        Vec3 target = aim(player, 96);
        BlockPos strike = BlockPos.containing(target);
        // Sky is tested at the block above the strike spot. Returning false here means execute
        // starts no cooldown.
        if (!level.canSeeSky(strike.above())) {
            say(player, "power.galriria.weather.no_sky");
            return false;
        }
        ActionFx.send(player, ActionFx.ST_RAISE, 16, 0);
        // The bolt may be null, and it is visual only, so it does no vanilla damage and starts no
        // fire. The loop below deals all the harm.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(target.x, target.y, target.z);
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        // The zero-size box at the target grown by 1.8, 3.0, 1.8 covers 3.6 × 6 × 3.6 blocks.
        // Magic damage is 26 × mult: 26, 31.2 in rain, 39 under thunder.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(target, target).inflate(1.8, 3.0, 1.8),
                e -> e != player && e.isAlive())) {
            entity.invulnerableTime = 0;
            entity.hurt(player.damageSources().magic(), 26 * mult(player));
            entity.igniteForSeconds(4);
        }
        return true;
    }

    // ── Aerokinesis ─────────────────────────────────────────────────

    private static void gale(ServerPlayer player) {
        // Blows a cone in front of the caster. The query box is the caster's box stretched 14
        // blocks along the look and grown by 2.5. The distance and angle test below then narrows
        // it down.
        ServerLevel level = player.serverLevel();
        ActionFx.send(player, ActionFx.ST_GALE, 14);
        Vec3 look = player.getLookAngle();
        Vec3 eye = player.getEyePosition();
        // Every affected entity gets this same velocity, which replaces its own: 2.6 along the
        // look plus 0.45 up.
        Vec3 push = look.scale(2.6).add(0, 0.45, 0);
        for (net.minecraft.world.entity.Entity entity : level.getEntities(player,
                player.getBoundingBox().expandTowards(look.scale(14)).inflate(2.5))) {
            Vec3 to = entity.position().subtract(eye);
            // Entities farther than 15 blocks from the eye are skipped, and so are those whose
            // direction makes a cosine below 0.6 with the look, which is wider than about 53
            // degrees.
            if (to.length() > 15 || to.normalize().dot(look) < 0.6) {
                continue;
            }
            // Only living things, items, projectiles and falling blocks are blown.
            if (!(entity instanceof LivingEntity
                    || entity instanceof net.minecraft.world.entity.item.ItemEntity
                    || entity instanceof Projectile
                    || entity instanceof net.minecraft.world.entity.item.FallingBlockEntity)) {
                continue;
            }
            // Deflected projectiles now belong to the caster.
            if (entity instanceof Projectile projectile && projectile.getOwner() != player) {
                projectile.setOwner(player);
            }
            entity.setDeltaMovement(push);
            // hurtMarked makes the server send the new velocity to clients. fallDistance is reset
            // so the launch does not add to any fall damage already built up.
            entity.hurtMarked = true;
            entity.fallDistance = 0;
        }
        // Thirteen puffs along the look line, each spreading wider with distance from the eye.
        for (int step = 1; step < 14; step++) {
            Vec3 at = eye.add(look.scale(step));
            level.sendParticles(ParticleTypes.CLOUD, at.x, at.y - 0.3, at.z,
                    4, step * 0.12, step * 0.12, step * 0.12, 0.05);
            level.sendParticles(ParticleTypes.GUST, at.x, at.y - 0.3, at.z,
                    1, step * 0.1, step * 0.1, step * 0.1, 0);
        }
        level.playSound(null, player.blockPosition(),
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 2, 0.6F);
    }

    // ── Thermal Manipulation ────────────────────────────────────────

    private static void freeze(ServerPlayer player) {
        // Works over a disc of radius 15 that reaches 6 blocks above and below the caster. A
        // column is kept when x² + z² ≤ 225: for example x 9, z 12 gives 225 and is in, while x
        // 10, z 12 gives 244 and is out.
        ServerLevel level = player.serverLevel();
        ActionFx.send(player, ActionFx.ST_RAISE, 20, 3);
        BlockPos center = player.blockPosition();
        int radius = 15;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radius * radius) {
                    continue;
                }
                for (int y = -6; y <= 6; y++) {
                    pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    BlockState state = level.getBlockState(pos);
                    // Fire goes out; where destruction is allowed, exposed
                    // water sources turn to ice and lava sources to obsidian.
                    if (state.is(BlockTags.FIRE)) {
                        // Fire is put out even where the destruction rule forbids block changes.
                        // Only the ice and obsidian conversions are gated by wreck.
                        level.removeBlock(pos, false);
                    } else if (wreck(level)) {
                        if (state.is(Blocks.WATER) && state.getFluidState().isSource()
                                && level.getBlockState(pos.above()).isAir()) {
                            level.setBlockAndUpdate(pos, Blocks.ICE.defaultBlockState());
                        } else if (state.is(Blocks.LAVA) && state.getFluidState().isSource()
                                && level.getBlockState(pos.above()).isAir()) {
                            level.setBlockAndUpdate(pos, Blocks.OBSIDIAN.defaultBlockState());
                        }
                    }
                }
            }
        }
        // Enemies in range are frozen in place and encased in frost
        // blocks that melt again after 80 ticks.
        long frostUntil = level.getGameTime() + 80;
        // The box grown by the radius is a coarse pre-filter. Only Enemy mobs within a true
        // distance of 15 are frozen.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                entity -> entity != player && entity.isAlive()
                        && entity instanceof net.minecraft.world.entity.monster.Enemy
                        && entity.distanceTo(player) <= radius)) {
            entity.clearFire();
            // Setting frozen ticks to the freeze threshold plus 80 keeps the mob fully frozen
            // while the counter thaws back down.
            entity.setTicksFrozen(entity.getTicksRequiredToFreeze() + 80);
            entity.setData(GalririaAttachments.PENANCE_TICKS.get(), 80);
            entity.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            entity.hurtMarked = true;
            // Each replaceable block inside the mob's box becomes frost. The 0.01 taken off the
            // maximum corner keeps a box that ends exactly on a block edge from claiming the next
            // block: a maxY of 2.0 gives row 1, not row 2.
            net.minecraft.world.phys.AABB box = entity.getBoundingBox();
            for (BlockPos spot : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX - 0.01, box.maxY - 0.01, box.maxZ - 0.01))) {
                if (level.getBlockState(spot).canBeReplaced()) {
                    level.setBlockAndUpdate(spot,
                            com.galriria.supesmod.registry.GalririaBlocks.FROST_BLOCK.get().defaultBlockState());
                    // FROST is a plain ArrayList. Every access in this class locks on it,
                    // including tickFrost and thawAll.
                    synchronized (FROST) {
                        FROST.add(new Frost(level.dimension(), spot.immutable(), frostUntil));
                    }
                }
            }
        }
        // Effects only: 300 snowflakes over a 7 × 2 × 7 spread, and two sounds.
        level.sendParticles(ParticleTypes.SNOWFLAKE, player.getX(), player.getY() + 1,
                player.getZ(), 300, 7, 2, 7, 0.05);
        level.playSound(null, player.blockPosition(), SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 1.5F, 0.5F);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_HURT_FREEZE,
                SoundSource.PLAYERS, 1.5F, 0.6F);
    }

    /**
     * Launches the caster, the targeted player and players close by
     * upward on a rising current; the others also get slow falling.
     */
    private static void updraft(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ActionFx.send(player, ActionFx.ST_RAISE, 20, 4);
        // The caster is lifted first. The targeted player and any player within 2.5 blocks are
        // added, and the contains check stops one who is both from being listed twice.
        List<Player> lifted = new ArrayList<>();
        lifted.add(player);
        var target = Fantastic.target(player, 16);
        if (target instanceof Player ally) {
            lifted.add(ally);
        }
        for (Player ally : level.getEntitiesOfClass(Player.class,
                player.getBoundingBox().inflate(2.5), ally -> ally != player)) {
            if (!lifted.contains(ally)) {
                lifted.add(ally);
            }
        }
        for (Player ally : lifted) {
            // Flight is switched off, and server players have their abilities resent to the
            // client, so a flying player is actually launched.
            ally.getAbilities().flying = false;
            if (ally instanceof ServerPlayer sp) {
                sp.onUpdateAbilities();
            }
            // Horizontal motion is kept and vertical speed set to 2.6. The caster gets no slow
            // falling, since tick and incoming already keep weather users from fall damage.
            Fantastic.fling(ally, new Vec3(ally.getDeltaMovement().x, 2.6,
                    ally.getDeltaMovement().z));
            ally.fallDistance = 0;
            if (ally != player) {
                ally.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 300, 0));
            }
            // Smoke columns at heights 0, 2, 4, 6, 8 and 10 above each lifted player.
            for (int height = 0; height < 12; height += 2) {
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        ally.getX(), ally.getY() + height, ally.getZ(), 3, 0.5, 0.5, 0.5, 0.02);
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BREEZE_JUMP,
                SoundSource.PLAYERS, 2, 0.6F);
    }

    // ── Tornadoes ───────────────────────────────────────────────────

    /** What the funnel stands on: anything it may lift. */
    private static boolean soft(BlockState state) {
        // REPLACEABLE counts as soft here, but tickTornado lifts only soft blocks that are not
        // replaceable and breaks the replaceable ones instead.
        return !state.isAir() && (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                || state.is(BlockTags.PLANKS) || state.is(BlockTags.DIRT)
                || state.is(net.neoforged.neoforge.common.Tags.Blocks.SANDS)
                || state.is(net.neoforged.neoforge.common.Tags.Blocks.GRAVELS)
                || state.is(BlockTags.REPLACEABLE) || state.is(BlockTags.FLOWERS));
    }

    /**
     * Advances one tornado by one tick. It returns false once age passes life (160 for the small
     * one, 400 for the hurricane) so tick can drop it, and true otherwise.
     */
    private static boolean tickTornado(ServerPlayer player, Tornado t) {
        ServerLevel level = player.serverLevel();
        t.age++;
        if (t.age > t.life) {
            // Expired: everything spun or carried is thrown outward.
            for (int id : t.spun.keySet()) {
                // Ids can point to entities that are gone by now, so a null lookup is simply
                // skipped.
                Entity entity = level.getEntity(id);
                if (entity != null) {
                    throwOut(entity, t);
                }
            }
            for (int id : t.carried) {
                Entity entity = level.getEntity(id);
                if (entity instanceof net.minecraft.world.entity.item.FallingBlockEntity fb) {
                    // Carried blocks float with gravity off, so it is switched back on before they
                    // are thrown.
                    fb.setNoGravity(false);
                    throwOut(fb, t);
                }
            }
            return false;
        }
        if (t.steered) {
            // The eye follows where he looks, hugging the ground.
            Vec3 look = player.getLookAngle().multiply(1, 0, 1).normalize().scale(0.35);
            Vec3 next = t.at.add(look);
            int ground = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types
                            .MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(next.x),
                    (int) Math.floor(next.z));
            t.at = new Vec3(next.x, t.at.y + (ground - t.at.y) * 0.2, next.z);
        }
        // The funnel is 8.5 tall for radius 1.5 and 26.5 for 7.5. The spin advances 0.45 radians
        // per tick.
        double height = t.radius * 3 + 4;
        double spin = t.age * 0.45;
        // The funnel: rings of rising cloud, the spread widening
        // with altitude.
        int rings = t.steered ? 14 : 7;
        for (int i = 0; i < rings; i++) {
            double h = height * i / rings;
            double spread = t.radius * (0.35 + 0.65 * i / rings);
            for (int k = 0; k < (t.steered ? 5 : 3); k++) {
                double a = spin + k * Math.PI * 2 / (t.steered ? 5 : 3) + i * 0.4;
                double px = t.at.x + Math.cos(a) * spread;
                double pz = t.at.z + Math.sin(a) * spread;
                level.sendParticles(ParticleTypes.CLOUD, px, t.at.y + h, pz,
                        1, 0.1, 0.1, 0.1, 0.01);
                if (t.steered && k == 0) {
                    level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            px, t.at.y + h, pz, 1, 0.2, 0.2, 0.2, 0);
                }
            }
        }
        // The wind sound plays every 10 ticks.
        if (t.age % 10 == 0) {
            level.playSound(null, BlockPos.containing(t.at), SoundEvents.ELYTRA_FLYING,
                    SoundSource.PLAYERS, t.steered ? 2.5F : 1.0F, t.steered ? 0.4F : 0.8F);
        }
        // The suction: drawn entities orbit the eye in a spiral
        // that pulls them higher as they go.
        double pull = t.radius + (t.steered ? 6 : 1.5);
        for (Entity entity : level.getEntities((Entity) null,
                new net.minecraft.world.phys.AABB(t.at, t.at).inflate(pull, height, pull),
                e -> e != player && (e instanceof LivingEntity
                        || e instanceof net.minecraft.world.entity.item.ItemEntity) && e.isAlive())) {
            // Creative and spectator players are never pulled.
            if (entity instanceof Player victim && (victim.isCreative() || victim.isSpectator())) {
                continue;
            }
            Vec3 off = entity.position().subtract(t.at);
            double dist = Math.sqrt(off.x * off.x + off.z * off.z);
            boolean inside = dist <= t.radius + 0.6;
            // An entity outside the core that has never been spun only gets an inward nudge added
            // to its motion. Once inside, or once recorded in spun, it orbits instead.
            if (!inside && !t.spun.containsKey(entity.getId())) {
                // Pulled toward the eye.
                Vec3 in = new Vec3(-off.x, 0, -off.z).normalize().scale(t.steered ? 0.35 : 0.2);
                entity.setDeltaMovement(entity.getDeltaMovement().add(in));
                entity.hurtMarked = true;
                continue;
            }
            // merge counts how many ticks this entity has been spun, starting at 1.
            int spunFor = t.spun.merge(entity.getId(), 1, Integer::sum);
            // Each tick the entity aims for a point 0.5 radians further round, at spread max(0.8,
            // 0.6 × radius) and rising 0.15 per spun tick, capped at height − 1. At 20 ticks in
            // the small funnel the rise is 4.0, and the 7.5 cap is reached at 44. Velocity covers
            // half the gap.
            double a = Math.atan2(off.z, off.x) + 0.5;
            double spread = Math.max(0.8, t.radius * 0.6);
            double rise = Math.min(height - 1, 1 + spunFor * 0.15);
            Vec3 want = new Vec3(t.at.x + Math.cos(a) * spread, t.at.y + rise,
                    t.at.z + Math.sin(a) * spread);
            entity.setDeltaMovement(want.subtract(entity.position()).scale(0.5));
            entity.hurtMarked = true;
            entity.fallDistance = 0;
            // Damage comes every tenth spun tick: 6 × mult in the hurricane, 2.5 × mult in the
            // small tornado.
            if (entity instanceof LivingEntity living && spunFor % 10 == 0) {
                living.invulnerableTime = 0;
                living.hurt(player.damageSources().flyIntoWall(),
                        (t.steered ? 6F : 2.5F) * mult(player));
            }
            // The small tornado throws out whatever it has spun
            // for more than 50 ticks.
            if (!t.steered && spunFor > 50) {
                t.spun.remove((Integer) entity.getId());
                throwOut(entity, t);
            }
        }
        // Only the hurricane tears up blocks: four random tries per tick, while fewer than 70 are
        // carried and the destruction rule allows it.
        if (t.steered && t.carried.size() < 70 && wreck(level)) {
            // Up to 70 blocks at a time are torn from the ground and
            // carried; replaceable plants are simply broken.
            for (int i = 0; i < 4; i++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                // The distance is uniform along the radius rather than over the area, so picks
                // cluster toward the eye.
                double spread = level.random.nextDouble() * t.radius;
                int bx = (int) Math.floor(t.at.x + Math.cos(a) * spread);
                int bz = (int) Math.floor(t.at.z + Math.sin(a) * spread);
                // MOTION_BLOCKING gives the first free height, so subtracting 1 gives the top
                // solid block in that column.
                int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types
                        .MOTION_BLOCKING, bx, bz) - 1;
                BlockPos spot = new BlockPos(bx, top, bz);
                BlockState state = level.getBlockState(spot);
                if (soft(state) && !state.is(BlockTags.REPLACEABLE)
                        && state.getFluidState().isEmpty()) {
                    // fall turns the block into a falling entity. No gravity keeps it aloft, and
                    // dropItem false means no item appears when it lands.
                    net.minecraft.world.entity.item.FallingBlockEntity fb =
                            net.minecraft.world.entity.item.FallingBlockEntity.fall(level, spot, state);
                    fb.setNoGravity(true);
                    fb.dropItem = false;
                    t.carried.add(fb.getId());
                } else if (state.is(BlockTags.REPLACEABLE) && !state.isAir()) {
                    // Grass and similar blocks are destroyed without drops instead of being
                    // carried.
                    level.destroyBlock(spot, false);
                }
            }
        }
        // Carried blocks orbit the eye, carrying the spin.
        java.util.Iterator<Integer> iterator = t.carried.iterator();
        while (iterator.hasNext()) {
            Entity entity = level.getEntity(iterator.next());
            if (entity instanceof net.minecraft.world.entity.item.FallingBlockEntity fb && fb.isAlive()) {
                // Reset the fall timer so the held block is not discarded.
                fb.time = 1;
                // Carried blocks aim 0.35 radians further round, at a spread clamped between 2 and
                // the radius, climbing 0.25 per tick up to the funnel height.
                Vec3 off = fb.position().subtract(t.at);
                double a = Math.atan2(off.z, off.x) + 0.35;
                double spread = Math.max(2, Math.min(t.radius, Math.sqrt(off.x * off.x + off.z * off.z)));
                double rise = Math.min(height, off.y + 0.25);
                Vec3 want = new Vec3(t.at.x + Math.cos(a) * spread, t.at.y + rise,
                        t.at.z + Math.sin(a) * spread);
                fb.setDeltaMovement(want.subtract(fb.position()).scale(0.5));
                fb.hurtMarked = true;
                // Once near the top, each block has a 1-in-20 chance per tick of being flung out.
                if (rise >= height - 0.5 && level.random.nextInt(20) == 0) {
                    // Near the top, blocks are now and then flung out.
                    fb.setNoGravity(false);
                    throwOut(fb, t);
                    iterator.remove();
                }
            } else {
                // Dead or missing blocks are dropped from the list, which keeps the 70-block cap
                // counting only live ones.
                iterator.remove();
            }
        }
        return true;
    }

    private static void throwOut(Entity entity, Tornado t) {
        // The push is horizontal, away from the eye. When the entity sits on the axis, lengthSqr
        // is under 1.0E-4 and +x is used so a zero vector is never normalized.
        Vec3 off = entity.position().subtract(t.at).multiply(1, 0, 1);
        Vec3 outward = off.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : off.normalize();
        // Speed is 2.2 for the hurricane and 1.6 for the small tornado, plus 0.8 upward.
        entity.setDeltaMovement(outward.scale(t.steered ? 2.2 : 1.6).add(0, 0.8, 0));
        entity.hurtMarked = true;
    }

    // ── Absolute Zero ───────────────────────────────────────────────

    private static void tickZero(ServerPlayer player, State s) {
        // choose sets zero to 0, so active ticks are steps 1 to 300. After that zero goes back to
        // -1, which marks it inactive. The centre stays where the caster stood.
        ServerLevel level = player.serverLevel();
        s.zero++;
        if (s.zero > 300) {
            s.zero = -1;
            return;
        }
        Vec3 c = s.zeroAt;
        double r = 50;
        int step = s.zero;
        // Every 10 ticks everything in range is slowed and frozen;
        // every 20 ticks it also takes freezing damage.
        if (step % 10 == 0) {
            // Every 10 ticks: slowness for 40 ticks at amplifier 3, frozen ticks topped up to at
            // least the threshold plus 20, and fire cleared. Every 20 ticks it also deals 4 × mult
            // freezing damage.
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                    new net.minecraft.world.phys.AABB(c, c).inflate(r),
                    e -> e != player && e.isAlive() && e.position().distanceTo(c) <= r)) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
                entity.setTicksFrozen(Math.max(entity.getTicksFrozen(),
                        entity.getTicksRequiredToFreeze() + 20));
                entity.clearFire();
                if (step % 20 == 0) {
                    entity.invulnerableTime = 0;
                    entity.hurt(player.damageSources().freeze(), 4F * mult(player));
                }
            }
        }
        // Snow piles up to four layers at random spots in range and
        // open water sources freeze.
        if (wreck(level)) {
            // There are 60 samples per tick. The square root of a uniform value spreads them
            // evenly over the disc's area.
            for (int i = 0; i < 60; i++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                double spread = Math.sqrt(level.random.nextDouble()) * r;
                int bx = (int) Math.floor(c.x + Math.cos(a) * spread);
                int bz = (int) Math.floor(c.z + Math.sin(a) * spread);
                // The heightmap position is the first free block, so below is the surface block.
                // Existing snow grows a layer up to 4; otherwise air on a surface that can hold
                // snow gets one layer; otherwise a water source surface turns to ice.
                BlockPos top = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap
                        .Types.MOTION_BLOCKING, new BlockPos(bx, 0, bz));
                BlockState here = level.getBlockState(top);
                BlockState below = level.getBlockState(top.below());
                if (below.is(Blocks.SNOW)) {
                    int depth = below.getValue(net.minecraft.world.level.block.SnowLayerBlock.LAYERS);
                    if (depth < 4) {
                        level.setBlockAndUpdate(top.below(), below.setValue(
                                net.minecraft.world.level.block.SnowLayerBlock.LAYERS, depth + 1));
                    }
                } else if (here.isAir() && net.minecraft.world.level.block.Blocks.SNOW
                        .defaultBlockState().canSurvive(level, top)) {
                    level.setBlockAndUpdate(top,
                            net.minecraft.world.level.block.Blocks.SNOW.defaultBlockState());
                } else if (below.is(Blocks.WATER) && below.getFluidState().isSource()) {
                    level.setBlockAndUpdate(top.below(), Blocks.ICE.defaultBlockState());
                }
            }
        }
        // Snow and ash are sent to each player within 60 blocks of the centre, around that player,
        // with the long-distance flag set.
        for (ServerPlayer watcher : level.players()) {
            if (watcher.position().distanceTo(c) <= r + 10) {
                level.sendParticles(watcher, ParticleTypes.SNOWFLAKE, true,
                        watcher.getX(), watcher.getY() + 3, watcher.getZ(), 40, 8, 4, 8, 0.25);
                level.sendParticles(watcher, ParticleTypes.WHITE_ASH, true,
                        watcher.getX(), watcher.getY() + 3, watcher.getZ(), 20, 8, 4, 8, 0.1);
            }
        }
        // The howl plays every 40 ticks.
        if (step % 40 == 0) {
            level.playSound(null, BlockPos.containing(c), SoundEvents.ELYTRA_FLYING,
                    SoundSource.WEATHER, 3, 0.3F);
        }
    }

    /**
     * Per-player update. Weather users have frozen ticks and fall distance cleared on every call,
     * and their tornadoes and Absolute Zero are advanced here.
     */
    public static void tick(ServerPlayer player) {
        State s = of(player);
        ServerLevel level = player.serverLevel();
        // A soft trail of cloud around him while he is airborne.
        if (!player.onGround() && player.tickCount % 2 == 0) {
            for (int wing = 0; wing < 2; wing++) {
                double reach = player.tickCount * 0.5 + wing * Math.PI;
                level.sendParticles(ParticleTypes.CLOUD,
                        player.getX() + Math.cos(reach) * 0.45,
                        player.getY() + 0.2 + wing * 0.3,
                        player.getZ() + Math.sin(reach) * 0.45, 1, 0.02, 0.02, 0.02, 0);
            }
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY(), player.getZ(),
                    1, 0.15, 0.05, 0.15, 0.01);
        }
        player.setTicksFrozen(0);
        player.fallDistance = 0;
        // A tornado field is nulled as soon as its tick reports expiry, which frees the slot for a
        // new cast.
        if (s.micro != null && !tickTornado(player, s.micro)) {
            s.micro = null;
        }
        if (s.hurricane != null) {
            ActionFx.send(player, ActionFx.ST_STEER, 4);
            if (!tickTornado(player, s.hurricane)) {
                s.hurricane = null;
            }
        }
        if (s.zero >= 0) {
            ActionFx.send(player, ActionFx.ST_STEER, 4);
            tickZero(player, s);
        }
    }

    /**
     * A placed frost block: its dimension, position and the game time when it melts.
     */
    private record Frost(net.minecraft.resources.ResourceKey<Level> dim, BlockPos pos, long until) {}

    /** Frost blocks waiting to melt. */
    private static final List<Frost> FROST = new ArrayList<>();

    /** Melts the frost blocks whose time is up. */
    public static void tickFrost(net.minecraft.server.MinecraftServer server) {
        // The level is looked up by dimension, and entries whose level is missing are discarded.
        // When time is up the block is removed only if it is still frost, so anything put there
        // since is left alone. Either way the entry goes.
        synchronized (FROST) {
        if (FROST.isEmpty()) {
            return;
        }
        java.util.Iterator<Frost> iterator = FROST.iterator();
        while (iterator.hasNext()) {
            Frost icing = iterator.next();
            ServerLevel level = server.getLevel(icing.dim());
            if (level == null) {
                iterator.remove();
                continue;
            }
            if (level.getGameTime() >= icing.until()) {
                if (level.getBlockState(icing.pos()).is(com.galriria.supesmod.registry.GalririaBlocks.FROST_BLOCK.get())) {
                    level.removeBlock(icing.pos(), false);
                    level.sendParticles(ParticleTypes.SNOWFLAKE, icing.pos().getX() + 0.5,
                            icing.pos().getY() + 0.5, icing.pos().getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.02);
                }
                iterator.remove();
            }
        }
        }
    }

    /**
     * Removes every recorded frost block still standing, whatever its time, then empties the list.
     */
    public static void thawAll(net.minecraft.server.MinecraftServer server) {
        synchronized (FROST) {
            for (Frost icing : FROST) {
                ServerLevel level = server.getLevel(icing.dim());
                if (level != null && level.getBlockState(icing.pos())
                        .is(com.galriria.supesmod.registry.GalririaBlocks.FROST_BLOCK.get())) {
                    level.removeBlock(icing.pos(), false);
                }
            }
            FROST.clear();
        }
    }

    // ── Hooks ───────────────────────────────────────────────────────

    /** Weather users take no lightning, freezing or fall damage. */
    public static void incoming(LivingIncomingDamageEvent event) {
        // Only server players with the WEATHER power are covered. Lightning, freezing and fall
        // damage is cancelled for them, and all other damage passes.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !PowerManager.hasPower(player, Power.WEATHER)) {
            return;
        }
        net.minecraft.world.damagesource.DamageSource source = event.getSource();
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_LIGHTNING)
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FREEZING)
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FALL)) {
            event.setCanceled(true);
        }
    }

    /**
     * A lightning strike charges a weather user with regeneration and
     * speed and puts out the fire; reports whether it did.
     */
    public static boolean struck(net.minecraft.world.entity.Entity entity) {
        // Regeneration and speed last 300 ticks at amplifier 1. Players without the power get
        // false and nothing changes.
        if (entity instanceof ServerPlayer player && PowerManager.hasPower(player, Power.WEATHER)) {
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 300, 1));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 300, 1));
            player.clearFire();
            say(player, "power.galriria.weather.charged");
            return true;
        }
        return false;
    }

    /**
     * State keyed by player UUID in a concurrent map.
     */
    private static final java.util.Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Creates an empty State the first time a player is seen.
     */
    private static State of(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }

    /**
     * After this, the next of call starts from a fresh State, so any active tornado or Absolute
     * Zero is dropped.
     */
    public static void forget(ServerPlayer player) {
        STATES.remove(player.getUUID());
    }

    /**
     * Per-player live state: the small tornado, the steered hurricane
     * and the Absolute Zero tick counter (-1 when inactive).
     */
    private static final class State {
        /**
         * Null when there is no small tornado.
         */
        Tornado micro;
        Tornado hurricane;
        /**
         * Counts Absolute Zero ticks, and -1 means inactive. zeroAt is its fixed centre.
         */
        int zero = -1;
        Vec3 zeroAt;
    }

    /**
     * One tornado's live data. at is the eye's position. age counts ticks up to life. carried
     * holds the entity ids of lifted falling blocks, and spun maps an entity id to how many ticks
     * it has been spun.
     */
    private static final class Tornado {
        Vec3 at;
        int age;
        final int life;
        final double radius;
        final boolean steered; // hurricane: follows where he looks
        final List<Integer> carried = new ArrayList<>();
        final java.util.Map<Integer, Integer> spun = new HashMap<>();

        Tornado(Vec3 at, int life, double radius, boolean steered) {
            this.at = at;
            this.life = life;
            this.radius = radius;
            this.steered = steered;
        }
    }

    /**
     * Exactly the five abilities that execute handles.
     */
    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.STORM_ELECTRO
                || ability == PowerAbility.AEROKINESIS
                || ability == PowerAbility.THERMAL_MANIPULATION
                || ability == PowerAbility.SKY_CONTROL
                || ability == PowerAbility.OMEGA_LEVEL;
    }

    // ── The Omega Level ─────────────────────────────────────────────

    /** Wheel id opened for the Omega Level choice. */
    public static final int WHEEL = 7;
    /**
     * SLOT_OMEGA is shared by the wheel opening in execute and the cooldown set in choose.
     */
    private static final int SLOT_OMEGA = 4;

    /**
     * Every case returns early while its slot cools down. crouch picks the variant.
     */
    public static void execute(ServerPlayer player, PowerAbility ability) {
        State s = of(player);
        boolean crouch = player.isShiftKeyDown();
        ServerLevel level = player.serverLevel();
        switch (ability) {
            case STORM_ELECTRO -> {
                if (cooling(player, SLOT_ELECTRO)) {
                    return;
                }
                if (crouch) {
                    // The cooldown starts only when divine succeeds, so a strike refused for lack
                    // of sky costs nothing.
                    if (divine(player)) {
                        cool(player, SLOT_ELECTRO, 100);
                    }
                } else {
                    arc(player);
                    cool(player, SLOT_ELECTRO, 30);
                }
            }
            case AEROKINESIS -> {
                if (cooling(player, SLOT_AERO)) {
                    return;
                }
                if (crouch) {
                    // Only one small tornado at a time.
                    if (s.micro != null) {
                        return;
                    }
                    Vec3 at = aim(player, 32);
                    // A 160-tick, radius-1.5 tornado at the aimed point, up to 32 blocks away.
                    s.micro = new Tornado(at, 160, 1.5, false);
                    ActionFx.send(player, ActionFx.ST_CONJURE, 16);
                    level.playSound(null, BlockPos.containing(at), SoundEvents.ELYTRA_FLYING,
                            SoundSource.PLAYERS, 1.5F, 0.6F);
                    cool(player, SLOT_AERO, 200);
                } else {
                    gale(player);
                    cool(player, SLOT_AERO, 60);
                }
            }
            case THERMAL_MANIPULATION -> {
                if (cooling(player, SLOT_THERMAL)) {
                    return;
                }
                if (crouch) {
                    updraft(player);
                    cool(player, SLOT_THERMAL, 100);
                } else {
                    // Freeze has the longer 300-tick cooldown, against 100 for the updraft.
                    freeze(player);
                    cool(player, SLOT_THERMAL, 300);
                }
            }
            case SKY_CONTROL -> {
                if (cooling(player, SLOT_SKY)) {
                    return;
                }
                ActionFx.send(player, ActionFx.ST_RAISE, 30, crouch ? 0 : 1);
                if (crouch) {
                    // Sky control sets the same 600-tick cooldown whichever weather is chosen.
                    WeatherControl.set(player, "clear");
                } else {
                    WeatherControl.set(player, "storm");
                    // A visual-only bolt beside him announces the storm.
                    net.minecraft.world.entity.LightningBolt omen =
                            net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
                    if (omen != null) {
                        omen.moveTo(player.getX() + 6, player.getY(), player.getZ() + 3);
                        omen.setVisualOnly(true);
                        level.addFreshEntity(omen);
                    }
                }
                cool(player, SLOT_SKY, 600);
            }
            case OMEGA_LEVEL -> {
                // The wheel is not offered while either Omega effect runs. The cooldown is set
                // later, in choose.
                if (cooling(player, SLOT_OMEGA) || s.hurricane != null || s.zero >= 0) {
                    return;
                }
                com.galriria.supesmod.network.GalririaNetwork.openGammaWheel(player, WHEEL);
            }
            // Other abilities are ignored.
            default -> { }
        }
    }

    /**
     * Applies the Omega Level wheel choice: option 0 raises a steered
     * hurricane ahead of him, any other option starts the Absolute Zero.
     */
    public static void choose(ServerPlayer player, int option) {
        // The checks are repeated because the wheel answer arrives separately from execute.
        State s = of(player);
        if (!PowerManager.hasPower(player, Power.WEATHER) || cooling(player, SLOT_OMEGA)
                || s.hurricane != null || s.zero >= 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        ActionFx.send(player, ActionFx.ST_RAISE, 40, 2);
        if (option == 0) {
            // Placed 12 blocks ahead horizontally, at ground height. The hurricane lasts 400 ticks
            // with radius 7.5.
            Vec3 at = player.position().add(player.getLookAngle().multiply(1, 0, 1).normalize().scale(12));
            at = new Vec3(at.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(at.x), (int) Math.floor(at.z)), at.z);
            s.hurricane = new Tornado(at, 400, 7.5, true);
            level.playSound(null, player.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE,
                    SoundSource.PLAYERS, 1.5F, 0.5F);
            say(player, "power.galriria.weather.category5");
        } else {
            s.zero = 0;
            s.zeroAt = player.position();
            level.playSound(null, player.blockPosition(), SoundEvents.POWDER_SNOW_STEP,
                    SoundSource.PLAYERS, 3.0F, 0.4F);
            level.playSound(null, player.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE,
                    SoundSource.PLAYERS, 1.5F, 1.4F);
            say(player, "power.galriria.weather.absolute_zero");
        }
        // 2400 ticks, or 1600 under thunder.
        cool(player, SLOT_OMEGA, 2400);
    }

    private static float mult(ServerPlayer player) {
        // Thunder is checked first: 1.5 under thunder, 1.2 in plain rain, otherwise 1.0.
        return player.level().isThundering() ? 1.5F
                : player.level().isRaining() ? 1.2F : 1.0F;
    }

    private static void cool(ServerPlayer player, int slot, int ticks) {
        var data = data(player);
        // Thunder cuts cooldowns to two-thirds with integer division: 100 gives 66, 30 gives 20.
        // The sync follows the change.
        data.setCooldown(slot, player.level().isThundering() ? ticks * 2 / 3 : ticks);
        PowerManager.sync(player);
    }

    private static boolean cooling(ServerPlayer player, int slot) {
        return data(player).getCooldown(slot) > 0;
    }

    private static PowerData data(ServerPlayer player) {
        return player.getData(com.galriria.supesmod.registry.GalririaAttachments.POWER.get());
    }

    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable(key), true);
    }

    /** Where his bolts start: a little ahead of and below the eyes. */
    private static Vec3 hand(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        return player.getEyePosition().add(look.scale(0.6)).add(0, -0.4, 0);
    }

    /** Whether weather powers may change blocks in this level. */
    private static boolean wreck(net.minecraft.world.level.Level level) {
        return GalririaRules.allows(GalririaRules.Destruction.WEATHER, level);
    }

    /**
     * Finds the block hit up to range against colliders, ignoring fluids. The picked entity's feet
     * win if the ray missed or the entity is nearer. A miss returns the ray's end point.
     */
    private static Vec3 aim(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        net.minecraft.world.phys.BlockHitResult block = player.level().clip(
                new net.minecraft.world.level.ClipContext(eye, end,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        LivingEntity entity = Fantastic.target(player, range);
        if (entity != null && (block.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                || entity.distanceToSqr(eye) < block.getLocation().distanceToSqr(eye))) {
            return entity.position();
        }
        return block.getLocation();
    }
}
