package com.galriria.supesmod.power;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Ice</b> — a frost aura that freezes water underfoot, an ice slide laid ahead of the player,
 * and the big effects: <em>glaciers</em>, <em>avalanches</em>, and <em>deep freeze</em>.
 * Frozen blocks are handed to the {@link IceMelt} ledger and melt back after
 * {@link IceMelt#MELT_TICKS} unless the biome is cold enough to snow.
 * The size and strength of the big effects scale with the local {@link #chill}.
 */
public final class Ice {
    /** Shared ice-blue tint. */
    public static final int COLOR = 0xFF8FD8F0;
    /** Toggle slots. */
    public static final int SLOT_ARMOUR = 0, SLOT_SLIDE = 1;

    private Ice() {}

    /** Ice immunity is solely the {@link Power#ICE} power. */
    public static boolean immune(Player player) {
        return PowerManager.hasPower(player, Power.ICE);
    }

    // ------------------------------------------------------------- chill

    /** Cold the frost grows from, scaled by the local biome temperature (colder ⇒ bigger). */
    public static float chill(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        float temp = level.getBiome(pos).value().getBaseTemperature();
        // Base chill falls as the biome gets warmer. Temperature 0.8 gives 1.25 - 0.36 = 0.89,
        // temperature 0 gives 1.25, and 2.0 gives 0.35, which the clamp below lifts to 0.4.
        float chill = 1.25F - temp * 0.45F;
        if (level.isRaining() && level.canSeeSky(pos)) chill += 0.15F;
        if (!level.isDay()) chill += 0.1F;
        int icy = 0;
        // Counts icy blocks in the 7×5×7 box around the player, 245 blocks in all.
        for (BlockPos b : BlockPos.betweenClosed(pos.offset(-3, -2, -3), pos.offset(3, 2, 3))) {
            BlockState s = level.getBlockState(b);
            if (s.is(Blocks.WATER) || s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE)
                    || s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK)) icy++;
        }
        // Each icy block adds 0.006, capped at 0.25. It takes 42 blocks to reach the cap.
        chill += Math.min(0.25F, icy * 0.006F);
        // The clamp to 0.4–1.5 bounds every size below: glacier half-width 4–8, avalanche radius
        // 3–5, deep freeze radius 8–15.
        return Math.max(0.4F, Math.min(1.5F, chill));
    }

    // ------------------------------------------------- passive & toggles

    /** May this block be frozen over? Only air, water, snow, or replaceable blocks. */
    static boolean placeable(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return s.isAir() || s.is(Blocks.WATER) || s.is(Blocks.SNOW)
                || s.canBeReplaced();
    }

    /** Freeze a spot temporarily (melts out later). */
    static void freeze(ServerLevel level, BlockPos pos, boolean packed) {
        // Solid blocks are left alone. Ice is not placeable either, so a spot that is already
        // frozen is never tracked a second time by this path.
        if (!placeable(level, pos)) return;
        // The prior state must be read before setBlock so the ledger can restore it. Flag 3
        // notifies neighbours and sends the change to clients.
        BlockState was = level.getBlockState(pos);
        level.setBlock(pos, packed ? Blocks.PACKED_ICE.defaultBlockState() : Blocks.ICE.defaultBlockState(), 3);
        IceMelt.track(level, pos, was);
    }

    /** Lock a spot temporarily to an exact state (melts out later). */
    static void freezeAs(ServerLevel level, BlockPos pos, BlockState placed) {
        // There is no placeable check here. Callers in this class pass only water or air spots,
        // and whatever is there gets overwritten.
        BlockState was = level.getBlockState(pos);
        level.setBlock(pos, placed, 3);
        IceMelt.track(level, pos, was);
    }

    /** Ice slide under the player, if their <b>Slide</b> toggle is on. */
    public static void slide(ServerPlayer player, PowerData data) {
        // Slide needs only its own toggle. Tick calls this before the armour check, so the slide
        // works with armour off.
        if (!data.toggleFor(Power.ICE.id(), SLOT_SLIDE)) return;
        layPath(player);
    }

    /** Lay a little patch of ice just ahead of the player's feet, along their facing. */
    static void layPath(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking nearly straight up or down leaves almost no horizontal component. In that case
        // fall back to +Z rather than normalising a near-zero vector.
        if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(0, 0, 1);
        dir = dir.normalize();
        // Horizontal perpendicular to dir. Three steps ahead by three across gives up to nine
        // spots per tick, each skipped unless placeable.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        Vec3 feet = player.position().add(0, -0.1, 0);
        for (int ahead = 0; ahead <= 2; ahead++) {
            Vec3 base = feet.add(dir.scale(ahead));
            for (int s = -1; s <= 1; s++) {
                BlockPos p = BlockPos.containing(base.add(side.scale(s)));
                freeze(level, p, false);
            }
        }
        if (player.tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, player.getX(), player.getY() + 0.1, player.getZ(),
                    3, 0.4, 0.05, 0.4, 0.01);
        }
    }

    // ---------------------------------------------------------- actives

    /** Glacier — erupt a frozen spike wall in front (size scales with chill). */
    public static boolean glacier(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        float chill = chill(player);
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking nearly straight up or down leaves almost no horizontal component. In that case
        // fall back to the player's body facing.
        if (dir.lengthSqr() < 1.0E-4) dir = Vec3.directionFromRotation(0.0F, player.getYRot());
        dir = dir.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Chill 1.0 gives width and height 6. Math.round rounds 7.5 up, so chill 1.5 gives 8.
        int width = Math.round(3 + 3 * chill);              // half-width
        int height = Math.round(3 + 3 * chill);
        Vec3 origin = player.position().add(dir.scale(3));

        for (int s = -width; s <= width; s++) {
            Vec3 col = origin.add(side.scale(s));
            // Columns taper toward the ends using integer division and never drop below 1. At
            // width 6 and height 6: s=0 gives 6, s=3 gives 6-18/7=4, s=6 gives 6-36/7=1.
            int h = Math.max(1, height - (Math.abs(s) * height / (width + 1)));
            // groundAt may return a solid block; the column starts one above it.
            BlockPos base = groundAt(level, BlockPos.containing(col));
            for (int y = 0; y < h; y++) {
                freeze(level, base.above(y + 1), y < 2);     // packed base, plain ice above
            }
        }
        // Damage + knock up + freeze anything in the wall.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, origin).inflate(width, height, width),
                e -> e != player && e.isAlive())) {
            // The search box is width×height×width around origin and reaches as far below as
            // above. Damage is 8 × chill, from 3.2 to 12.
            e.hurt(level.damageSources().playerAttack(player), 8.0F * chill);
            e.setDeltaMovement(e.getDeltaMovement().add(0, 0.5, 0));
            // hurtMarked makes the server send the changed velocity, so the upward kick reaches
            // the client.
            e.hurtMarked = true;
            chillTarget(e, chill);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    /** Avalanche — freeze a mound of ice on the ground at a point ahead along the player's view,
     *  and damage and chill creatures nearby, less the further they are from its centre. */
    public static boolean avalanche(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        float chill = chill(player);
        Vec3 look = player.getLookAngle();
        // Aim ahead from the eyes; reach scales with chill.
        Vec3 eye = player.getEyePosition();
        // Reach is 12 + 6 × chill: 14.4 blocks at minimum chill, 21 at maximum.
        Vec3 aim = eye.add(look.scale(12 + 6 * chill));
        // groundAt checks at most six blocks down, so an aim point high in open air may land on a
        // non-solid block.
        BlockPos center = groundAt(level, BlockPos.containing(aim));
        int radius = Math.round(2 + 2 * chill);
        // Upper half-ball of ice on the ground, packed at the core.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-radius, 0, -radius),
                center.offset(radius, radius, radius))) {
            double d = Math.sqrt(p.distSqr(center));
            if (d <= radius) {
                // betweenClosed reuses one mutable position, so it is copied before being handed
                // on.
                freeze(level, p.immutable(), d < radius * 0.5);
            }
        }
        Vec3 c = Vec3.atCenterOf(center);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(radius + 2.0),
                e -> e != player && e.isAlive())) {
            double d = e.position().distanceTo(c);
            // Damage falls off linearly to zero at radius + 2. With radius 4, a creature 3 away
            // gets 1 - 3/6 = 0.5, so 8 damage at chill 1. Box corners lie past that distance; they
            // take zero damage but are still chilled.
            float falloff = 1.0F - (float) Math.min(1.0, d / (radius + 2.0));
            e.hurt(level.damageSources().playerAttack(player), 16.0F * chill * falloff);
            e.hurtMarked = true;
            chillTarget(e, chill);
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 1.0, c.z,
                120, radius, 1.5, radius, 0.1);
        level.playSound(null, center, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.6F, 0.5F);
        return true;
    }

    /** Deep freeze — around the player, water turns to ice, lava to obsidian, and air over solid
     *  ground to snow; creatures in range take freezing damage and are frozen. */
    public static boolean deepFreeze(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        float chill = chill(player);
        BlockPos origin = player.blockPosition();
        // Chill 1.0 gives radius 12. The block scan still covers only three layers above and below
        // the player.
        int radius = Math.round(6 + 6 * chill);
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-radius, -3, -radius),
                origin.offset(radius, 3, radius))) {
            if (Math.sqrt(p.distSqr(origin)) > radius) continue;
            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.WATER)) {
                // Water becomes temporary ice.
                freezeAs(level, p.immutable(), Blocks.ICE.defaultBlockState());
            } else if (s.is(Blocks.LAVA)) {
                // Lava becomes obsidian; this is not tracked for melting.
                level.setBlock(p.immutable(), Blocks.OBSIDIAN.defaultBlockState(), 3);
            } else if (s.isAir() && level.getBlockState(p.below()).isSolidRender(level, p.below())) {
                // Air over solid ground gets a temporary snow layer.
                freezeAs(level, p.immutable(), Blocks.SNOW.defaultBlockState());
            }
        }
        // Everything in range: real freezing damage and a stack of frozen ticks.
        Vec3 c = player.position();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(radius),
                e -> e != player && e.isAlive())) {
            // The creature box is a cube of the full radius in all three axes, taller than the
            // block slab. Damage is 10 × chill, from 4 to 15.
            e.hurt(level.damageSources().freeze(), 10.0F * chill);
            // This pushes frozen ticks 200 past the full-freeze threshold, and chillTarget then
            // adds 120 × chill more. The order matters: swapped, this set would wipe the added
            // ticks.
            e.setTicksFrozen(e.getTicksRequiredToFreeze() + 200);
            e.hurtMarked = true;
            chillTarget(e, chill * 2.0F);
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 1.0, c.z,
                260, radius * 0.6, 2.0, radius * 0.6, 0.05);
        level.playSound(null, origin, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 1.6F, 0.6F);
        return true;
    }

    /** Slow + frost a hit creature. */
    static void chillTarget(LivingEntity e, float chill) {
        // Duration is 60 × chill ticks, from 24 to 90; deep freeze's doubled chill gives up to
        // 180. Amplifier 2 is Slowness III. The effect shows an icon but no particles.
        int ticks = Math.round(60 * chill);
        e.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, ticks, 2, false, false, true));
        // Frozen ticks add up over repeated hits instead of being reset.
        e.setTicksFrozen(e.getTicksFrozen() + ticks);
    }

    /** Drop down to the solid ground under an airborne point (so spires don't float). */
    static BlockPos groundAt(ServerLevel level, BlockPos start) {
        BlockPos p = start;
        // At most six steps down, and never below one above the world's minimum build height.
        for (int i = 0; i < 6 && p.getY() > level.getMinBuildHeight() + 1; i++) {
            // A solid start position is returned as is.
            if (level.getBlockState(p).isSolidRender(level, p)) return p;
            p = p.below();
        }
        // If no solid block is found, this returns the last position checked, which may be air.
        return p;
    }

    /** Per-power-tick: slide, plus the frost aura and water freezing underfoot while the armour toggle is on. */
    public static void tick(ServerPlayer player, PowerData data) {
        slide(player, data);
        if (!data.toggleFor(Power.ICE.id(), SLOT_ARMOUR)) return;
        ServerLevel level = player.serverLevel();
        if (player.tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, player.getX(), player.getY() + 1.0, player.getZ(),
                    3, 0.35, 0.6, 0.35, 0.01);
        }
        BlockPos under = player.blockPosition().below();
        // Only the block directly under the player's position is checked; the slide handles the
        // wider patch.
        if (level.getBlockState(under).is(Blocks.WATER)) {
            freezeAs(level, under, Blocks.ICE.defaultBlockState());
        }
    }
}
