package com.galriria.supesmod.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The cosmic storm in space: a moving storm that builds up a dose in players inside it,
 * {@linkplain #struck a strike} that sends the starship down to the overworld, and
 * {@linkplain #wakeUp the waking} that hands out the assigned powers.
 */
public final class CosmicRays {

    /** Storm radius — closer than this to the storm center counts as inside. */
    public static final double RADIUS = 260.0;

    public static final double SCAN = 10_000.0;

    private CosmicRays() {}

    // --- THE STORM ------------------------------------------------------------

    /** The storm's present center — a slow circle over a large, slowly varying radius. */
    public static Vec3 storm(long time) {
        // The angle advances 2.5e-6 rad per tick, about 2.5 million ticks per circle. The radius
        // swings between 5800 and 8200. The height swings ±150 over about 628,000 ticks. The
        // center depends only on game time, so no storm state needs saving.
        double a = 1.3 + time * 2.5e-6, r = 7000 + 1200 * Math.sin(time * 1.1e-6);
        return new Vec3(Math.cos(a) * r, 150.0 * Math.sin(time * 1e-5), Math.sin(a) * r);
    }

    // --- THE DOSE -------------------------------------------------------------

    private static final Map<UUID, Float> DOSE = new ConcurrentHashMap<>();

    /**
     * One step of cosmic exposure for {@code p} at {@code real}; shielding halves the gain.
     * Returns whether the dose has reached 1.
     */
    public static boolean expose(ServerPlayer p, Vec3 real, boolean shielded) {
        long time = p.serverLevel().getGameTime();
        // Measured from the position passed in, not from p.position().
        boolean inside = storm(time).distanceTo(real) < RADIUS;
        float dose = DOSE.getOrDefault(p.getUUID(), 0f);
        if (inside) {
            // Unshielded, a dose of 1 takes 300 inside ticks (15 s at 20 ticks/s); shielded, it
            // takes 600.
            dose += (shielded ? 0.0016666667f : 0.0033333334f);  // 1/600 shielded, 1/300 unshielded
            // The hum plays once every 20 ticks.
            if (p.tickCount % 20 == 0)
                p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BEACON_AMBIENT,
                        SoundSource.AMBIENT, 1f, 0.6f);
        } else dose = Math.max(0f, dose - 0.00083333335f);
        DOSE.put(p.getUUID(), dose);
        if (dose > 0 && p.tickCount % 5 == 0)
            ActionFx.send(p, ActionFx.RADIATION, 12, Math.round(Math.min(1f, dose) * 100) + (inside ? 1000 : 0));
        return dose >= 1f;
    }

    // --- THE STRIKE -----------------------------------------------------------

    /** The storm struck the ship: assigns the crew's powers and sends the ship down to crash near spawn. */
    public static void struck(StarshipEntity ship) {
        ServerLevel space = (ServerLevel) ship.level();
        List<ServerPlayer> crew = ship.crew();
        // Assignments are stored under this ship's UUID before the ship moves; wakeUp reads them
        // by ship UUID and forgetCrew drops them.
        PENDING.put(ship.getUUID(), assign(crew));
        for (ServerPlayer p : crew) {
            // Resetting the dose makes every crew member start from zero after a strike.
            DOSE.remove(p.getUUID());
            p.displayClientMessage(Component.translatable("space.galriria.storm.struck"), false);
            ActionFx.send(p, ActionFx.SHIP_CRASH, 130);
        }
        // The ship re-enters above a random point near the overworld spawn and crashes there.
        ServerLevel earth = space.getServer().overworld();
        Vec3 site = site(earth);
        double a = space.random.nextDouble() * Math.PI * 2;
        // Re-entry begins 150 blocks out horizontally and 190 blocks above the crash site.
        Vec3 from = site.add(Math.cos(a) * 150, 190, Math.sin(a) * 150);
        StarshipEntity home = ship.carry(earth, from, ship.getYRot(), 40f, null);
        // carry can return null, and then no crash begins.
        if (home != null) home.beginCrash(from, site);
    }

    /** A player struck without a ship: dropped over the overworld near spawn and granted a power at once. */
    public static void struckAlone(ServerPlayer p) {
        DOSE.remove(p.getUUID());
        Map<UUID, Power> got = assign(List.of(p));
        ServerLevel earth = p.getServer().overworld();
        Vec3 site = site(earth);
        p.displayClientMessage(Component.translatable("space.galriria.storm.struck"), false);
        Cosmos.forget(p);
        // The player arrives 120 blocks above the site. Gravity is restored after the move, and
        // graceFall is applied for the fall.
        p.teleportTo(earth, site.x, site.y + 120, site.z, p.getYRot(), 60f);
        p.setNoGravity(false);
        PowerManager.graceFall(p, 600);
        ActionFx.send(p, ActionFx.SHIP_CRASH, 80);
        Power power = got.get(p.getUUID());
        // Granted at once rather than through PENDING, since there is no ship to wake on.
        if (power != null) grant(p, power);
    }

    /** A surface point 40–90 blocks from the overworld spawn, in a random direction. */
    private static Vec3 site(ServerLevel earth) {
        BlockPos spawn = earth.getSharedSpawnPos();
        double a = earth.random.nextDouble() * Math.PI * 2, d = 40.0 + earth.random.nextDouble() * 50.0;
        // With spawn x 0, angle 0 and distance 40, x is 40.
        int x = (int) Math.round(spawn.getX() + Math.cos(a) * d), z = (int) Math.round(spawn.getZ() + Math.sin(a) * d);
        // Loading the chunk first makes the heightmap reflect its terrain.
        earth.getChunk(x >> 4, z >> 4);
        int y = earth.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Centered on the block, with y at the top of the motion-blocking surface.
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    private static final Map<UUID, Map<UUID, Power>> PENDING = new ConcurrentHashMap<>();

    private static Map<UUID, Power> assign(List<ServerPlayer> crew) {
        // Distinct for up to four players; beyond that the shuffled pool repeats.
        List<Power> pool = new ArrayList<>(List.of(Power.MR_FANTASTIC, Power.INVISIBLE_WOMAN,
                Power.HUMAN_TORCH, Power.THING));
        Collections.shuffle(pool);
        Map<UUID, Power> out = new ConcurrentHashMap<>();
        int i = 0;
        // A fifth and sixth player get the same powers as the first and second.
        for (ServerPlayer p : crew) out.put(p.getUUID(), pool.get(i++ % pool.size()));
        return out;
    }

    /** Drops the powers pending for a ship's crew. */
    public static void forgetCrew(UUID ship) {
        PENDING.remove(ship);
    }

    // --- THE WAKING -----------------------------------------------------------

    /** Applies the waking effects and grants the power assigned to {@code p} on that ship, if any. */
    public static void wakeUp(ServerPlayer p, UUID ship) {
        // Blindness lasts 3 s, nausea 8 s and Slowness II 5 s, all without particles.
        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false));
        p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 0, false, false));
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1, false, false));
        Map<UUID, Power> got = PENDING.get(ship);
        // With no pending entry for the ship or the player, only the woke message is shown.
        Power power = got == null ? null : got.get(p.getUUID());
        if (power != null) grant(p, power);
        else p.displayClientMessage(Component.translatable("space.galriria.storm.woke"), false);
    }

    /**
     * A strike never replaces an existing primary power; a player who already has one is only
     * told so. Otherwise the power is granted.
     */
    private static void grant(ServerPlayer p, Power power) {
        // An existing primary power is always kept.
        if (PowerManager.hasPrimary(p)) {
            p.displayClientMessage(Component.translatable("space.galriria.storm.unchanged"), false);
            return;
        }
        PowerManager.grant(p, power);
        p.displayClientMessage(Component.translatable("space.galriria.storm.changed",
                Component.translatable(power.nameKey())), false);
        if (power == Power.THING) p.displayClientMessage(
                Component.translatable("space.galriria.storm.thing"), false);
        p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1f, 0.7f);
    }

    public static boolean here(Level level) {
        return level.dimension().equals(SpaceTravel.SPACE);
    }
}
