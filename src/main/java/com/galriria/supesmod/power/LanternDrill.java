package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Lantern's Drill construct. Summoned rather than picked up, it is a box held out ahead of the
 * player's eyes ({@link #LENGTH} long, {@link #HALF_WIDTH} to each side) that breaks the blocks
 * inside it while the player pushes, at most {@link #BITE} a tick, spending ring energy as it cuts.
 */
public final class LanternDrill {

    private LanternDrill() {}

    /** How far the cutting box reaches along the look direction. */
    public static final double LENGTH = 5.0D;
    /** Half the box's width, side to side and up and down. */
    public static final double HALF_WIDTH = 1.5D;
    /** How far ahead of the eyes the box starts. */
    public static final double STANDOFF = 1.2D;
    /** Lantern energy spent per tick while the drill is cutting. */
    private static final float DRAIN = 0.0012F;
    /** The most blocks broken in one tick. */
    private static final int BITE = 14;

    /** Whether the drill is out, held in the {@code LANTERN_DRILL} attachment. */
    public static boolean out(ServerPlayer player) {
        return player.getData(GalririaAttachments.LANTERN_DRILL.get());
    }

    /** True if the player has the Lantern power and spare energy in either ring. */
    public static boolean allowed(ServerPlayer player, PowerData data) {
        return data.getPower().orElse(null) == Power.LANTERN
                && (data.getLanternEnergy(true) > 0.005F || data.getLanternEnergy(false) > 0.005F);
    }

    /** Summons the drill, if allowed and not already out. */
    public static void summon(ServerPlayer player, PowerData data) {
        // A summon while the drill is out does nothing, so the broadcast and sound happen once.
        if (!allowed(player, data) || out(player)) return;
        player.setData(GalririaAttachments.LANTERN_DRILL.get(), true);
        broadcast(player, data, false);
        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.7F, 1.6F);
    }

    /** Puts the drill away and tells clients it is gone. */
    public static void dismiss(ServerPlayer player) {
        if (!out(player)) return;
        player.setData(GalririaAttachments.LANTERN_DRILL.get(), false);
        // Clearing the push flag keeps a later summon from starting out already cutting.
        PUSHING.remove(player.getUUID());
        GalririaNetwork.broadcastDrill(player, false, 0, false);
        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.6F, 1.8F);
    }

    /** Per server tick: dismisses the drill once it is no longer allowed, otherwise cuts while pushing. */
    public static void tick(ServerPlayer player, PowerData data) {
        if (!out(player)) return;

        // Losing the power, or both rings falling to the threshold, puts the drill away even
        // mid-push.
        if (!allowed(player, data)) { dismiss(player); return; }

        boolean pushing = pushing(player);
        boolean biting = pushing && bore(player, data);
        // This is sent every tick the drill is out, pushing or not, so clients keep its colour and
        // thrust current.
        broadcast(player, data, pushing);

        // Energy is only spent on ticks that actually broke something.
        if (biting) {
            // The ring charged is the one named by CONSTRUCT_HAND, the same one broadcast takes
            // the colour from, or the other ring once that one is spent.
            boolean bodyCharged = player.getData(GalririaAttachments.CONSTRUCT_HAND.get());
            if (data.getLanternEnergy(bodyCharged) <= 0.005F) bodyCharged = !bodyCharged;
            data.spendLantern(bodyCharged, DRAIN);
        }
    }

    private static final java.util.Set<java.util.UUID> PUSHING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Records whether the player is pushing the drill forward. */
    public static void setPushing(ServerPlayer player, boolean pushing) {
        if (pushing) PUSHING.add(player.getUUID());
        else PUSHING.remove(player.getUUID());
    }

    private static boolean pushing(ServerPlayer player) {
        return PUSHING.contains(player.getUUID());
    }

    // ── Boring ──────────────────────────────────────────────────────────────────────────────────

    /** Breaks the breakable blocks inside the box, up to {@link #BITE} a tick. True if it broke any. */
    private static boolean bore(ServerPlayer player, PowerData data) {
        ServerLevel level = (ServerLevel) player.level();

        Vec3 look = player.getLookAngle().normalize();
        Vec3 origin = player.getEyePosition().add(look.scale(STANDOFF));   // the head, not your nose
        Vec3 side = sideways(look);
        // Look and side are unit length and at right angles, so up is unit too. The three together
        // are the box's axes.
        Vec3 up = look.cross(side).normalize();
        Vec3 tip = origin.add(look.scale(LENGTH));

        // Blocks to test: the span from origin to tip, padded past the box's widest corner.
        double pad = 2.5D;
        // The padding must reach the box's corners. HALF_WIDTH on both cross axes puts a corner
        // about 1.5 × √2 ≈ 2.12 from the axis, so 2.5 covers every block centre the box can hold,
        // whatever the look direction.
        int minX = (int) Math.floor(Math.min(origin.x, tip.x) - pad), maxX = (int) Math.floor(Math.max(origin.x, tip.x) + pad);
        int minY = (int) Math.floor(Math.min(origin.y, tip.y) - pad), maxY = (int) Math.floor(Math.max(origin.y, tip.y) + pad);
        int minZ = (int) Math.floor(Math.min(origin.z, tip.z) - pad), maxZ = (int) Math.floor(Math.max(origin.z, tip.z) + pad);

        int broke = 0;
        boolean any = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Every loop also stops once BITE blocks are broken, so the scan ends without visiting the
        // remaining cells.
        for (int x = minX; x <= maxX && broke < BITE; x++) {
            for (int y = minY; y <= maxY && broke < BITE; y++) {
                for (int z = minZ; z <= maxZ && broke < BITE; z++) {
                    pos.set(x, y, z);
                    // Only block centres are tested, so a block counts as inside when its centre
                    // lies in the box.
                    if (!inside(origin, look, side, up, x + 0.5D, y + 0.5D, z + 0.5D)) continue;

                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    if (!breakable(level, pos, state)) continue;

                    any = true;
                    // Broken with drops, credited to the player.
                    level.destroyBlock(pos.immutable(), true, player);
                    broke++;
                }
            }
        }

        // Grinding sound every fourth tick while cutting.
        if (any && player.tickCount % 4 == 0)
            level.playSound(null, player.blockPosition(), SoundEvents.STONE_BREAK,
                    SoundSource.PLAYERS, 0.5F, 0.7F);
        return any;
    }

    /** True if this point lies inside the cutting box. */
    private static boolean inside(Vec3 origin, Vec3 look, Vec3 side, Vec3 up,
                                  double x, double y, double z) {
        double vx = x - origin.x, vy = y - origin.y, vz = z - origin.z;
        double along = vx * look.x + vy * look.y + vz * look.z;
        // These are projections onto the box's axes. Along must lie in 0..LENGTH, and the other
        // two within ±HALF_WIDTH.
        if (along < 0.0D || along > LENGTH) return false;
        double across = vx * side.x + vy * side.y + vz * side.z;
        double over = vx * up.x + vy * up.y + vz * up.z;
        return Math.abs(across) <= HALF_WIDTH && Math.abs(over) <= HALF_WIDTH;
    }

    /**
     * Which blocks the drill may break:
     * <ul>
     *   <li>bedrock and anything whose destroy speed marks it unbreakable (below 0) are refused;</li>
     *   <li>blocks holding a fluid are refused;</li>
     *   <li>anything else is broken, at most {@link #BITE} a tick.</li>
     * </ul>
     */
    private static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.is(Blocks.BEDROCK)) return false;
        if (state.getDestroySpeed(level, pos) < 0.0F) return false;
        if (!state.getFluidState().isEmpty()) return false;
        return true;
    }

    // ── The picture sent to clients ─────────────────────────────────────────────────────────────

    /** Sends the drill's state, colour and whether it is being pushed to clients. */
    private static void broadcast(ServerPlayer player, PowerData data, boolean thrusting) {
        boolean body = player.getData(GalririaAttachments.CONSTRUCT_HAND.get());
        int rgb = com.galriria.supesmod.power.Lantern.makingColour(player, data, body);
        GalririaNetwork.broadcastDrill(player, true, rgb, thrusting);
    }

    /** A unit vector at right angles to {@code look}, used as the box's sideways axis. */
    public static Vec3 sideways(Vec3 look) {
        // Crossing with straight up gives almost a zero vector when looking nearly straight up or
        // down, so past |y| 0.99 the x axis is the reference instead.
        Vec3 ref = Math.abs(look.y) < 0.99D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        return look.cross(ref).normalize();
    }
}
