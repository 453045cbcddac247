/*
 * Server-side logic for a power that a player can gain by surviving a lethal hit, plus its active
 * abilities, passive effects and damage immunities. Short-lived per-player state lives in STATES
 * and GRAVES, two concurrent maps keyed by player UUID. rebirth is called on a lethal hit, died
 * records a death spot, and execute dispatches the five abilities through numbered cooldown slots.
 * tick then advances any running countdowns (rebirth blast, supernova slices, dash) and steers
 * tagged thrall mobs. resurrect consumes the GRAVES entries, incoming cancels whole damage
 * categories, and forget drops a player's state.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaMobEffects;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Phoenix Force: a chance of rebirth on a lethal hit, free flight with a fire dash, elemental
 *  immunity, Cosmic Telekinesis, Ignite the Atmosphere, Telepathic Domination (thralls),
 *  Supernova and Dark Phoenix. */
public final class Phoenix {

    /**
     * Probability per qualifying lethal hit in rebirth. nextFloat() is in [0,1), so a roll below
     * 0.05 succeeds, roughly one hit in twenty.
     */
    private static final float CHANCE = 0.05f;
    /**
     * Key in a mob's persistent data that holds its master's UUID. Both the flock filter in tick
     * and thrall() read it.
     */
    private static final String THRALL = "GalririaPhoenixThrall";

    // cooldown slots
    private static final int SLOT_COSMIC = 0, SLOT_IGNITE = 1, SLOT_DOMINATE = 2, SLOT_AVATAR = 3, SLOT_DARK = 4;

    /**
     * Transient per-player state. dash counts remaining dash ticks down to 0. nova and rebirth are
     * -1 when idle and count up from 0 while running, and tick only advances them when they are at
     * least 0.
     */
    private static final class PS {
        int dash;
        Vec3 dashDir;
        int nova = -1;
        Vec3 novaAt;
        int rebirth = -1;
        Vec3 rebirthAt;
    }

    private record Grave(ResourceKey<Level> level, Vec3 at, long when) {}

    /**
     * STATES entries are created lazily by of() and removed by forget. GRAVES holds one entry per
     * dead player, is overwritten on each death and is removed when resurrect consumes it.
     */
    private static final Map<UUID, PS> STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, Grave> GRAVES = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent means the first call for a player creates an idle state with nova and
     * rebirth at -1.
     */
    private static PS of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new PS());
    }

    /**
     * Power attachment holding the cooldown slots that cooling reads and cool writes.
     */
    private static PowerData data(ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    /**
     * Passing true shows the message on the action bar instead of in chat.
     */
    private static void say(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * Chance to survive a lethal hit for a player holding both Telepath and Telekinesis;
     * the first success grants the Phoenix Force. Returns true if the hit should be cancelled.
     */
    public static boolean rebirth(ServerPlayer p, float amount) {
        // Only lethal hits qualify. With health 6, a hit of 6 leaves 0, which is not above 0, so
        // it continues. A hit of 5 leaves 1 and returns false.
        if (p.getHealth() - amount > 0f) return false;
        if (!PowerManager.hasPower(p, Power.TELEPATH) || !PowerManager.hasPower(p, Power.TELEKINESIS)) {
            return false;
        }
        // Captured before the roll so the grant and message happen only on the first successful
        // rebirth; later rebirths just heal.
        boolean already = PowerManager.hasPower(p, Power.PHOENIX_FORCE);
        if (p.getRandom().nextFloat() >= CHANCE) return false;

        p.setHealth(p.getMaxHealth());
        p.removeAllEffects();
        if (!already) {
            PowerManager.addOwnedPower(p, Power.PHOENIX_FORCE.id());
            p.sendSystemMessage(Component.translatable("power.galriria.phoenix.reborn"));
        }
        PS s = of(p);
        // Setting the counter to 0 makes tick start calling tickRebirth; the blast lands when the
        // counter reaches 40.
        s.rebirth = 0;
        s.rebirthAt = p.position();
        ServerLevel level = p.serverLevel();
        // Apply penance to everything nearby, and to the player.
        List<LivingEntity> seen = level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(40), e -> e != p);
        // Penance lasts 40 ticks for every living entity in a cube reaching 40 blocks past the
        // player's box. The player gets the same value on the next line.
        for (LivingEntity e : seen) e.setData(GalririaAttachments.PENANCE_TICKS.get(), 40);
        p.setData(GalririaAttachments.PENANCE_TICKS.get(), 40);
        ActionFx.send(p, ActionFx.PHX_RAPTOR, 60, p.position().add(0, 1, 0), new Vec3(30, 0, 0), 0);
        level.playSound(null, p.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 4f, 1.4f);
        level.playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 4f, 0.4f);
        // true tells the caller to cancel the incoming hit.
        return true;
    }

    private static void tickRebirth(ServerPlayer p, PS s) {
        ServerLevel level = p.serverLevel();
        // Post-increment: r is the value before increasing, so the first call after rebirth sees r
        // = 0.
        int r = s.rebirth++;
        if (r == 40) { // the blast, 2 s in
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(s.rebirthAt, s.rebirthAt).inflate(30),
                    e -> e != p && e.isAlive() && e.position().distanceTo(s.rebirthAt) <= 30)) {
                // Clearing the hurt-immunity window so the kill damage is not ignored for entities
                // hit moments earlier.
                e.invulnerableTime = 0;
                e.hurt(p.damageSources().source(DamageTypes.GENERIC_KILL, p), Float.MAX_VALUE);
            }
            // The player is healed a second time at the moment of the blast.
            p.setHealth(p.getMaxHealth());
            level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 6f, 0.5f);
        }
        // Thirty shells for r 40 through 69. For example, r = 45 gives inner 5 and outer 6,
        // clearing blocks at distance [5,6) from the centre.
        if (r >= 40 && r < 70) { // a spherical shell expanding one block per tick
            double inner = r - 40, outer = inner + 1;
            incinerate(level, s.rebirthAt, inner, outer);
        }
        // Reaching 70 sets the counter to -1, which stops tick from calling this method. r = 70
        // falls outside the shell range, so that last call only resets.
        if (r >= 70) s.rebirth = -1;
    }

    /** Remove every non-air, breakable block in the [inner,outer) spherical shell. */
    private static void incinerate(ServerLevel level, Vec3 c, double inner, double outer) {
        // Distances are measured between integer block positions, so the shell is centred on the
        // block containing c.
        BlockPos centre = BlockPos.containing(c);
        // A cube of half-width ceil(outer) encloses the shell. For outer 6 that is 13 blocks per
        // side.
        int o = (int) Math.ceil(outer);
        for (BlockPos bp : BlockPos.betweenClosed(centre.offset(-o, -o, -o), centre.offset(o, o, o))) {
            double d = Math.sqrt(bp.distSqr(centre));
            if (d < inner || d >= outer) continue;
            BlockState st = level.getBlockState(bp);
            // Air is skipped, and a negative destroy speed marks unbreakable blocks, which are
            // left in place.
            if (st.isAir() || st.getDestroySpeed(level, bp) < 0) continue;
            // Flag 18 is UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE, so clients see the change but
            // neighbours are not notified.
            level.setBlock(bp, Blocks.AIR.defaultBlockState(), 18);
            // Only about one removed block in 60 emits flames, which keeps the particle count
            // down.
            if (level.random.nextInt(60) == 0) {
                level.sendParticles(ParticleTypes.FLAME, bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.05);
            }
        }
    }

    /** Records where the player died so Dark Phoenix can raise them there. */
    public static void died(ServerPlayer p) {
        // A second death before resurrection replaces the earlier grave.
        GRAVES.put(p.getUUID(), new Grave(p.level().dimension(), p.position(), p.level().getGameTime()));
    }

    /**
     * Matches exactly the five abilities that execute's switch handles.
     */
    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.COSMIC_TELEKINESIS || a == PowerAbility.IGNITE_ATMOSPHERE
                || a == PowerAbility.TELEPATHIC_DOMINATION || a == PowerAbility.AVATAR_FLIGHT
                || a == PowerAbility.DARK_PHOENIX;
    }

    /**
     * Each case checks its own cooldown slot before acting, and crouching selects the alternate
     * action. Cooldowns are in ticks, so 20 is one second.
     */
    public static void execute(ServerPlayer p, PowerAbility a) {
        PS s = of(p);
        boolean crouch = p.isShiftKeyDown();
        switch (a) {
            case COSMIC_TELEKINESIS -> {
                if (cooling(p, SLOT_COSMIC)) return;
                // Crouching fires the short-cooldown beam (20 ticks); standing does the mass lift
                // (200 ticks).
                if (crouch) {
                    disintegrate(p);
                    cool(p, SLOT_COSMIC, 20);
                } else {
                    massLift(p);
                    cool(p, SLOT_COSMIC, 200);
                }
            }
            case IGNITE_ATMOSPHERE -> {
                if (!cooling(p, SLOT_IGNITE)) {
                    ignite(p);
                    cool(p, SLOT_IGNITE, 300);
                }
            }
            case TELEPATHIC_DOMINATION -> {
                if (cooling(p, SLOT_DOMINATE)) return;
                LivingEntity t = Fantastic.target(p, 32.0);
                // Anything that is not a Mob, including a null target, gets the message and starts
                // no cooldown.
                if (!(t instanceof Mob m)) {
                    say(p, "power.galriria.phoenix.no_target");
                    return;
                }
                if (crouch) {
                    // Disabling AI and requiring persistence keeps the frozen mob from acting or
                    // despawning.
                    m.setNoAi(true); // shatter the mind — permanent stun
                    m.setPersistenceRequired();
                    say(p, "power.galriria.phoenix.shattered");
                } else {
                    // Tagging the mob makes it a thrall of this player. Clearing its target stops
                    // any attack on the master, and tick later picks a new target for it.
                    m.getPersistentData().putUUID(THRALL, p.getUUID());
                    m.setTarget(null);
                    m.setPersistenceRequired();
                    say(p, "power.galriria.phoenix.commanded");
                }
                p.serverLevel().sendParticles(ParticleTypes.FLAME, m.getX(), m.getY() + m.getBbHeight(), m.getZ(), 30, 0.3, 0.3, 0.3, 0.05);
                ActionFx.send(p, ActionFx.PSY_TEMPLE, 16);
                // The cooldown is set for both the shatter and command branches.
                cool(p, SLOT_DOMINATE, 60);
            }
            case AVATAR_FLIGHT -> {
                if (cooling(p, SLOT_AVATAR)) return;
                if (crouch) {
                    supernova(p, s);
                    cool(p, SLOT_AVATAR, 1200);
                } else {
                    // A 10-tick dash along the look direction fixed at cast time. At 2.2 blocks
                    // per tick in tickDash, it covers about 22 blocks.
                    s.dash = 10;
                    s.dashDir = p.getLookAngle();
                    ActionFx.send(p, ActionFx.PHX_DASH, 14);
                    p.level().playSound(null, p.blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 2.0f, 1.2f);
                    cool(p, SLOT_AVATAR, 60);
                }
            }
            case DARK_PHOENIX -> {
                if (cooling(p, SLOT_DARK)) return;
                // The cooldown starts only when a raising succeeded, so failed attempts cost
                // nothing.
                if (resurrect(p)) cool(p, SLOT_DARK, 1200);
            }
        }
    }

    /** Mass telekinesis: lift everything near the player. */
    private static void massLift(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(20), e -> e != p && e.isAlive());
        for (LivingEntity e : caught) {
            // Levitation amplifier 1 for 100 ticks, with the ambient and particle flags off and
            // the icon shown.
            e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 100, 1, false, false, true));
            level.sendParticles(ParticleTypes.FLAME, e.getX(), e.getY(), e.getZ(), 8, 0.3, 0.1, 0.3, 0.02);
        }
        ActionFx.send(p, ActionFx.PSY_WIDE, 24);
        ActionFx.send(p, ActionFx.PSY_WAVE, 16, p.position().add(0, 1, 0), new Vec3(20, 0, 0), 2);
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6f, 0.6f);
    }

    /**
     * Disintegration beam: burns every living thing along the line of sight, up to 40 blocks
     * or the first solid block.
     */
    private static void disintegrate(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 far = eye.add(look.scale(40));
        BlockHitResult wall = level.clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // When no block is hit, the beam runs the full 40 blocks.
        Vec3 stop = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation() : far;
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, stop).inflate(1), e -> e != p && e.isAlive());
        for (LivingEntity e : hit) {
            // The padded box must be crossed by the eye-to-stop segment. The 0.4 padding makes
            // thin targets easier to hit.
            if (e.getBoundingBox().inflate(0.4).clip(eye, stop).isPresent()) {
                e.invulnerableTime = 0;
                e.hurt(p.damageSources().inFire(), 10f);
                e.addEffect(new MobEffectInstance(GalririaMobEffects.COSMIC_BURN, 100, 0));
            }
        }
        // The beam starts just in front of and below the eye.
        ActionFx.send(p, ActionFx.PSY_BEAM, 10,
                eye.add(look.scale(0.6)).add(0, -0.25, 0), stop, 2);
        ActionFx.send(p, ActionFx.PSY_REACH, 10);
        level.sendParticles(ParticleTypes.FLAME, stop.x, stop.y, stop.z, 20, 0.3, 0.3, 0.3, 0.1);
        level.playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 1.4f);
    }

    /**
     * Targets must pass three tests: inside the 45-block cube, within 45 blocks by distanceTo, and
     * in line of sight.
     */
    private static void ignite(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // Set every living thing in sight within 45 blocks burning.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(45), e -> e != p && e.isAlive()
                        && p.hasLineOfSight(e) && e.distanceTo(p) <= 45)) {
            e.addEffect(new MobEffectInstance(GalririaMobEffects.COSMIC_BURN, 200, 0));
            level.sendParticles(ParticleTypes.FLAME, e.getX(), e.getY() + 1.0, e.getZ(), 20, 0.3, 0.6, 0.3, 0.05);
        }
        ActionFx.send(p, ActionFx.PSY_WIDE, 20);
        ActionFx.send(p, ActionFx.PSY_WAVE, 20, p.position().add(0, 1, 0), new Vec3(45, 0, 0), 2);
        level.playSound(null, p.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 3.0f, 0.5f);
    }

    private static void supernova(ServerPlayer p, PS s) {
        ServerLevel level = p.serverLevel();
        // Burn everything within 50 blocks.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(50), e -> e != p && e.isAlive() && e.distanceTo(p) <= 50)) {
            // Clearing the immunity window lets the 60 damage land even on entities hurt moments
            // ago.
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().inFire(), 60f);
            e.addEffect(new MobEffectInstance(GalririaMobEffects.COSMIC_BURN, 200, 0));
        }
        // Sand turns to glass and water boils off, one layer per tick (see tickNova).
        s.nova = 0;
        s.novaAt = p.position();
        ActionFx.send(p, ActionFx.PSY_WIDE, 30);
        ActionFx.send(p, ActionFx.PSY_WAVE, 30, p.position().add(0, 1, 0), new Vec3(50, 0, 0), 2);
        ActionFx.send(p, ActionFx.PHX_RAPTOR, 40, p.position().add(0, 1, 0), new Vec3(16, 0, 0), 0);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 6f, 0.4f);
    }

    private static void tickNova(ServerPlayer p, PS s) {
        ServerLevel level = p.serverLevel();
        // dy is taken before the increment. The first call gives dy = -20, 41 slices run from -20
        // to 20, and the call where dy would be 21 resets to idle.
        int dy = s.nova++ - 20;
        if (dy > 20) { s.nova = -1; return; }
        // Each tick handles one horizontal slice of radius 50, from 20 below the centre to 20 above.
        BlockPos c = BlockPos.containing(s.novaAt);
        int y = c.getY() + dy;
        for (int dx = -50; dx <= 50; dx++) {
            for (int dz = -50; dz <= 50; dz++) {
                // 2500 is 50 squared, which limits each slice to a disc of radius 50.
                if (dx * dx + dz * dz > 2500) continue;
                BlockPos bp = new BlockPos(c.getX() + dx, y, c.getZ() + dz);
                BlockState st = level.getBlockState(bp);
                if (st.is(BlockTags.SAND)) {
                    // UPDATE_CLIENTS alone means neighbouring blocks are not told about the
                    // change.
                    level.setBlock(bp, Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS);
                } else if (st.is(Blocks.WATER) || st.getFluidState().is(FluidTags.WATER)
                        && st.getBlock() == Blocks.WATER) {
                    level.setBlock(bp, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    if (level.random.nextInt(30) == 0) {
                        level.sendParticles(ParticleTypes.CLOUD, bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0.05);
                    }
                }
            }
        }
    }

    private static boolean resurrect(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // Find the nearest grave within 8 blocks of the point the player is looking at.
        Vec3 eye = p.getEyePosition();
        // If the 48-block ray hits nothing, the miss result's location is the ray's end point, so
        // aim is still defined.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(48)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 aim = hit.getLocation();

        UUID best = null;
        // Starting at 8 means only graves strictly closer than 8 blocks to the aim point can win.
        // On equal distances, the first one found is kept.
        double near = 8.0;
        for (var en : GRAVES.entrySet()) {
            Grave g = en.getValue();
            // The grave must be in the caster's current dimension, and a caster cannot raise
            // themselves.
            if (g.level() == level.dimension() && !en.getKey().equals(p.getUUID())) {
                double d = g.at().distanceTo(aim);
                if (d < near) {
                    near = d;
                    best = en.getKey();
                }
            }
        }
        if (best == null) {
            say(p, "power.galriria.phoenix.no_grave");
            return false;
        }
        ServerPlayer fallen = p.server.getPlayerList().getPlayer(best);
        // getPlayer gives null for an offline player. The grave is then kept, because it is only
        // removed below.
        if (fallen == null) {
            say(p, "power.galriria.phoenix.not_here");
            return false;
        }
        Grave g = GRAVES.remove(best);
        // respawn returns a new player object, and the rest of this method must use that object
        // rather than the old one.
        if (fallen.isDeadOrDying()) {
            // Still on the death screen: respawn them first.
            fallen = p.server.getPlayerList().respawn(fallen, false, Entity.RemovalReason.KILLED);
            GalririaNetwork.closeDeathScreen(fallen);
        }
        // The raised player is moved into the caster's level at the exact death position.
        fallen.teleportTo(level, g.at().x, g.at().y, g.at().z, fallen.getYRot(), fallen.getXRot());
        fallen.setHealth(fallen.getMaxHealth());
        fallen.getFoodData().setFoodLevel(20);
        fallen.removeAllEffects();
        fallen.clearFire();
        ActionFx.send(p, ActionFx.PSY_WIDE, 24);
        ActionFx.send(p, ActionFx.PHX_RAPTOR, 30, g.at().add(0, 1, 0), new Vec3(6, 0, 0), 0);
        level.playSound(null, BlockPos.containing(g.at()), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 2.0f, 0.8f);
        fallen.sendSystemMessage(Component.translatable("power.galriria.phoenix.raised", p.getDisplayName()));
        return true;
    }

    private static boolean cooling(ServerPlayer p, int slot) {
        // Any remaining cooldown above 0 blocks the ability.
        return data(p).getCooldown(slot) > 0;
    }

    private static void cool(ServerPlayer p, int slot, int ticks) {
        data(p).setCooldown(slot, ticks);
        // Syncing after each change keeps the player's copy of the cooldowns current.
        PowerManager.sync(p);
    }

    // -- passive ----------------------------------------------------------

    public static void tick(ServerPlayer p) {
        PS s = of(p);
        ServerLevel level = p.serverLevel();
        // Rebirth and supernova countdowns advance before the dash and thrall logic each tick.
        if (s.rebirth >= 0) tickRebirth(p, s);
        if (s.nova >= 0) tickNova(p, s);
        // Fire aura, plus a flame trail while flying.
        if (p.tickCount % 5 == 0) ActionFx.send(p, ActionFx.PHX_AURA, 10);
        if (p.getAbilities().flying && p.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + 0.6, p.getZ(), 4, 0.25, 0.4, 0.25, 0.01);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX(), p.getY() + 0.6, p.getZ(), 1, 0.2, 0.3, 0.2, 0.0);
        }

        // Fire dash (Avatar).
        if (s.dash > 0) tickDash(p, s);

        // Commanded thralls (every 10 ticks): pick targets, or follow the master.
        if (p.tickCount % 10 == 0) {
            UUID me = p.getUUID();
            // Searches mobs within 48 blocks of the master whose THRALL tag matches this player.
            List<Mob> flock = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(48),
                    m -> m.isAlive() && m.getPersistentData().hasUUID(THRALL)
                            && m.getPersistentData().getUUID(THRALL).equals(me));
            for (Mob m : flock) {
                LivingEntity t = m.getTarget();
                // A thrall keeps its current target if that target is alive, is not the master and
                // is not a fellow thrall; otherwise it retargets.
                if (t != null && t != p && t.isAlive() && !thrall(t, p)) continue;
                LivingEntity foe = null;
                // This is a squared distance, so 256 means 16 blocks, matching the search box.
                // Candidates in the box corners beyond 16 blocks are ignored.
                double near = 256;
                for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                        m.getBoundingBox().inflate(16),
                        e -> e != m && e != p && e.isAlive()
                                && (e instanceof Enemy
                                    || (e instanceof Mob em && em.getTarget() == p))
                                && !thrall(e, p))) {
                    double d = o.distanceToSqr(m);
                    if (d < near) {
                        near = d;
                        foe = o;
                    }
                }
                // A null foe clears the target.
                m.setTarget(foe);
                // With nothing to fight, a thrall more than 6 blocks away walks back to the master
                // at speed 1.1.
                if (foe == null && m.distanceTo(p) > 6) m.getNavigation().moveTo(p, 1.1);
            }
        }
    }

    /**
     * True only when the entity carries the THRALL tag holding this specific player's UUID.
     */
    private static boolean thrall(LivingEntity e, Player p) {
        return e.getPersistentData().hasUUID(THRALL)
                && e.getPersistentData().getUUID(THRALL).equals(p.getUUID());
    }

    /** Phoenix thralls fight for their master, not with them. */
    public static boolean bound(Mob m, LivingEntity target) {
        // True when the target is a player who owns this mob as a thrall; a caller can use it to
        // stop the mob attacking its master.
        return target instanceof Player p && thrall(m, p);
    }

    private static void tickDash(ServerPlayer p, PS s) {
        ServerLevel level = p.serverLevel();
        s.dash--;
        // Each dash tick moves 2.2 blocks along the direction stored at cast time.
        Vec3 step = s.dashDir.scale(2.2);
        Vec3 to = p.position().add(step);
        // Carve a 3x3x3 path ahead.
        BlockPos c = BlockPos.containing(to.add(0, 1, 0));
        for (BlockPos bp : BlockPos.betweenClosed(c.offset(-1, -1, -1), c.offset(1, 1, 1))) {
            BlockState st = level.getBlockState(bp);
            if (!st.isAir() && st.getDestroySpeed(level, bp) >= 0) {
                // UPDATE_ALL notifies neighbours and clients, unlike the block removals in
                // incinerate and tickNova.
                level.setBlock(bp, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().move(step).inflate(1.5), e -> e != p && e.isAlive())) {
            e.hurt(p.damageSources().inFire(), 12f);
            e.addEffect(new MobEffectInstance(GalririaMobEffects.COSMIC_BURN, 100, 0));
        }
        // The dash moves the player by teleport, not by setting velocity.
        p.teleportTo(to.x, to.y, to.z);
        // Resetting fall distance keeps the dash from building up fall damage.
        p.fallDistance = 0;
        level.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + 1, p.getZ(), 20, 0.6, 0.8, 0.6, 0.05);
        if (p.tickCount % 3 == 0) ActionFx.send(p, ActionFx.PHX_DASH, 8);
    }

    // -- resistances ------------------------------------------------------

    /** Cancel the elemental damage the Phoenix shrugs off. */
    public static void incoming(LivingIncomingDamageEvent event) {
        // Only players holding the power are affected; other entities take damage normally.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !PowerManager.hasPower(p, Power.PHOENIX_FORCE)) return;
        DamageSource src = event.getSource();
        if (src.is(DamageTypeTags.IS_FIRE) || src.is(DamageTypeTags.IS_LIGHTNING)
                || src.is(DamageTypeTags.IS_FREEZING) || src.is(DamageTypeTags.IS_EXPLOSION)
                || src.is(DamageTypes.MAGIC) || src.is(DamageTypes.INDIRECT_MAGIC)
                || src.is(DamageTypes.WITHER) || src.is(DamageTypeTags.WITCH_RESISTANT_TO)) {
            // Cancelling drops the entire hit for any of the listed categories.
            event.setCanceled(true);
        }
    }

    public static boolean flies(Player p) {
        // Holding the power is the only condition checked.
        return PowerManager.hasPower(p, Power.PHOENIX_FORCE);
    }

    public static void forget(ServerPlayer p) {
        // Only transient state is dropped; the player's grave in GRAVES is left in place.
        STATES.remove(p.getUUID());
    }
}
