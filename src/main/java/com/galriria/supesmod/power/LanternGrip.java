package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Lantern's grip.
 *
 * <ul>
 *   <li><b>PLAIN</b>: a click throws a bolt of light in the throwing ring's colour.</li>
 *   <li><b>COMPLICATED</b>: a sneak-click closes a cage of blocks around the living thing in view —
 *       floor first, then the walls rising, the roof last — and holds it there. A sneak-click while
 *       a cage already holds something hands that creature over to {@link LanternBubble}.</li>
 * </ul>
 *
 * Both spend ring energy: a bolt costs a fixed amount, a cage drains a little every tick it holds.
 */
public final class LanternGrip {

    private LanternGrip() {}

    /** How far the grip reaches to find something to cage. */
    private static final double REACH = 24.0D;
    /** Ring energy one bolt spends. */
    private static final float BOLT_COST = 0.03F;
    /** Ring energy spent per tick while a cage holds a creature. */
    private static final float CAGE_DRAIN = 0.00055F;
    /** The charge every bolt is thrown with. */
    private static final float BOLT_CHARGE = 0.55F;
    /** The speed a bolt is thrown at. */
    private static final float BOLT_SPEED = 2.1F;

    /** The cage blocks each player has placed. */
    private static final Map<UUID, List<BlockPos>> CAGES = new ConcurrentHashMap<>();
    /** Who each player is caging. */
    private static final Map<UUID, UUID> HELD = new ConcurrentHashMap<>();
    /** The level each player's cage was built in. */
    private static final Map<UUID, ServerLevel> CAGE_LEVELS = new ConcurrentHashMap<>();

    private static boolean ringed(ServerPlayer player, PowerData data) {
        // Unlike ready, any energy above zero in the gripping ring keeps a cage going.
        return data.getPower().orElse(null) == Power.LANTERN
                && data.getLanternEnergy(player.getData(GalririaAttachments.GRIP_HAND.get())) > 0.0F;
    }

    /** Can the ring throw anything at all? Needs no drill out, empty hands and energy in a usable ring. */
    private static boolean ready(ServerPlayer player, PowerData data) {
        // A second ring's energy counts only when SpectrumManager reports one.
        return data.getPower().orElse(null) == Power.LANTERN
                && !LanternDrill.out(player)
                && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
                && (data.getLanternEnergy(true) > 0.005F
                    || (SpectrumManager.second(player) != null && data.getLanternEnergy(false) > 0.005F));
    }

    // ── Input ───────────────────────────────────────────────────────────────────────────────────

    /** Called when the grip trigger goes down or up; only a press acts — a bolt, or a cage when sneaking. */
    public static void use(ServerPlayer player, boolean down) {
        if (com.galriria.supesmod.power.HeldConstruct.handsFull(player)
                || com.galriria.supesmod.power.PlacedConstructs.justPlaced(player)) return;
        PowerData data = player.getData(GalririaAttachments.POWER.get());

        if (!down) return;
        if (!ready(player, data)) return;

        if (!player.isShiftKeyDown()) {
            bolt(player, data);
            return;
        }
        // A cage already holds something: hand that creature over to the bubble instead.
        if (CAGES.containsKey(player.getUUID()) && !LanternBubble.holding(player)) {
            UUID prev = HELD.get(player.getUUID());
            Entity prevHeld = prev == null ? null : ((ServerLevel) player.level()).getEntity(prev);
            // A live creature is handed on. takeDown clears the blocks but leaves its HELD entry,
            // and with no CAGES entry tick no longer touches it.
            if (prevHeld != null && prevHeld.isAlive()) {
                takeDown(player);   // lift the cage blocks off it, then the bubble takes over
                LanternBubble.take(player, prevHeld,
                        Lantern.makingColour(player, data, player.getData(GalririaAttachments.GRIP_HAND.get())));
                return;
            }
            release(player);        // a stale cage
        }
        LivingEntity target = looking(player);
        if (target == null) return;
        // The hand is fixed here, before the cage exists, so the ringed check and CAGE_DRAIN in
        // tick use the ring chosen at caging time.
        player.setData(GalririaAttachments.GRIP_HAND.get(), com.galriria.supesmod.power.Lantern.makingHand(player, data));
        cage(player, data, target);
    }

    /**
     * Per server tick: runs the bubble, then keeps building the cage and holds its creature still,
     * or releases the cage once the ring runs dry or the creature is gone.
     */
    public static void tick(ServerPlayer player, PowerData data) {
        LanternBubble.tick(player, data);
        List<BlockPos> mine = CAGES.get(player.getUUID());
        if (mine == null) return;

        UUID targetId = HELD.get(player.getUUID());
        Entity target = targetId == null ? null : ((ServerLevel) player.level()).getEntity(targetId);

        // Any of these ends the hold: the GRIP_HAND ring at zero or below, or the creature
        // unloaded, dead or in another dimension.
        if (!ringed(player, data) || target == null || !target.isAlive()
                || target.level() != player.level()) {
            release(player);
            return;
        }

        // PLANS holds an entry only while pieces remain. After the last piece the creature is left
        // to the blocks and no longer pinned.
        if (PLANS.containsKey(player.getUUID())) {
            build(player);
            // While the cage is still going up, the creature may not move sideways or rise.
            if (target instanceof LivingEntity l) {
                // Horizontal speed is zeroed and upward speed dropped, but a fall is kept, so the
                // creature can still settle onto the floor.
                l.setDeltaMovement(0.0D, Math.min(0.0D, l.getDeltaMovement().y), 0.0D);
                // This marks the velocity change so it is sent to clients.
                l.hurtMarked = true;
            }
        }

        // This drains every tick a cage entry exists, while building and after.
        data.spendLantern(player.getData(GalririaAttachments.GRIP_HAND.get()), CAGE_DRAIN);
    }

    // ── Letting go ──────────────────────────────────────────────────────────────────────────────

    /**
     * Sneak-punch: releases a held bubble, or else opens the cage. Returns true if a hold was opened.
     */
    public static boolean punch(ServerPlayer player) {
        // Without sneaking, a punch is left alone and reports nothing opened.
        if (!player.isShiftKeyDown()) {
            return false;
        }
        // A held bubble comes first, and a cage is opened only when no bubble is held.
        if (LanternBubble.holding(player)) {
            LanternBubble.release(player);
            return true;
        }
        if (CAGES.containsKey(player.getUUID())) {
            release(player);
            return true;
        }
        return false;
    }

    // ── The plain grip — a bolt ─────────────────────────────────────────────────────────────────

    /** Throws a bolt in the throwing hand's colour. */
    private static void bolt(ServerPlayer player, PowerData data) {
        // This returns before any energy is spent, so a click aimed at a nearby block costs
        // nothing.
        if (withinReach(player)) return;   // no bolt while a block is within reach
        boolean hand = Lantern.makingHand(player, data);
        if (data.getLanternEnergy(hand) <= 0.005F) return;          // only the tank you're shooting from

        int tint = handColour(player, data, hand);
        float charge = BOLT_CHARGE;
        com.galriria.supesmod.entity.BlastProjectile bolt =
                new com.galriria.supesmod.entity.BlastProjectile(
                        player.level(), player, BlastType.LANTERN, charge);
        bolt.setTint(tint);
        // The bolt gets no roll offset, BOLT_SPEED and 0.6 inaccuracy.
        bolt.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, BOLT_SPEED, 0.6F);
        player.level().addFreshEntity(bolt);

        data.spendLantern(hand, BOLT_COST);
        GalririaNetwork.broadcastRingShot(player, hand);
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.9F, 1.3F);
    }

    /**
     * True when the look ray hits a block within the player's block interaction range. Fluids are
     * ignored; blocks are judged by their outline shape.
     */
    private static boolean withinReach(ServerPlayer player) {
        double reach = player.blockInteractionRange();
        Vec3 eye = player.getEyePosition();
        Vec3 tip = eye.add(player.getLookAngle().scale(reach));
        net.minecraft.world.phys.BlockHitResult result = player.level().clip(new net.minecraft.world.level.ClipContext(
                eye, tip,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        return result.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK;
    }

    // ── Both rings, taking turns ────────────────────────────────────────────────────────────────

    /**
     * Which hand throws this shot. With a second ring the turn flips each call, so the two rings
     * throw alternately; a lone ring always throws from the main hand.
     */
    public static boolean whoseTurn(ServerPlayer player) {
        // A lone ring never flips RING_TURN, so the stored turn is unchanged when a second ring
        // appears.
        if (SpectrumManager.second(player) == null) return true;
        boolean mine = player.getData(GalririaAttachments.RING_TURN.get());
        player.setData(GalririaAttachments.RING_TURN.get(), !mine);
        // The stored turn is returned and its opposite kept, so two rings give true, false, true
        // and so on.
        return mine;
    }

    /**
     * The colour a grip/bolt hand shows: main = the primary ring, off = the second, or the primary
     * if there isn't one.
     */
    public static int handColour(ServerPlayer player, PowerData data, boolean mainHand) {
        if (mainHand) return colour(data);
        LanternColor second = SpectrumManager.second(player);
        return second == null ? colour(data) : second.rgb();
    }

    /** The nearest living thing along the look ray within {@link #REACH}, or null. */
    private static LivingEntity looking(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 tip = eye.add(look.scale(REACH));

        // Candidates come from the player's box stretched REACH along the look and padded 1.5. The
        // exact test is the ray below.
        AABB sweep = player.getBoundingBox().expandTowards(look.scale(REACH)).inflate(1.5D);
        LivingEntity best = null;
        // Starting at REACH² keeps only hits within REACH.
        double bestDist = REACH * REACH;

        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, sweep,
                e -> e != player && e.isAlive() && e.isPickable())) {
            // Each candidate's box is grown by 0.45 so thin creatures are easier to hit. The
            // nearest entry point along the ray wins.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.45D).clip(eye, tip);
            if (hit.isEmpty()) continue;
            double d = eye.distanceToSqr(hit.get());
            if (d < bestDist) {
                bestDist = d;
                best = candidate;
            }
        }
        return best;
    }

    // ── The cage itself ─────────────────────────────────────────────────────────────────────────

    /** One cell of the cage: where it goes, and what it is made of. */
    private record Piece(BlockPos pos, BlockState state) {}

    /** The pieces of each player's cage still to be placed, in build order. */
    private static final Map<java.util.UUID, List<Piece>> PLANS = new ConcurrentHashMap<>();
    /** Pieces placed per tick. */
    private static final int PER_TICK = 4;

    /**
     * Plans a cage around the target — floor from the centre out, walls ring by ring upward, roof
     * from the edge in — and starts holding it. Does nothing if the player already has a cage or
     * no cell around the target is free.
     */
    private static void cage(ServerPlayer player, PowerData data, LivingEntity target) {
        if (CAGES.containsKey(player.getUUID())) return;   // one live cage per player

        ServerLevel level = (ServerLevel) player.level();
        // The walls: cage bars in the shade of the current emotion.
        BlockState emotional = com.galriria.supesmod.registry.GalririaBlocks.LANTERN_CAGE.get().defaultBlockState()
                .setValue(com.galriria.supesmod.block.LanternCageBlock.EMOTION, emotion(data));
        // The floor and roof: cage bricks in the same shade.
        BlockState middle = com.galriria.supesmod.registry.GalririaBlocks.LANTERN_CAGE_BRICK.get()
                .defaultBlockState()
                .setValue(com.galriria.supesmod.block.LanternCageBrickBlock.EMOTION, emotion(data));

        // The bounding box grown slightly, then one whole block further out on every side.
        AABB box = target.getBoundingBox().inflate(0.35D);
        // Example: a box spanning x 10.2..10.8 grows to 9.85..11.15 and floors to 9..11. The cage
        // then spans 8..12, five cells, leaving free cells around the creature.
        int minX = (int) Math.floor(box.minX) - 1, maxX = (int) Math.floor(box.maxX) + 1;
        int minY = (int) Math.floor(box.minY) - 1, maxY = (int) Math.floor(box.maxY) + 1;
        int minZ = (int) Math.floor(box.minZ) - 1, maxZ = (int) Math.floor(box.maxZ) + 1;
        double cx = (minX + maxX) / 2.0D, cz = (minZ + maxZ) / 2.0D;

        List<Piece> floor = new ArrayList<>();
        List<Piece> wall = new ArrayList<>();
        List<Piece> roof = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            boolean bottom = y == minY, top = y == maxY;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Only the shell is collected. The bottom layer is floor, the top layer roof,
                    // and every other outer cell wall.
                    boolean edge = bottom || top || x == minX || x == maxX || z == minZ || z == maxZ;
                    if (!edge) continue;             // the inside stays open
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).canBeReplaced()) continue;   // never replace a solid block
                    Piece piece = new Piece(pos, bottom || top ? middle : emotional);
                    (bottom ? floor : top ? roof : wall).add(piece);
                }
            }
        }
        // With every cell occupied no map entries are made, so no hold or drain starts.
        if (floor.isEmpty() && wall.isEmpty() && roof.isEmpty()) return;   // nothing free to build in

        // FLOOR most-central first; walls layer by layer upward, by angle within a layer; ROOF most-central last.
        floor.sort(Comparator.comparingDouble(p -> flat(p.pos(), cx, cz)));
        // Within one layer atan2 gives the angle around the centre, from −π to π, so each ring of
        // wall goes up in one sweep around the creature.
        wall.sort(Comparator.comparingInt((Piece p) -> p.pos().getY())
                .thenComparingDouble(p -> Math.atan2(p.pos().getZ() + 0.5D - cz, p.pos().getX() + 0.5D - cx)));
        // A negative distance puts the outermost roof cells first and the centre last, closing the
        // roof inward.
        roof.sort(Comparator.comparingDouble(p -> -flat(p.pos(), cx, cz)));

        List<Piece> plan = new ArrayList<>(floor);
        plan.addAll(wall);
        plan.addAll(roof);

        PLANS.put(player.getUUID(), plan);
        // The placed list starts empty. build fills it, and only positions in it are ever removed.
        CAGES.put(player.getUUID(), new ArrayList<>());
        CAGE_LEVELS.put(player.getUUID(), level);
        HELD.put(player.getUUID(), target.getUUID());

        level.playSound(null, target.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.8F, 1.8F);
    }

    /** Horizontal distance² from the footprint's centre — for floor + roof ordering. */
    private static double flat(BlockPos pos, double cx, double cz) {
        double dx = pos.getX() + 0.5D - cx;
        double dz = pos.getZ() + 0.5D - cz;
        return dx * dx + dz * dz;
    }

    /** Places the next {@link #PER_TICK} pieces of the player's cage plan. */
    private static void build(ServerPlayer player) {
        List<Piece> plan = PLANS.get(player.getUUID());
        // An empty plan ends building. Removing PLANS is what stops tick pinning the creature.
        if (plan == null || plan.isEmpty()) { PLANS.remove(player.getUUID()); return; }

        ServerLevel level = (ServerLevel) player.level();
        List<BlockPos> mine = CAGES.get(player.getUUID());

        // A piece skipped because its cell is taken still counts toward this tick's PER_TICK.
        for (int i = 0, n = Math.min(PER_TICK, plan.size()); i < n; i++) {
            // Pieces come off the front so the planned order is kept.
            Piece piece = plan.remove(0);
            if (!level.getBlockState(piece.pos()).canBeReplaced()) continue;   // something moved in

            // Shape it from its neighbours, so adjacent pieces connect.
            BlockState shaped = Block.updateFromNeighbourShapes(piece.state(), level, piece.pos());
            level.setBlockAndUpdate(piece.pos(), shaped);
            // Only cells actually placed are recorded, so taking down never touches a cell the
            // cage skipped.
            if (mine != null) mine.add(piece.pos());

            level.sendParticles(ParticleTypes.END_ROD,
                    piece.pos().getX() + 0.5D, piece.pos().getY() + 0.5D, piece.pos().getZ() + 0.5D,
                    2, 0.2D, 0.2D, 0.2D, 0.01D);
        }

        if (plan.isEmpty()) {
            PLANS.remove(player.getUUID());
            level.playSound(null, player.blockPosition(), SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.PLAYERS, 0.9F, 1.4F);
        } else if (player.tickCount % 3 == 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_PLACE,
                    SoundSource.PLAYERS, 0.5F, 1.6F);
        }
    }

    /** Removes the cage blocks, leaving the held target recorded. */
    private static void takeDown(ServerPlayer player) {
        List<BlockPos> mine = CAGES.remove(player.getUUID());
        PLANS.remove(player.getUUID());
        if (mine == null || !(player.level() instanceof ServerLevel level)) return;
        for (BlockPos pos : mine) {
            // A cell is cleared only if it still holds a cage bar or brick, so anything that
            // replaced a piece is left alone.
            BlockState there = level.getBlockState(pos);
            if (there.is(com.galriria.supesmod.registry.GalririaBlocks.LANTERN_CAGE.get())
                    || there.is(com.galriria.supesmod.registry.GalririaBlocks.LANTERN_CAGE_BRICK.get())) {
                level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            }
        }
        if (!mine.isEmpty()) {
            level.playSound(null, mine.get(0), SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.PLAYERS, 0.7F, 1.7F);
        }
    }

    /**
     * Opens the cage: forgets its target and plan, and removes whichever placed blocks are still
     * cage blocks.
     */
    public static void release(ServerPlayer player) {
        // Unlike takeDown, this forgets the target and plan too.
        List<BlockPos> mine = CAGES.remove(player.getUUID());
        HELD.remove(player.getUUID());
        PLANS.remove(player.getUUID());
        ServerLevel built = CAGE_LEVELS.remove(player.getUUID());

        if (mine == null || !((built != null ? built : player.level()) instanceof ServerLevel level)) return;

        // As in takeDown, only cells still holding cage blocks become air.
        for (BlockPos pos : mine) {
            BlockState there = level.getBlockState(pos);
            if (there.is(com.galriria.supesmod.registry.GalririaBlocks.LANTERN_CAGE.get())
                    || there.is(com.galriria.supesmod.registry.GalririaBlocks.LANTERN_CAGE_BRICK.get())) {
                level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            }
        }

        if (!mine.isEmpty()) {
            level.playSound(null, mine.get(0), SoundEvents.IRON_TRAPDOOR_OPEN,
                    SoundSource.PLAYERS, 0.7F, 1.7F);
        }
    }

    /**
     * Any cage is opened before the bubble and drill are cleared.
     */
    public static void clear(ServerPlayer player) {
        release(player);
        // Stand down everything else the ring can hold too: the bubble and the Drill.
        com.galriria.supesmod.power.LanternBubble.clear(player);
        com.galriria.supesmod.power.LanternDrill.dismiss(player);
    }

    /** The Lantern emotion id → its {@link com.galriria.supesmod.block.LanternCageBlock#EMOTION} value. */
    private static int emotion(PowerData data) {
        // An absent or unknown variant id falls back to WILL, so the value is always some
        // LanternColor's ordinal.
        return LanternColor.byId(data.getVariant().orElse(LanternColor.WILL.id()))
                .map(Enum::ordinal).orElse(LanternColor.WILL.ordinal());
    }

    private static int colour(PowerData data) {
        // This uses the same fallback to WILL as emotion.
        return LanternColor.byId(data.getVariant().orElse(LanternColor.WILL.id()))
                .map(LanternColor::rgb).orElse(LanternColor.WILL.rgb());
    }
}
