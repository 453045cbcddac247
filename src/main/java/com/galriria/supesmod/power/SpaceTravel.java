package com.galriria.supesmod.power;

import com.galriria.supesmod.item.ArcReactor;
import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Leaving a world through the top of the sky, and travelling from space to the planets.
 * <p>
 * Players who may not leave are held at the ceiling; those who may are moved to the space
 * dimension once they pass the escape height.
 */
public final class SpaceTravel {
    private SpaceTravel() {
    }

    /** The dimensions we add. */
    public static final ResourceKey<Level> SPACE = key("space");
    public static final ResourceKey<Level> VORMIR = key("vormir");
    public static final ResourceKey<Level> NIDAVELLIR = key("nidavellir");
    public static final double ESCAPE_Y = 3500.0;
    public static final double CEILING_Y = 3484.0;

    /** Ticks between repeats of the "too thin" message. */
    private static final int TOLD_EVERY = 40;

    private static final double SPACE_Y = 128.0;

    private static ResourceKey<Level> key(String path) {
        // Gives ids such as "galriria:space".
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("galriria", path));
    }

    // ------------------------------------------------------------ the limit

    /** Height at which a player leaves for space: 1200 in the overworld, 600 elsewhere. */
    public static double escapeY(Level level) {
        // The ceiling follows from this: 1184 in the overworld and 584 elsewhere.
        return level.dimension() == Level.OVERWORLD ? 1200.0 : 600.0;
    }

    /** Height that players who may not leave are held under, 16 below the escape height. */
    public static double ceilingY(Level level) {
        return escapeY(level) - 16.0;
    }

    // ----------------------------------------------------------- the worlds

    /** A destination on the planet chart. */
    public enum Planet {
        EARTH("earth", Level.OVERWORLD),
        VORMIR_PLANET("vormir", VORMIR),
        NIDAVELLIR_STATION("nidavellir", NIDAVELLIR);

        private final String id;
        private final ResourceKey<Level> level;

        Planet(String id, ResourceKey<Level> level) {
            this.id = id;
            this.level = level;
        }

        public String id() {
            return id;
        }

        public ResourceKey<Level> level() {
            return level;
        }

        public String nameKey() {
            // For example "planet.galriria.vormir".
            return "planet.galriria." + id;
        }

        public String descKey() {
            return "planet.galriria." + id + ".desc";
        }

        /**
         * Returns null for an unknown id. Callers use that to ignore the request.
         */
        public static Planet byId(String id) {
            for (Planet p : values()) {
                if (p.id.equals(id)) return p;
            }
            return null;
        }

        public static List<String> ids() {
            // In declaration order, which is the order the chart receives.
            return Arrays.stream(values()).map(Planet::id).toList();
        }
    }

    /** Whether the player is in the space dimension. */
    public static boolean inSpace(ServerPlayer player) {
        return player.level().dimension().equals(SPACE);
    }

    /**
     * Ticks players in space, holds those who may not leave under the ceiling, and sends those who
     * may and have passed the escape height to space.
     */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A starship passenger outside space is left alone.
            if (player.getVehicle() instanceof StarshipEntity && !inSpace(player)) {
                continue;
            }
            if (inSpace(player)) {
                Cosmos.spaceTick(player);
                continue;
            }
            // A dimension gets a ceiling if it has skylight or is a known body. Only dimensions
            // with neither are skipped.
            if (!player.level().dimensionType().hasSkyLight() && Cosmos.bodyOf(player.level().dimension()) == null) {
                continue; // no sky and not a known body: no ceiling
            }
            if (player.getY() < ceilingY(player.level())) {
                continue;
            }
            // Players between the ceiling and the escape height who may leave are left to keep
            // rising.
            if (!canLeaveTheWorld(player)) {
                holdDown(player);
                continue;
            }
            if (player.getY() >= escapeY(player.level())) {
                ascend(player);
            }
        }
    }

    /**
     * Whether the player may pass the ceiling: spectators, certain powers, a Lantern with its ring worn
     * and form active, a spaceworthy Iron suit with a live reactor, or a gauntlet holding the Mind stone.
     */
    public static boolean canLeaveTheWorld(ServerPlayer player) {
        if (player.isSpectator()) {
            return true;
        }
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Ids that no longer map to a power are skipped rather than failing.
        for (String id : data.ownedPowerIds()) {
            Power power = Power.byId(id).orElse(null);
            if (power == null) {
                continue;
            }
            switch (power) {
                case THOR, VILTRUMITE, SENTRY, KRYPTONIAN, KREE_HYBRID:
                    return true;
                case LANTERN:
                    if (Lantern.wornColour(player) != null && data.formActiveFor(Power.LANTERN.id())) {
                        return true;
                    }
                    // A Lantern without ring or form falls through, so other owned powers and the
                    // items below are still checked.
                    break;
                default:
                    break;
            }
        }
        IronSuit suit = IronSuit.worn(player);
        if (suit != null && suit.spaceworthy() && ArcReactor.live(player)) {
            return true;
        }
        ItemStack glove = InfinityGauntletItem.worn(player);
        // worn returns an empty stack when no gauntlet is worn.
        return !glove.isEmpty() && InfinityGauntletItem.has(glove, InfinityGauntletItem.Socket.MIND);
    }

    private static void holdDown(ServerPlayer player) {
        Vec3 motion = player.getDeltaMovement();
        // Only upward motion is cancelled, so the player can still move sideways and fall.
        if (motion.y > 0) {
            player.setDeltaMovement(motion.x, 0, motion.z);
            // Makes the changed motion reach the client.
            player.hasImpulse = true;
        }
        // Pulled back down to the ceiling if above it.
        if (player.getY() > ceilingY(player.level())) {
            player.teleportTo(player.getX(), ceilingY(player.level()), player.getZ());
        }
        player.resetFallDistance();
        // Repeats every 40 ticks, since this runs on every tick the player is at the ceiling.
        if (player.tickCount % TOLD_EVERY == 0) {
            player.displayClientMessage(Component.translatable("space.galriria.too_thin"), true);
        }
    }

    /**
     * Moves the player into space above the body they left (Earth if unknown), floating and flying.
     */
    private static void ascend(ServerPlayer player) {
        ServerLevel space = player.server.getLevel(SPACE);
        // Without a space level nothing happens, and the player is tried again on the next tick.
        if (space == null) {
            return;
        }
        Cosmos.Body from = Cosmos.bodyOf(player.level().dimension());
        Vec3 out = (from == null ? Cosmos.Body.EARTH : from).above();
        // Runs while the player is still in the dimension being left.
        Cosmos.remember(player);
        Cosmos.arrive(player, space, out);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.setNoGravity(true);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        space.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 0.5f);
        player.displayClientMessage(Component.translatable("space.galriria.arrived"), false);
    }

    // ----------------------------------------------- the chart in the portal

    /**
     * Opens the planet chart with every planet.
     */
    public static void openChart(ServerPlayer player) {
        GalririaNetwork.openPlanetChart(player, Planet.ids());
    }

    /**
     * Fly from space to a planet.
     */
    public static void travel(ServerPlayer player, String planetId) {
        // Ignored outside space, so it cannot be used as a teleport from the surface.
        if (!inSpace(player)) {
            return;
        }
        Planet planet = Planet.byId(planetId);
        if (planet == null) {
            return;
        }
        ServerLevel dest = player.server.getLevel(planet.level());
        if (dest == null) {
            player.displayClientMessage(Component.translatable("space.galriria.unreachable"), true);
            return;
        }
        // Nidavellir is prepared before anyone lands there.
        if (planet == Planet.NIDAVELLIR_STATION) {
            Nidavellir.prepare(dest);
        }
        BlockPos pos = switch (planet) {
            case VORMIR_PLANET -> Vormir.landingSite(dest);
            case NIDAVELLIR_STATION -> Nidavellir.landingBlock();
            default -> dest.getSharedSpawnPos();
        };

        player.setNoGravity(false);
        // Creative and spectator players keep their flight on landing.
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        // The player lands one block above the chosen block, centred on it.
        player.teleportTo(dest, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot());
        player.resetFallDistance();
        dest.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 0.8f);
        player.displayClientMessage(Component.translatable("space.galriria.landed", Component.translatable(planet.nameKey())), false);
    }

    // ------------------------------------------------------ elsewhere stays elsewhere

    public static void keep(ServerPlayer player) {
        Cosmos.surfaceTick(player);
        if (inSpace(player)) {
            player.resetFallDistance();
            // Outside space, no-gravity is cleared unless floating keeps it. That also clears any
            // other source of it.
            if (!player.isNoGravity()) {
                player.setNoGravity(true);
            }
        } else if (player.isNoGravity() && !FloatQuirk.floating(player.getData(GalririaAttachments.POWER.get()))) {
            player.setNoGravity(false);
        }
    }

    // ------------------------------------------------------------- the pads

    /**
     * The block landing pads are made of.
     */
    static BlockState pad() {
        return Blocks.DEEPSLATE_TILES.defaultBlockState();
    }
}
