package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.SpacePortalEntity;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Space Stone's four slots:
 * <ul>
 * <li><b>Grab</b> - hold the creature you are looking at. Up to five can be held; grabbing while
 * sneaking lets all of them go.</li>
 * <li><b>Shield</b> - invulnerability while the slot's toggle is on.</li>
 * <li><b>Blink</b> - teleport to the point you are looking at.</li>
 * <li><b>Portal</b> - open a linked pair of portals to a reachable dimension.</li>
 * </ul>
 */
public final class SpaceStone {
    /**
     * Holds only static members and is never instantiated.
     */
    private SpaceStone() {
    }

    public static final int SLOT_GRAB = 0;
    public static final int SLOT_SHIELD = 1;
    public static final int SLOT_BLINK = 2;
    public static final int SLOT_PORTAL = 3;

    /** Main colour of the stone's dust effects. */
    static final Vector3f BLUE = new Vector3f(0.16f, 0.52f, 0.98f);

    /** Alternates with {@link #BLUE} in the dust effects. */
    static final Vector3f WHITE = new Vector3f(0.88f, 0.96f, 1.0f);

    /** How far away a thing can still be grabbed. */
    private static final double GRAB_RANGE = 26.0;

    /** Furthest a blink reaches. */
    private static final double BLINK_RANGE = 128.0;

    /**
     * Creatures currently grabbed, by the player holding them. Order is the order they were taken,
     * so the oldest is at the front.
     */
    private static final Map<UUID, List<Integer>> HELD = new HashMap<>();

    // ----------------------------------------------------------------- the grab

    /**
     * Grab the living thing the player is looking at; the oldest grab is dropped past five. Sneaking
     * releases everything instead.
     */
    public static boolean grab(ServerPlayer player) {
        // Sneaking always means release and never grabs, even with nothing held.
        if (player.isShiftKeyDown()) {
            return release(player);
        }
        LivingEntity target = looking(player, GRAB_RANGE);
        if (target == null) {
            player.displayClientMessage(Component.translatable("power.galriria.stone.grab_nothing"), true);
            return false;
        }
        List<Integer> held = HELD.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        // Grabbing a creature that is already held does nothing and shows no message.
        if (held.contains(target.getId())) {
            return false;
        }
        held.add(target.getId());
        // Oldest-first trimming: a sixth grab drops the entry at index 0, the earliest one taken.
        while (held.size() > 5) {
            held.remove(0);
        }
        ServerLevel level = player.serverLevel();
        broadcast(player);
        level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 0.8f);
        player.displayClientMessage(Component.translatable("power.galriria.stone.grabbed",
                held.size(), 5), true);
        return true;
    }

    /** Lets go of everything the player holds. */
    public static boolean release(ServerPlayer player) {
        // The entry is removed even when it is empty, so an empty list also returns false.
        List<Integer> held = HELD.remove(player.getUUID());
        if (held == null || held.isEmpty()) {
            return false;
        }
        // An empty list tells clients that nothing is held any more.
        GalririaNetwork.broadcastWhips(player, List.of(), 1);
        player.displayClientMessage(Component.translatable("power.galriria.stone.released"), true);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1.0f, 1.2f);
        return true;
    }

    /**
     * Keep every grabbed creature between 3 and 10 blocks from the player, dropping any that died or
     * left the level.
     */
    private static void tickGrab(ServerPlayer player) {
        List<Integer> held = HELD.get(player.getUUID());
        if (held == null || held.isEmpty()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Vec3 anchor = player.position().add(0, 0.9, 0);
        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for (int i = held.size() - 1; i >= 0; i--) {
            Entity e = level.getEntity(held.get(i));
            if (!(e instanceof LivingEntity target) || !target.isAlive() || target.level() != level) {
                held.remove(i);
                continue;
            }
            // Measured from the player's chest to the creature's middle: pushed out when closer
            // than 3 blocks, pulled in when further than 10.
            Vec3 middle = target.position().add(0, target.getBbHeight() * 0.5, 0);
            Vec3 gap = middle.subtract(anchor);
            double distance = gap.length();
            // Below a ten-thousandth of a block the gap has no usable direction, so the look
            // direction is used instead of dividing by almost zero.
            Vec3 dir = distance < 0.0001 ? player.getLookAngle() : gap.scale(1.0 / distance);
            if (distance < 3.0) {
                // Push strength grows as the creature gets closer. At 1 block it is (3 - 1) * 0.24
                // = 0.48 added outward.
                target.setDeltaMovement(target.getDeltaMovement().add(dir.scale((3.0 - distance) * 0.24)));
                // Marks the entity so the changed velocity is sent to clients.
                target.hurtMarked = true;
            } else if (distance > 10.0) {
                // Pull strength grows with the overshoot but is capped at 0.85. At 12 blocks it is
                // 0.4, and the cap is reached from 14.25 blocks on.
                target.setDeltaMovement(target.getDeltaMovement().subtract(dir.scale(Math.min(0.85, (distance - 10.0) * 0.2))));
                target.hurtMarked = true;
            }
            // Cleared every tick so that being thrown around while held never builds up fall
            // damage.
            target.resetFallDistance();
        }
        // The periodic resend also tells clients about creatures dropped above, which are not sent
        // at once.
        if (player.tickCount % 40 == 0) {
            broadcast(player);
        }
    }

    /** Sends the ids of the player's held creatures to clients. */
    private static void broadcast(ServerPlayer player) {
        List<Integer> held = HELD.getOrDefault(player.getUUID(), List.of());
        // Sends a snapshot copy of the current list.
        GalririaNetwork.broadcastWhips(player, List.copyOf(held), 1);
    }

    // ------------------------------------------------------------ the shield

    /** Whether the player has the stone with its shield toggle on. */
    public static boolean shielded(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Both are required: a toggle left on is ignored once the stone's power is gone.
        return data.hasPowerId(Power.SPACE_STONE.id()) && data.toggleFor(Power.SPACE_STONE.id(), SLOT_SHIELD);
    }

    /** Keep {@code setInvulnerable} in step with the shield toggle, with dust while it is on. */
    private static void tickShield(ServerPlayer player, PowerData data) {
        boolean on = data.toggleFor(Power.SPACE_STONE.id(), SLOT_SHIELD);
        // Written only when it differs, so it is not set again on every tick.
        if (player.isInvulnerable() != on) {
            player.setInvulnerable(on);
        }
        if (!on) {
            return;
        }
        // Every third tick, 6 dust particles around the body.
        if (player.tickCount % 3 == 0) {
            ServerLevel level = player.serverLevel();
            level.sendParticles(new DustParticleOptions(BLUE, 1.4f),
                    player.getX(), player.getY() + 1.0, player.getZ(), 6, 0.5, 0.9, 0.5, 0.01);
        }
    }

    // ----------------------------------------------------------------- the blink

    /**
     * Teleport to the first block along the look ray, or to the end of the ray. The landing spot
     * moves up by up to six blocks until the player fits.
     */
    public static boolean blink(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 from = player.position();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(BLINK_RANGE));
        // Fluids are ignored, so the ray passes through water and lava and stops only at solid
        // blocks.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // On a block hit, the spot moves 0.6 out along the face's X or Z normal, so the landing is
        // outside the wall. A hit on the east face shifts it +0.6 in X. Top and bottom faces shift
        // nothing sideways.
        Vec3 to = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().add(hit.getDirection().getStepX() * 0.6,
                        hit.getDirection() == Direction.DOWN ? -player.getBbHeight() : 0.0,
                        hit.getDirection().getStepZ() * 0.6)
                : end;
        BlockPos landing = BlockPos.containing(to);
        // The box is moved so the feet sit at the landing block's centre. If all six tries
        // collide, the player still goes to the last spot, six blocks up.
        for (int i = 0; i < 6 && !level.noCollision(player, player.getBoundingBox()
                .move(landing.getX() + 0.5 - player.getX(), landing.getY() - player.getY(),
                        landing.getZ() + 0.5 - player.getZ())); i++) {
            landing = landing.above();
        }
        // The first burst is at the old position, taken before the teleport moves the player.
        burst(level, from.add(0, 1.0, 0));
        player.teleportTo(level, landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5, Set.of(),
                player.getYRot(), player.getXRot());
        // The jump itself must not count as a fall.
        player.resetFallDistance();
        burst(level, player.position().add(0, 1.0, 0));
        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.4f);
        return true;
    }

    // ----------------------------------------------------------------- the portal

    /**
     * Open a portal two blocks ahead of the player, linked to one at the given position in the given
     * dimension - if that dimension exists and {@link Bifrost} can reach it.
     */
    public static boolean openPortal(ServerPlayer player, String dimension, int x, int y, int z) {
        // tryParse gives null for a malformed id, which falls through to the "no realm" message.
        ResourceLocation loc = ResourceLocation.tryParse(dimension);
        ServerLevel dest = loc == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, loc));
        if (dest == null || !Bifrost.reachable(dimension)) {
            player.displayClientMessage(Component.translatable("power.galriria.bifrost.no_realm"), true);
            return false;
        }
        ServerLevel here = player.serverLevel();
        // Degrees to radians. Yaw 0 gives ahead = (0, 0, 1), which is +Z.
        float yawRad = player.getYRot() * 0.017453292f;
        Vec3 ahead = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        Vec3 nearAt = player.position().add(ahead.scale(2.0)).add(0, 2.040000057220459, 0);
        // Never below two blocks over the destination's build floor.
        int farY = Math.max(dest.getMinBuildHeight() + 2, y);
        Vec3 farAt = new Vec3(x + 0.5, farY + 2.040000057220459, z + 0.5);
        SpacePortalEntity near = SpacePortalEntity.create(here);
        SpacePortalEntity far = SpacePortalEntity.create(dest);
        // If either portal cannot be created, nothing is spawned and no message is shown.
        if (near == null || far == null) {
            return false;
        }
        near.setPos(nearAt.x, nearAt.y, nearAt.z);
        far.setPos(farAt.x, farAt.y, farAt.z);
        // Each portal aims at the other's block column. The near one uses the clamped height farY.
        near.aim(dest.dimension().location().toString(), (int) Math.floor(farAt.x), farY,
                (int) Math.floor(farAt.z), player.getUUID());
        far.aim(here.dimension().location().toString(), (int) Math.floor(nearAt.x),
                (int) Math.floor(nearAt.y) - 1, (int) Math.floor(nearAt.z), player.getUUID());
        here.addFreshEntity(near);
        dest.addFreshEntity(far);
        // Linked only after both are in their levels.
        near.linkTo(far);
        burst(here, nearAt);
        burst(dest, farAt);
        here.playSound(null, BlockPos.containing(nearAt), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.4f, 0.7f);
        dest.playSound(null, BlockPos.containing(farAt), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.4f, 0.7f);
        player.displayClientMessage(Component.translatable("power.galriria.stone.portal_open"), true);
        return true;
    }

    /**
     * Drops the player's grabs and removes their invulnerability, unless they are in creative or
     * spectator.
     */
    public static void clear(ServerPlayer player) {
        HELD.remove(player.getUUID());
        // Creative and spectator players keep the flag, because their invulnerability does not
        // come from the shield.
        if (player.isInvulnerable() && !player.isCreative() && !player.isSpectator()) {
            player.setInvulnerable(false);
        }
    }

    /** Drops every player's grabs. */
    public static void forget() {
        HELD.clear();
    }

    // ----------------------------------------------------------------- helpers

    /** The living thing within {@code distance} blocks along the look ray, stopping at the first block. */
    private static LivingEntity looking(ServerPlayer player, double distance) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(distance));
        BlockHitResult wall = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Shortening the ray to the wall means creatures behind a block cannot be grabbed through
        // it.
        if (wall.getType() != HitResult.Type.MISS) {
            end = wall.getLocation();
        }
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player, eye, end,
                new AABB(eye, end).inflate(1.0), e -> e != player && e.isPickable() && e.isAlive());
        // If the nearest hit is not living, the result is null; no further hit is searched.
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /** A sagging line of blue and white dust between two points. */
    private static void cord(ServerLevel level, Vec3 from, Vec3 to) {
        // Two particles per block, at least 2 steps. 5 blocks give 10 steps, so 11 particles.
        int steps = (int) Math.max(2, from.distanceTo(to) * 2);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 at = from.lerp(to, t);
            // The sag is sin(t * pi) * 0.4: zero at both ends and 0.4 below the straight line at
            // the middle.
            level.sendParticles(new DustParticleOptions((i & 1) == 0 ? BLUE : WHITE, 1.2f),
                    at.x, at.y - Math.sin(t * Math.PI) * 0.4, at.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /** A burst of blue and white dust at a point. */
    public static void burst(ServerLevel level, Vec3 at) {
        for (int i = 0; i < 60; i++) {
            // Colours alternate, and sizes cycle through 1.0, 1.4 and 1.8.
            level.sendParticles(new DustParticleOptions((i & 1) == 0 ? BLUE : WHITE, 1.0f + (i % 3) * 0.4f),
                    at.x, at.y, at.z, 1, 0.6, 0.8, 0.6, 0.06);
        }
    }

    // ---------------------------------------------------------------- the tick

    /** Upkeep of the grab and the shield. */
    public static void tick(ServerPlayer player, PowerData data) {
        // The grab runs before the shield.
        tickGrab(player);
        tickShield(player, data);
    }

}
