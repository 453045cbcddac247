package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.SpeedPortalEntity;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Speedforce travel</b>.
 *
 * <p><b>Opening it.</b> Running flat out at level 5 with the portal toggle on
 * winds up a {@link SpeedPortalEntity} hanging ahead of the player. Once he
 * drops below flat out, the open portal counts down and then closes.
 *
 * <p><b>The corridor.</b> Entering the portal moves him into a corridor
 * dimension — {@code galriria:speedforce} for gold,
 * {@code galriria:negative_speedforce} for red. He must keep running; 300 ticks
 * of running and he comes out at the destination he chose.
 *
 * <p><b>Failed.</b> Standing still in the corridor for too long throws him
 * out at a random spot in a reachable dimension.
 */
public final class SpeedforceTravel {

    /* ----- constants ---------------------------------------------------- */

    /** Ticks of flat-out running needed to open a portal. */
    public static final int WIND_UP = 200;
    /** How far ahead the portal hangs. */
    private static final double AHEAD = 5.0;
    /** Ticks an open portal stays once the run drops below flat out. */
    private static final int GRACE = 300;
    /** Ticks of running the corridor takes. */
    private static final int CROSSING = 300;
    /** Ticks inside the corridor he may stand still before he is thrown out. */
    private static final int SLACK = 20;
    /** Loose-landing scatter radius. */
    private static final int SCATTER = 4000;

    /* ----- the corridor realms ------------------------------------------ */

    private static ResourceKey<Level> realm(String path) {
        // Corridor keys live in the galriria namespace. isCorridor compares against the two built
        // here, so only these two dimensions run the crossing.
        return ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("galriria", path));
    }

    /** The inside of the gold corridor. */
    private static final ResourceKey<Level> GOLD_REALM = realm("speedforce");
    /** The inside of the red corridor. */
    private static final ResourceKey<Level> RED_REALM = realm("negative_speedforce");

    public static boolean isCorridor(ResourceKey<Level> key) {
        return GOLD_REALM.equals(key) || RED_REALM.equals(key);
    }

    /* ----- the run, and the crossing ------------------------------------ */

    /**
     * @param ticks   flat-out ticks banked toward opening the portal.
     * @param portalId the open portal, or -1.
     * @param grace   ticks left on the open portal.
     */
    private record Run(int ticks, int portalId, int grace) {}

    /**
     * Per-player wind-up state, held only in memory. An entry is dropped when the portal toggle
     * goes off, on entry to the corridor, or by clear and forget. Dropping off flat out keeps the
     * entry as a reset Run.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    /**
     * A player inside the corridor.
     *
     * @param ran  ticks of running so far.
     * @param still consecutive ticks spent not running.
     */
    private record Crossing(int ran, int still) {}

    /**
     * Players mid-crossing. An entry is filled on entry and emptied by arrive or lost.
     */
    private static final Map<UUID, Crossing> INSIDE = new HashMap<>();

    private SpeedforceTravel() {
    }

    /* ----- arming ------------------------------------------------------- */

    /**
     * Opens the Bifrost picker to choose a destination. Does nothing inside
     * a corridor.
     */
    public static void arm(ServerPlayer player) {
        if (isCorridor(player.level().dimension())) return;
        Bifrost.openPicker(player, 2);
    }

    /** Aim: where a crossing comes out. */
    public static void setDestination(ServerPlayer player, String dimension, int x, int y, int z) {
        // An unreachable dimension leaves any earlier destination in place.
        if (!Bifrost.reachable(dimension)) {
            player.displayClientMessage(Component.translatable("power.galriria.bifrost.no_realm"), true);
            return;
        }
        // Stored as dimension;x;y;z, e.g. minecraft:the_nether;10;64;-20. arrive splits on ';' and
        // needs exactly four parts.
        player.setData(GalririaAttachments.SPEEDFORCE_DEST.get(), dimension + ";" + x + ";" + y + ";" + z);
        player.displayClientMessage(Component.translatable("power.galriria.speed.aimed",
                Component.literal(dimension)), true);
    }

    public static boolean armed(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER);
        return Speedster.isSpeedforce(data.getPower().orElse(null)) && data.getToggle(Speedster.SLOT_TIME);
    }

    /* ----- the run and the aperture ------------------------------------- */

    /**
     * Winds up toward a portal while running flat out, or carries the player
     * through the corridor while he is inside it.
     */
    public static void tick(ServerPlayer player, PowerData data) {
        // Inside a corridor the wind-up is skipped entirely; only the crossing advances.
        if (isCorridor(player.level().dimension())) {
            crossing(player, data);
            return;
        }

        boolean want = data.getToggle(Speedster.SLOT_TIME);
        Run run = RUNS.get(player.getUUID());
        // Turning the portal toggle off closes any open portal at once, without waiting out the
        // grace.
        if (!want) {
            if (run != null) {
                close(player, run);
                RUNS.remove(player.getUUID());
            }
            return;
        }

        // Flat out needs the run toggle on, level 5 or higher, and real horizontal movement.
        // Holding the toggle while standing still does not count.
        boolean flatOut = Speedster.running(data)
                && Speedster.level(data) >= Speedster.PORTAL_LEVEL
                && Speedster.moving(player);

        int ticks = run == null ? 0 : run.ticks();
        int portalId = run == null ? -1 : run.portalId();
        int grace = run == null ? 0 : run.grace();

        if (!flatOut) {
            // Off flat out, an open portal counts down its grace and then closes.
            if (portalId >= 0) {
                // Grace is set only when the portal opens. Going flat out again pauses the
                // countdown but does not refill it. Starting from 300, that many ticks off flat
                // out close the portal.
                grace--;
                if (grace <= 0) {
                    // run is non-null here, since portalId can be non-negative only when it came
                    // from run.
                    close(player, run);
                    portalId = -1;
                }
                // The banked ticks go to zero even while the portal stays open, so after it closes
                // another full 200-tick wind-up is needed.
                RUNS.put(player.getUUID(), new Run(0, portalId, Math.max(0, grace)));
                return;
            }
            // Dropping off flat out empties the banked run.
            RUNS.put(player.getUUID(), new Run(0, -1, 0));
            return;
        }

        ticks++;
        // Opens at most one portal per run. Once portalId is set, further flat-out ticks only keep
        // counting.
        if (ticks >= WIND_UP && portalId < 0) {
            portalId = open(player);
            grace = GRACE;
        }
        // Every 40 ticks the remaining seconds are shown at 20 ticks a second. At ticks 40 it
        // reads (200 - 40) / 20 = 8, then 6, 4 and 2.
        if (ticks < WIND_UP && ticks % 40 == 0) {
            player.displayClientMessage(Component.translatable("power.galriria.speed.winding",
                    (WIND_UP - ticks) / 20), true);
        }
        RUNS.put(player.getUUID(), new Run(ticks, portalId, grace));
    }

    private static int open(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves a near-zero horizontal vector that cannot be
        // normalised, so the portal goes toward +Z instead.
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();

        // Five blocks ahead along the horizontal look, raised 1.2 blocks off his feet.
        Vec3 at = player.position().add(flat.scale(AHEAD)).add(0, 1.2, 0);
        SpeedPortalEntity portal = new SpeedPortalEntity(level, at, player.getYRot(),
                negative(player), player.getUUID());
        level.addFreshEntity(portal);

        level.playSound(null, player.blockPosition(), SoundEvents.PORTAL_TRIGGER,
                SoundSource.PLAYERS, 1.2F, 0.7F);
        player.displayClientMessage(Component.translatable("power.galriria.speed.portal_open"), true);
        // Only the entity id is kept; close looks it up again in the player's current level.
        return portal.getId();
    }

    private static void close(ServerPlayer player, Run run) {
        if (run.portalId() < 0) return;
        Entity portal = player.serverLevel().getEntity(run.portalId());
        // The type check keeps close from discarding some other entity that holds the same id.
        if (portal instanceof SpeedPortalEntity) portal.discard();
    }

    private static boolean negative(ServerPlayer player) {
        return player.getData(GalririaAttachments.POWER).getPower().orElse(null)
                == Power.NEGATIVE_SPEEDFORCE;
    }

    /* ----- through it --------------------------------------------------- */

    /** Sends the player into the corridor, or opens the picker if no destination is set. */
    public static void enter(ServerPlayer player) {
        String dest = player.getData(GalririaAttachments.SPEEDFORCE_DEST);
        if (dest.isEmpty()) {
            arm(player);
            return;
        }
        // Negative Speedforce goes to the red corridor, every other power to the gold one. A null
        // level means that dimension is not loaded, and then nothing changes.
        ServerLevel corridor = player.server.getLevel(
                negative(player) ? RED_REALM : GOLD_REALM);
        if (corridor == null) {
            player.displayClientMessage(Component.translatable("power.galriria.speed.no_corridor"), true);
            return;
        }

        // Close the portal he came through.
        Run run = RUNS.remove(player.getUUID());
        // This must run before teleportTo, because close searches the level the player stands in,
        // where the portal still is.
        if (run != null) close(player, run);

        // The crossing restarts from zero on every entry.
        INSIDE.put(player.getUUID(), new Crossing(0, 0));
        // Every entry lands at the same spot, the centre of block 0, 2, 0, with pitch levelled.
        player.teleportTo(corridor, 0.5, 2.0, 0.5, Set.of(),
                player.getYRot(), 0.0F);
        player.resetFallDistance();

        corridor.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.4F, 1.4F);
        player.displayClientMessage(Component.translatable("power.galriria.speed.inside"), false);
    }

    /**
     * While inside the corridor: only running counts toward the crossing.
     * Standing still for too long throws him out.
     */
    private static void crossing(ServerPlayer player, PowerData data) {
        // computeIfAbsent covers a player already in a corridor with no entry, such as after
        // forget.
        Crossing at = INSIDE.computeIfAbsent(player.getUUID(), id -> new Crossing(0, 0));
        ServerLevel level = player.serverLevel();
        player.resetFallDistance();
        // Falling below y 1 lifts him back to y 2.
        if (player.getY() < 1.0) player.teleportTo(player.getX(), 2.0, player.getZ());

        boolean going = Speedster.running(data) && Speedster.moving(player);
        if (!going) {
            // The still count resets only on a running tick, so with SLACK 20 the twentieth
            // consecutive still tick throws him out. Running ticks banked so far are kept while he
            // stands.
            int still = at.still() + 1;
            if (still >= SLACK) {
                lost(player);
                return;
            }
            INSIDE.put(player.getUUID(), new Crossing(at.ran(), still));
            player.displayClientMessage(Component.translatable("power.galriria.speed.keep_running"), true);
            return;
        }

        int ran = at.ran() + 1;
        // ran is never stored at 300; the 300th running tick goes straight to arrive.
        if (ran >= CROSSING) {
            arrive(player);
            return;
        }
        INSIDE.put(player.getUUID(), new Crossing(ran, 0));
        // Progress shows every 20 running ticks as a rounded percent, e.g. 150 of 300 reads 50.
        if (ran % 20 == 0) {
            player.displayClientMessage(Component.translatable("power.galriria.speed.crossing",
                    Math.round(100.0F * ran / CROSSING)), true);
        }

        // Random visual-only lightning around him.
        if (level.getRandom().nextFloat() < 0.35F) strike(level, player);
    }

    private static void strike(ServerLevel level, ServerPlayer player) {
        // Bolts land within 20 blocks either way on X and Z, at y 1.
        double x = player.getX() + (level.getRandom().nextDouble() - 0.5) * 40.0;
        double z = player.getZ() + (level.getRandom().nextDouble() - 0.5) * 40.0;
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(x, 1.0, z);
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
    }

    /** Ends the crossing at the chosen destination. */
    private static void arrive(ServerPlayer player) {
        INSIDE.remove(player.getUUID());
        String dest = player.getData(GalririaAttachments.SPEEDFORCE_DEST);
        // The destination is cleared before parsing, so each one serves a single crossing, even if
        // it turns out unusable.
        player.setData(GalririaAttachments.SPEEDFORCE_DEST, "");

        String[] parts = dest.split(";");
        ServerLevel to = null;
        int x = 0;
        int y = 80;
        int z = 0;
        if (parts.length == 4) {
            ResourceLocation loc = ResourceLocation.tryParse(parts[0]);
            // Reachability is checked again here. A dimension that is unreachable or not loaded
            // sends him to lost instead.
            if (loc != null && Bifrost.reachable(parts[0])) {
                to = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, loc));
            }
            try {
                // Parsing goes x, y, z. If a later value fails, the earlier parsed values stay and
                // the rest keep 0, 80, 0.
                x = Integer.parseInt(parts[1]);
                y = Integer.parseInt(parts[2]);
                z = Integer.parseInt(parts[3]);
            } catch (NumberFormatException ignored) {
                // Unparsable coordinates keep the defaults.
            }
        }
        if (to == null) {
            lost(player);
            return;
        }
        land(player, to, x, y, z);
        player.displayClientMessage(Component.translatable("power.galriria.speed.arrived",
                Component.literal(to.dimension().location().toString())), false);
    }

    /** Throws him out of the corridor at a random spot in a reachable dimension. */
    private static void lost(ServerPlayer player) {
        INSIDE.remove(player.getUUID());
        player.setData(GalririaAttachments.SPEEDFORCE_DEST, "");

        List<ServerLevel> open = new ArrayList<>();
        for (ServerLevel level : player.server.getAllLevels()) {
            if (Bifrost.reachable(level.dimension())) open.add(level);
        }
        // With no reachable level he lands at 0, 80, 0 in the overworld, without the thrown-out
        // message.
        if (open.isEmpty()) {
            ServerLevel overworld = player.server.overworld();
            land(player, overworld, 0, 80, 0);
            return;
        }
        ServerLevel to = open.get(player.getRandom().nextInt(open.size()));
        // nextInt(8000) - 4000 gives -4000 to 3999 on each axis.
        int x = player.getRandom().nextInt(SCATTER * 2) - SCATTER;
        int z = player.getRandom().nextInt(SCATTER * 2) - SCATTER;
        // y 0 makes land place him on the surface.
        land(player, to, x, 0, z);
        player.displayClientMessage(Component.translatable("power.galriria.speed.thrown_out",
                Component.literal(to.dimension().location().toString())), false);
    }

    private static void land(ServerPlayer player, ServerLevel level, int x, int y, int z) {
        BlockPos at = new BlockPos(x, y, z);
        // Any y of 0 or below, whether from lost or from a chosen destination, means the top of
        // the surface column at x, z, ignoring leaves.
        if (y <= 0) {
            // Load the column first so its heightmap is filled in.
            level.getChunk(x >> 4, z >> 4);
            at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
        }
        player.teleportTo(level, at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot());
        player.resetFallDistance();
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.2F, 1.5F);
        PowerData data = player.getData(GalririaAttachments.POWER);
        // Landing turns the portal toggle off, so the next tick does not start winding up another
        // portal.
        data.setToggle(Speedster.SLOT_TIME, false);
        PowerManager.sync(player);
    }

    /** Drop the run and close its portal. */
    public static void clear(ServerPlayer player) {
        // Only the wind-up is dropped; a crossing in progress keeps its INSIDE entry.
        Run run = RUNS.remove(player.getUUID());
        if (run != null) close(player, run);
    }

    public static void forget() {
        // Empties both maps for every player. Anyone still in a corridor starts a fresh crossing
        // on his next tick.
        RUNS.clear();
        INSIDE.clear();
    }
}
