package com.galriria.supesmod.power;

import com.galriria.supesmod.network.SyncPlacedS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tracks each player's standing constructs in memory, keyed by UUID. The stored lists are
 * immutable copies that are replaced whole, never edited in place.
 */
public final class PlacedConstructs {
    private PlacedConstructs() {}

    /** The most builds one player may hold at once. */
    public static final int LIMIT = 12;

    /** Height offset in blocks. */
    public static final double LIFT = 16;

    /** The furthest a piece's aim point may rise or drop from the eye (blocks). */
    public static final double REACH = 16;

    /** Ticks after a placement during which the player counts as having just placed. */
    public static final int AFTER_PLACING = 4;

    /**
     * Where constructs were set, per player: which cells belong to which piece,
     * for taking them back.
     */
    private static final java.util.Map<java.util.UUID, List<Standing>> STANDING = new java.util.concurrent.ConcurrentHashMap<>();

    /** One set construct: which design, where it was set, which way round, and the cells it is made of. */
    public record Standing(String id, BlockPos at, boolean mainHand, int turn,
                           List<BlockPos> cells) {
        /**
         * Its hull, in whole blocks, to clip the look against: a 16-block cube
         * from its corner.
         */
        public AABB bounds() {
            // The hull is always a 16-block cube reaching +x, +y and +z from the corner, whatever
            // the design's size or turn.
            int span = 16;
            return new AABB(at.getX(), at.getY(), at.getZ(),
                    at.getX() + span, at.getY() + span, at.getZ() + span);
        }
    }

    /** True while within {@link #AFTER_PLACING} ticks of the last placement. */
    public static boolean justPlaced(net.minecraft.server.level.ServerPlayer player) {
        int at = player.getData(com.galriria.supesmod.registry.GalririaAttachments.CONSTRUCT_PLACED_AT.get());
        // Placed at tick 100 reads true from 100 through 104. A stored tick ahead of the current
        // count gives a negative difference and reads false.
        return player.tickCount - at >= 0 && player.tickCount - at <= AFTER_PLACING;
    }

    /**
     * Returns an immutable list, empty when the player has nothing standing, so callers must copy
     * it before changing it.
     */
    public static List<Standing> of(net.minecraft.server.level.ServerPlayer player) {
        return STANDING.getOrDefault(player.getUUID(), List.of());
    }

    /**
     * Where a piece is held: {@code above} blocks out along the horizontal of
     * the look, following its slope up or down but never more than
     * {@link #REACH} from the eye. Straight up or straight down has no
     * "ahead", so it is square above or below the eye instead.
     */
    public static Vec3 aimPoint(Player player, double above) {
        Vec3 from = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        double horizontal = Math.sqrt(look.x * look.x + look.z * look.z);
        // Looking nearly straight up or down ignores `above` and gives a point REACH blocks above
        // or below the eye.
        if (horizontal < 1.0E-4) {
            return from.add(0, Math.signum(look.y) * REACH, 0);
        }

        // The horizontal distance is always exactly `above`, and the rise follows the look's
        // slope. At a 45° upward look, above 10 gives a rise of 10; above 20 gives 20, clamped to
        // 16.
        double drop = look.y / horizontal * above;
        drop = Math.max(-REACH, Math.min(REACH, drop));
        return from.add(look.x / horizontal * above, drop, look.z / horizontal * above);
    }

    /**
     * The block a construct's bottom course lays on: the aim point, then up
     * (at most four steps) until a replaceable block is found.
     */
    public static BlockPos aimedBlock(Player player, double above) {
        BlockPos block = snap(aimPoint(player, above));
        // Checks the aim block and the three above it. If none can be replaced, the block four up
        // is returned without being checked.
        for (int i = 0; i < 4; i++) {
            if (player.level().getBlockState(block).canBeReplaced()) {
                return block;
            }
            block = block.above();
        }
        return block;
    }

    /**
     * The cells of a design as they stand turned {@code quarters} turns, as
     * absolute positions around {@code corner}, matching {@link #place}.
     */
    public static List<BlockPos> cellsOf(CustomConstruct design, BlockPos corner, int quarters) {
        // Positions come out in the design's cell order.
        List<BlockPos> out = new ArrayList<>(design.cells().size());
        for (CustomConstruct.Cell c : design.cells()) {
            int[] t = CustomConstruct.turn(c.x(), c.y(), c.z(), quarters);
            out.add(corner.offset(t[0], t[1], t[2]));
        }
        return out;
    }

    /**
     * The corner a piece is anchored to, so that the aimed block sits under
     * the centre of its turned footprint at its lowest layer.
     */
    public static BlockPos cornerFor(CustomConstruct design, BlockPos aimed, int quarters) {
        // Only the lowest Y is needed: the piece sits on its bottom layer, and only X and Z are
        // centred.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (CustomConstruct.Cell c : design.cells()) {
            int[] t = CustomConstruct.turn(c.x(), c.y(), c.z(), quarters);
            minX = Math.min(minX, t[0]); maxX = Math.max(maxX, t[0]);
            minY = Math.min(minY, t[1]);
            minZ = Math.min(minZ, t[2]); maxZ = Math.max(maxZ, t[2]);
        }
        // An empty design leaves min above max. The aimed block is then returned unchanged.
        if (minX > maxX) return aimed;
        // The integer halving picks the lower of two middles. A turned span of -2..1 gives a
        // centre of -1, so the corner lies one block past the aimed X.
        int centreX = minX + (maxX - minX) / 2;
        int centreZ = minZ + (maxZ - minZ) / 2;
        return aimed.offset(-centreX, -minY, -centreZ);
    }

    /** The whole block a point floats in, so a piece is always set square to the grid. */
    public static BlockPos snap(Vec3 point) {
        // Each coordinate is floored, so -0.5 lands in block -1, not 0.
        return BlockPos.containing(point);
    }

    /**
     * Sets down the player's custom construct {@code id} where they aim.
     * Returns true when at least one block was built.
     */
    public static boolean place(net.minecraft.server.level.ServerPlayer player, String id, boolean mainHand,
                                double above) {
        List<Standing> standing = new ArrayList<>(of(player));
        // The limit counts pieces, not blocks, and is checked before any planning.
        if (standing.size() >= LIMIT) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.lantern.too_many"), true);
            return false;
        }

        com.galriria.supesmod.power.ConstructLoadout loadout = player.getData(
                com.galriria.supesmod.registry.GalririaAttachments.CONSTRUCTS.get());
        CustomConstruct design = loadout.design(com.galriria.supesmod.power.ConstructKind.customIndex(id));
        // A missing or empty design fails quietly, with no message.
        if (design == null || design.cells().isEmpty()) return false;

        Level world = player.level();
        int quarters = player.getData(com.galriria.supesmod.registry.GalririaAttachments.CONSTRUCT_TURN.get());
        BlockPos corner = cornerFor(design, aimedBlock(player, above), quarters);

        // Plan every non-air cell that lands on a replaceable block, noting
        // whether its turned state cannot stand there as it is.
        Rotation turn = CustomConstruct.rotation(quarters);
        record Laying(BlockPos at, BlockState state, boolean falls) {}
        List<Laying> order = new ArrayList<>();
        for (CustomConstruct.Cell c : design.cells()) {
            int[] t = CustomConstruct.turn(c.x(), c.y(), c.z(), quarters);
            BlockPos at = corner.offset(t[0], t[1], t[2]);
            // Occupied and air cells are left out here, so they are never claimed or recorded.
            if (!world.getBlockState(at).canBeReplaced() || c.resolve() == Blocks.AIR) continue;

            BlockState base = c.state().rotate(turn);
            // True when the turned state fails either at the bottom of the build height in this
            // column or at its own spot.
            boolean falls = !base.canSurvive(world,
                    new BlockPos(at.getX(), world.getMinBuildHeight(), at.getZ()))
                    || !base.canSurvive(world, at);
            order.add(new Laying(at, base, falls));
        }

        // Set down the lowest, and seated, ones first: they're the support the
        // rest need to stand on.
        order.sort((a, b) -> {
            int y = Integer.compare(a.at().getY(), b.at().getY());
            // Within one layer, cells whose state can stand sort before those flagged to fall.
            return y != 0 ? y : Boolean.compare(a.falls(), b.falls());
        });

        List<BlockPos> areas = new ArrayList<>();
        for (Laying one : order) {
            areas.add(one.at());
        }
        // Claim every planned cell before anything is set.
        ConstructCells.add(false, areas);

        List<BlockPos> built = new ArrayList<>();
        for (Laying one : order) {
            // Checked again because a cell set earlier in this loop may have filled this one. A
            // skipped cell stays claimed until the release below.
            if (!world.getBlockState(one.at()).canBeReplaced()) continue;

            // Use the nearest pose that can stand there, or the planned one if none can.
            BlockState set = standable(world, one.at(), one.state());
            // Flag 3 notifies neighbours and sends the change to clients.
            world.setBlock(one.at(), set == null ? one.state() : set, 3);
            built.add(one.at());
        }

        // Release the claims of cells that were not built.
        List<BlockPos> wasted = new ArrayList<>(areas);
        // Removal matches by BlockPos equality, so only the unbuilt positions remain.
        wasted.removeAll(built);
        ConstructCells.remove(false, wasted);

        // Let the new blocks settle against one another and the ground at once.
        settle(world, built);
        // When nothing was built, all claims have already been released. No Standing or placement
        // tick is recorded.
        if (built.isEmpty()) return false;

        player.setData(com.galriria.supesmod.registry.GalririaAttachments.CONSTRUCT_PLACED_AT.get(), player.tickCount);

        // Only cells actually built are recorded, so taking the piece back never touches blocks it
        // did not set.
        standing.add(new Standing(id, corner, mainHand, quarters, List.copyOf(built)));
        STANDING.put(player.getUUID(), List.copyOf(standing));
        broadcast(player);
        world.playSound(null, corner, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_PLACE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.1f);
        return true;
    }

    /**
     * {@link #attach} with the choosing gate held for the lookup.
     */
    private static BlockState standable(Level world, BlockPos at, BlockState state) {
        // The finally block resets the gate even if the lookup throws.
        ConstructCells.choosing(true);
        try {
            return attach(world, at, state);
        } finally {
            ConstructCells.choosing(false);
        }
    }

    /**
     * The state to set a part to so that it can stand: the part itself if it
     * survives there, otherwise the possible state of its block that survives
     * and differs from it in the fewest properties. {@code null} when none can
     * stand there, or when the block has more than 256 possible states.
     */
    private static BlockState attach(Level world, BlockPos at, BlockState base) {
        if (base.canSurvive(world, at)) {
            return base;
        }

        var states = base.getBlock().getStateDefinition().getPossibleStates();
        // The cap bounds the search cost. Past it, the caller falls back to the planned state.
        if (states.size() > 256) {
            return null;
        }

        BlockState best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (BlockState candidate : states) {
            if (!candidate.canSurvive(world, at)) continue;

            // Counts the properties that differ from the planned state. Because the test is
            // strictly less, ties keep the earliest candidate in possible-state order.
            int apart = 0;
            for (net.minecraft.world.level.block.state.properties.Property<?> property : base.getProperties()) {
                if (!candidate.getValue(property).equals(base.getValue(property))) apart++;
            }
            if (apart < bestDistance) {
                best = candidate;
                bestDistance = apart;
            }
        }
        return best;
    }

    /**
     * Lets a freshly set build settle: each part is reshaped against its
     * neighbours once all are in, then neighbours are notified.
     */
    private static void settle(Level world, List<BlockPos> built) {
        for (BlockPos at : built) {
            BlockState state = world.getBlockState(at);
            BlockState shaped = Block.updateFromNeighbourShapes(state, world, at);
            // Block states are shared instances, so != spots a reshape. A reshape to air is
            // skipped so settling never erases a built block.
            if (shaped != state && !shaped.isAir()) {
                world.setBlock(at, shaped, 3);
            }
        }
        // Runs only after every reshape, so neighbours see the final shapes.
        for (BlockPos at : built) {
            world.updateNeighborsAt(at, world.getBlockState(at).getBlock());
        }
    }

    /**
     * Takes back the piece you are looking at, or failing that the nearest one
     * within 64 blocks. Returns true when one was taken.
     */
    public static boolean removeLookedAt(net.minecraft.server.level.ServerPlayer player) {
        List<Standing> standing = of(player);
        if (standing.isEmpty()) return false;

        Vec3 from = player.getEyePosition();
        // The look ray is 32 blocks long. The piece whose hull it enters closest to the eye wins.
        Vec3 to = from.add(player.getViewVector(1).scale(32));
        Standing hit = null;
        double nearest = Double.MAX_VALUE;
        for (Standing one : standing) {
            Optional<Vec3> clipped = one.bounds().clip(from, to);
            if (clipped.isEmpty()) continue;
            double d = from.distanceToSqr(clipped.get());
            if (d < nearest) {
                nearest = d;
                hit = one;
            }
        }

        if (hit == null) {
            // Not directly looked at: take the one nearest you instead.
            nearest = Double.MAX_VALUE;
            for (Standing one : standing) {
                // The fallback measures to each hull's centre. 64 * 64 = 4096 is the squared
                // limit.
                double d = one.bounds().getCenter().distanceToSqr(from);
                if (d < nearest) {
                    nearest = d;
                    hit = one;
                }
            }
            if (hit == null || nearest > 64 * 64) return false; // nothing that far off
        }

        // The claims are released before the blocks are taken out.
        ConstructCells.remove(false, hit.cells());
        unbuild(player, hit);
        List<Standing> rest = new ArrayList<>(standing);
        rest.remove(hit);
        STANDING.put(player.getUUID(), List.copyOf(rest));
        broadcast(player);
        player.level().playSound(null, hit.at(), net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.6f);
        return true;
    }

    /** Takes a piece out of the world again. */
    private static void unbuild(net.minecraft.server.level.ServerPlayer player, Standing standing) {
        Level world = player.level();
        // Take the piece from the top down, and where the design is known,
        // leave any cell that no longer holds the block the design calls for.
        CustomConstruct design = player.getData(com.galriria.supesmod.registry.GalririaAttachments.CONSTRUCTS.get())
                .design(com.galriria.supesmod.power.ConstructKind.customIndex(standing.id()));
        List<BlockPos> order = new ArrayList<>(standing.cells());
        // Higher cells go first, so supports are removed after what rests on them.
        order.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
        for (BlockPos at : order) {
            BlockState state = world.getBlockState(at);
            if (state.isAir()) continue;

            if (design != null) {
                // The cell is matched against the turned design offsets from the recorded corner,
                // and the first match wins. With no match, or an unparseable block name, the cell
                // is removed anyway.
                BlockPos rel = at.subtract(standing.at());
                String want = null;
                for (CustomConstruct.Cell cell : design.cells()) {
                    int[] t = CustomConstruct.turn(cell.x(), cell.y(), cell.z(), standing.turn());
                    if (t[0] == rel.getX() && t[1] == rel.getY() && t[2] == rel.getZ()) {
                        want = cell.block();
                        break;
                    }
                }
                ResourceLocation wanted = want == null ? null : ResourceLocation.tryParse(want);
                if (wanted != null && !state.is(BuiltInRegistries.BLOCK.get(wanted))) {
                    continue;
                }
            }
            world.removeBlock(at, false);
        }
    }

    /** Takes down everything a player has set. */
    public static void clear(net.minecraft.server.level.ServerPlayer player) {
        // Removed from the map first, so a second call finds nothing. Null means the player had
        // nothing set.
        List<Standing> standing = STANDING.remove(player.getUUID());
        if (standing == null) return;
        for (Standing one : standing) {
            ConstructCells.remove(false, one.cells());
            unbuild(player, one);
        }
        broadcast(player);
    }

    private static void broadcast(net.minecraft.server.level.ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, SyncPlacedS2C.of(player));
    }

    /**
     * Drains lantern energy for every standing piece while energy depletion is
     * on, and takes them all down once the energy is gone.
     */
    public static void tick(net.minecraft.server.level.ServerPlayer player, PowerData power) {
        List<Standing> standing = of(player);
        // With depletion off, pieces stand at no cost.
        if (standing.isEmpty() || !LanternConfig.energyDepletion()) return;

        com.galriria.supesmod.power.ConstructLoadout loadout = player.getData(
                com.galriria.supesmod.registry.GalririaAttachments.CONSTRUCTS.get());
        float mult = SpectrumManager.drainFactor(player);
        for (Standing one : standing) {
            // A fixed small drain, unless the piece's design supplies its own.
            float base = 0.00002f;
            CustomConstruct design = loadout.design(com.galriria.supesmod.power.ConstructKind.customIndex(one.id()));
            if (design != null) base = design.drain() * 0.25f;
            power.spendLantern(one.mainHand(), base * mult);
        }
        // Everything comes down only when both energy values are spent.
        if (power.getLanternEnergy() <= 0 && power.getLanternEnergyLeft() <= 0) {
            clear(player);
        }
    }
}
