package com.galriria.supesmod.power;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Explosion</b> — every move is paid from the sweat bar, which refills over time,
 * faster in warm biomes, in sunlight and while sprinting, slower in water, rain or at night.
 *
 * <ul>
 *   <li><b>Blast</b> — a directed detonation along the look ray, scaled by charge.</li>
 *   <li><b>Propulsion</b> — a toggled thrust along the look direction, paid per tick.</li>
 *   <li><b>AP shot</b> — a long-range hitscan shot with heavy damage.</li>
 *   <li><b>Howitzer</b> — a large area blast around the player.</li>
 * </ul>
 *
 * <p>When the bar is too low for a move, the move does not fire.
 */
public final class Explosion {
    private Explosion() {
    }

    /** Display colour. */
    public static final int COLOR = 0xFFFF8A1E;
    public static final int SLOT_BLAST = 0;
    public static final int SLOT_PROPULSION = 1;

    /**
     * Base sweat regained per tick; the multipliers in {@link #regenerate} scale it by
     * weather, biome temperature, daylight and sprinting.
     */
    private static final float BASE_REGEN = 0.00055f;

    // Sweat costs.
    private static final float COST_BLAST_MIN = 0.05f;
    /**
     * A blast costs linearly with charge: 0.05 at charge 0, 0.135 at 0.5 and 0.22 at full.
     */
    private static final float COST_BLAST_MAX = 0.22f;

    private static final float COST_PROPULSION = 0.0055f;     // per tick of propulsion
    private static final double THRUST_SPEED = 0.95;          // target forward speed
    private static final double STEER_RATE = 0.4;             // how sharply the burn redirects

    private static final float COST_AP_SHOT = 0.18f;
    private static final float COST_HOWITZER = 0.65f;

    /**
     * Pay the sweat cost of a move. Returns false — with a warning — when the bar is
     * too low.
     */
    public static boolean spend(ServerPlayer player, PowerData data, float cost) {
        // A bar exactly equal to the cost still pays. On refusal nothing is taken and nothing is
        // synced.
        if (data.getSweat() < cost) {
            player.displayClientMessage(Component.translatable("power.galriria.explosion.dry"), true);
            return false;
        }
        data.setSweat(data.getSweat() - cost);
        PowerManager.sync(player);
        return true;
    }

    /** Sweat cost of a blast release at the given 0-1 charge. */
    public static float blastCost(float charge) {
        // Charge is not clamped, so values outside 0-1 extrapolate the cost beyond the min-max
        // range.
        return COST_BLAST_MIN + (COST_BLAST_MAX - COST_BLAST_MIN) * charge;
    }

    /** The shared per-tick pass, called by the ServerTick dispatcher. */
    public static void tick(ServerPlayer player, PowerData data) {
        regenerate(player, data);
        ExplosionMoves.tick(player, data);
    }

    /**
     * Refill the sweat bar. Water or rain slows it sharply; otherwise it scales with
     * biome temperature, is boosted by daylight under open sky, reduced at night and
     * boosted while sprinting.
     */
    private static void regenerate(ServerPlayer player, PowerData data) {
        // A full bar skips the whole pass, including the periodic sync.
        if (data.getSweat() >= 1.0f) {
            return;
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.core.BlockPos at = player.blockPosition();

        float rate = BASE_REGEN;
        // Water or rain replaces all the other multipliers: temperature, daylight and sprinting
        // are not applied.
        if (player.isInWaterOrRain()) {
            rate *= 0.15f; // water still helps, slowly
        } else {
            net.minecraft.world.level.biome.Biome biome = level.getBiome(at).value();
            float temperature = biome.getBaseTemperature();
            // Biome temperature 0.8 gives x1.3. Full day, open sky and sprinting then give 0.00055
            // x 1.3 x 1.6 x 1.5, about 0.0017 per tick.
            rate *= 0.5f + Math.max(0f, temperature); // warmer biomes refill faster
            // Daylight helps only under open sky. Daytime under cover leaves the rate unchanged,
            // while night applies x0.6 whether or not the sky is visible.
            if (level.isDay() && level.canSeeSky(at)) {
                rate *= 1.6f;           // sunlight on bare skin
            } else if (!level.isDay()) {
                rate *= 0.6f;
            }
            if (player.isSprinting()) {
                rate *= 1.5f;          // running builds its own heat
            }
        }
        data.addSweat(rate);

        // Sync once a second.
        if (player.tickCount % 20 == 0) {
            PowerManager.sync(player);
        }
    }

    /**
     * Thermal propulsion: while the propulsion toggle is on, steer the player's motion
     * toward the look direction, paying sweat each tick until the bar runs dry. The
     * motion approaches the target velocity proportionally, so it never snaps.
     */
    private static void propel(ServerPlayer player, PowerData data) {
        if (!data.toggleFor(Power.EXPLOSION_QUIRK.id(), 1)) {
            return;
        }
        // The bar is checked before paying, so a bar below one tick's cost turns the toggle off
        // instead of going negative.
        if (data.getSweat() < COST_PROPULSION) {
            data.setToggle(1, false);
            player.displayClientMessage(Component.translatable("power.galriria.explosion.dry"), true);
            PowerManager.sync(player);
            return;
        }
        data.setSweat(data.getSweat() - COST_PROPULSION);

        // Steer along the look vector.
        Vec3 look = player.getLookAngle();
        Vec3 desired = look.scale(THRUST_SPEED);
        // Each tick closes 40% of the gap to the target velocity. From rest, forward speed is 0.38
        // after one tick and about 0.61 after two.
        Vec3 motion = player.getDeltaMovement().lerp(desired, STEER_RATE);
        player.setDeltaMovement(motion);
        // The client runs its own player's movement, so the new velocity must be flagged and sent
        // as a motion packet or the client would ignore it. Clearing fallDistance keeps a landing
        // after a burn from doing fall damage.
        player.hasImpulse = true;
        player.fallDistance = 0f;
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(player));

        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // Exhaust spawns 0.4 blocks behind the look direction, at roughly chest height.
        Vec3 back = look.scale(-0.4);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                player.getX() + back.x, player.getY() + 0.9 + back.y, player.getZ() + back.z,
                4, 0.15, 0.15, 0.15, 0.02);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                player.getX() + back.x, player.getY() + 0.9 + back.y, player.getZ() + back.z,
                2, 0.2, 0.2, 0.2, 0.01);
        if (player.tickCount % 4 == 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                    SoundSource.PLAYERS, 0.35f, 1.7f);
            PowerManager.sync(player);
        }
    }

    /**
     * The Blast release: a directed detonation along the look ray. Reach, radius and
     * damage scale with the release charge; damage falls off toward the rim, targets are
     * set on fire and pushed away, and a crater is carved when the rules allow it.
     */
    public static void detonate(ServerPlayer player, float charge) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        // Reach runs from 6 blocks at no charge to 14 at full.
        double reach = 6.0 + 8.0 * charge;
        Vec3 end = eye.add(look.scale(reach));
        // The ray stops at the first block, then at the first entity before that point. The blast
        // centres wherever the ray stops.
        net.minecraft.world.phys.BlockHitResult blocked = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blocked.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            end = blocked.getLocation();
        }
        net.minecraft.world.phys.EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player,
                eye, end, new AABB(eye, end).inflate(1.0),
                e -> e != player && e.isPickable() && e.isAlive());
        if (hit != null) {
            end = hit.getLocation();
        }

        // Radius runs 2.0-5.5 and damage 7-26 from no charge to full.
        float radius = 2.0f + 3.5f * charge;
        float damage = 7.0f + 19.0f * charge;

        // The entity query is a cube, so the distance check trims it to a sphere. Distance is
        // measured to the middle of each body, not to its feet.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(end, end).inflate(radius), e -> e != player && e.isAlive())) {
            Vec3 mid = target.position().add(0, target.getBbHeight() * 0.5, 0);
            double dist = mid.distanceTo(end);
            if (dist > radius) {
                continue;
            }
            // Falloff is 1 at the centre and 0.45 at the rim, so a full-charge blast deals 26 at
            // the centre and about 11.7 at the edge.
            float falloff = 1.0f - (float) (dist / radius) * 0.55f;
            target.hurt(level.damageSources().playerAttack(player), damage * falloff);
            target.igniteForSeconds(3);
            // Only the horizontal part of the push is used. The upward kick is a fixed 0.35
            // regardless of the target's position.
            Vec3 push = mid.subtract(end).normalize().scale(0.5 + charge);
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.35, push.z));
            // hurtMarked makes the server send the changed velocity to clients.
            target.hurtMarked = true;
        }

        // Craters only when the explosions rule allows it and the charge is above a quarter.
        if (GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level)
                && charge > 0.25f) {
            // Crater radius is round(radius x 0.6), at least 1: full charge gives 5.5 x 0.6 = 3.3,
            // so 3.
            crater(level, BlockPos.containing(end), Math.max(1, Math.round(radius * 0.6f)));
        }

        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                end.x, end.y, end.z, 1 + Math.round(charge * 2), radius * 0.3, radius * 0.3, radius * 0.3, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                end.x, end.y, end.z, (int) (20 + 40 * charge), radius * 0.4, radius * 0.4, radius * 0.4, 0.05);

        // A smoke trail from the eye out to the point of detonation.
        int steps = (int) Math.max(1, eye.distanceTo(end));
        for (int i = 1; i < steps; i++) {
            Vec3 p = eye.add(look.scale(i));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
        level.playSound(null, BlockPos.containing(end), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.0f + 0.6f * charge, 1.2f - 0.4f * charge);
    }

    /**
     * AP shot — an immediate long-range hitscan shot along the look ray that deals
     * heavy damage and sets the first living target on fire. Returns whether it fired.
     */
    public static boolean apShot(ServerPlayer player, PowerData data) {
        // The cost is paid before aiming, so a shot that hits nothing is still paid for.
        if (!spend(player, data, COST_AP_SHOT)) {
            return false;
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        double range = 40.0;
        Vec3 end = eye.add(look.scale(range));
        net.minecraft.world.phys.BlockHitResult blocked = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blocked.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            end = blocked.getLocation();
        }
        // The box is inflated by only 0.5, half the blast's 1.0, so the shot needs a tighter aim.
        net.minecraft.world.phys.EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player,
                eye, end, new AABB(eye, end).inflate(0.5),
                e -> e != player && e.isPickable() && e.isAlive());
        // When the entity hit is not living, nothing is damaged and the trace still runs to the
        // block or full range.
        if (hit != null && hit.getEntity() instanceof LivingEntity target) {
            target.hurt(level.damageSources().playerAttack(player), 22.0f);
            target.igniteForSeconds(4);
            target.hurtMarked = true;
            end = hit.getLocation();
        }

        // The shot's track — a thin line of flame from the eye to the point of impact.
        int steps = (int) Math.max(1, eye.distanceTo(end));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = eye.add(look.scale(i));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0.0);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.0f, 1.8f);
        return true;
    }

    /**
     * Howitzer — a large area blast centred on the player that damages, ignites and
     * throws back everything nearby, and craters the ground when the rules allow it.
     * Returns whether it fired.
     */
    public static boolean howitzer(ServerPlayer player, PowerData data) {
        if (!spend(player, data, COST_HOWITZER)) {
            return false;
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // The blast centres one block above the feet, so distances are measured from about body
        // height.
        Vec3 centre = player.position().add(0, 1, 0);
        float radius = 9.0f;

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(radius), e -> e != player && e.isAlive())) {
            Vec3 mid = target.position().add(0, target.getBbHeight() * 0.5, 0);
            double dist = mid.distanceTo(centre);
            if (dist > radius) {
                continue;
            }
            // Falloff runs from 1 to 0.4: 30 damage at the centre, 12 at the 9-block rim.
            float falloff = 1.0f - (float) (dist / radius) * 0.6f;
            target.hurt(level.damageSources().playerAttack(player), 30.0f * falloff);
            target.igniteForSeconds(6);
            Vec3 push = mid.subtract(centre).normalize().scale(1.6);
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.7, push.z));
            target.hurtMarked = true;
        }

        // Unlike the Blast, this crater has no charge threshold; only the rule gates it. It is
        // centred on the player's own block with a fixed radius of 5.
        if (GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level)) {
            crater(level, player.blockPosition(), 5);
        }

        // Expanding rings of flame, then the burst.
        for (int r = 1; r <= 5; r++) {
            double rad = radius * (r / 5.0);
            // Rings sit at radii 1.8, 3.6, 5.4, 7.2 and 9 with 21, 43, 64, 86 and 108 points, for
            // 322 particle sends in all.
            int points = Math.max(12, (int) (rad * 12));
            for (int i = 0; i < points; i++) {
                double a = (i / (double) points) * Math.PI * 2;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        centre.x + Math.cos(a) * rad, centre.y, centre.z + Math.sin(a) * rad,
                        1, 0.0, 0.2, 0.0, 0.02);
            }
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                centre.x, centre.y, centre.z, 4, 2.0, 1.0, 2.0, 0.0);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.6f, 0.5f);
        return true;
    }

    /** Carve a shallow bowl of broken blocks around a blast centre, deepest in the middle. */
    private static void crater(net.minecraft.server.level.ServerLevel level, BlockPos centre, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double flat = Math.sqrt(dx * dx + dz * dz);
                if (flat > radius) {
                    continue;
                }
                // Depth is 3 at the centre and tapers to at least 1 at the rim. For radius 3,
                // columns at distance 0, 1, 2 and 3 are 3, 2, 1 and 1 blocks deep.
                int depth = Math.max(1, (int) Math.round((1.0 - flat / radius) * 3.0));
                for (int dy = 0; dy < depth; dy++) {
                    // The dig starts at the centre block itself and goes downward.
                    BlockPos at = centre.offset(dx, -dy, dz);
                    BlockState state = level.getBlockState(at);
                    // Blocks with a negative destroy speed are unbreakable and are left alone.
                    // Broken blocks drop nothing.
                    if (!state.isAir() && state.getDestroySpeed(level, at) >= 0) {
                        level.destroyBlock(at, false);
                    }
                }
            }
        }
    }

    /** Whether the player holds the Explosion power. */
    public static boolean immune(Player player) {
        return PowerManager.hasPower(player, Power.EXPLOSION_QUIRK);
    }
}
