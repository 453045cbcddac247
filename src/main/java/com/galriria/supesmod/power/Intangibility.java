package com.galriria.supesmod.power;

import com.galriria.supesmod.client.ClientPowerState;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * <b>Intangibility</b> — phase through blocks while the <i>Phase</i> toggle is on. Blocks tagged
 * {@code galriria:phase_proof} cannot be phased through. While phasing, fall distance is cleared.
 */
public final class Intangibility {
    /** Toggle slots. */
    public static final int SLOT_PHASE = 0;

    private Intangibility() {}

    /** Blocks that the phased player cannot pass through: the {@code galriria:phase_proof} tag. */
    public static final TagKey<Block> PHASE_PROOF = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("galriria", "phase_proof"));

    /** Whether a block stops a phasing player. */
    public static boolean solidToPhasing(Level level, BlockPos pos) {
        // Only the tag counts; ordinary solid blocks do not stop a phasing player here.
        return level.getBlockState(pos).is(PHASE_PROOF);
    }

    /** Whether moving to (x,y,z) would put any part of the player's bounding box inside a proofed block. */
    public static boolean wouldClipProof(Player player,
                                         double x, double y, double z) {
        AABB toward = player.getBoundingBox()
                .move(x - player.getX(), y - player.getY(), z - player.getZ())
                .deflate(0.08); // forgive face contact — grazing a wall shouldn't veto
        // Corners become block positions and the range is inclusive, so every block the shrunk box
        // overlaps is checked.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(toward.minX, toward.minY, toward.minZ),
                BlockPos.containing(toward.maxX, toward.maxY, toward.maxZ))) {
            if (solidToPhasing(player.level(), p)) return true;
        }
        return false;
    }

    /** Whether the current power phases the wearer: Speedforce gates on its toggle slot 1,
     *  Intangibility on its own phase toggle. */
    public static boolean phasing(PowerData data) {
        Power active = data.getPower().orElse(null);
        // Speedforce reads raw slot 1 through getToggle rather than toggleFor.
        if (Speedster.isSpeedforce(active)) {
            return data.getToggle(1);
        }
        // All three must hold: the power is owned, its phase toggle is on, and it is the active
        // power. A missing active id compares as empty and fails.
        return data.hasPowerId(Power.INTANGIBILITY.id())
                && data.toggleFor(Power.INTANGIBILITY.id(), SLOT_PHASE)
                && Power.INTANGIBILITY.id().equals(data.getPowerId().orElse(""));
    }

    /** Live read: on the client the synced phase flag answers, on the server the attachment. */
    public static boolean phasingNow(Player player) {
        if (player.level().isClientSide) {
            // The dist check comes first, so ClientPowerState is never touched outside a client
            // distribution.
            return FMLEnvironment.dist.isClient()
                    && ClientPowerState.phasing();
        }
        return phasing(player.getData(GalririaAttachments.POWER.get()));
    }

    /** Per-power-tick maintenance — server side. Zeroes the fall distance while phasing. */
    public static void tick(ServerPlayer player, PowerData data) {
        if (phasing(data)) {
            // Both the field and resetFallDistance are cleared on every tick while phasing.
            player.fallDistance = 0f;
            player.resetFallDistance();
        }
    }

    /** On stop: make sure no-physics is off. */
    public static void stop(ServerPlayer player) {
        // Only noPhysics is reset here; fall distance and toggles are left as they are.
        if (player.noPhysics) player.noPhysics = false;
    }
}
