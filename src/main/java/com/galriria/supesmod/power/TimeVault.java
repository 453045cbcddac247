package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Time Vault</b> — a personal loop near an Agamotto altar. A player who comes within range of an
 * altar gets 60 seconds; when they run out, the player is sent back to where they entered and the loop
 * starts again, counting one more pass. Leaving the altar's range or solving it ends the loop.
 */
public final class TimeVault {
    private TimeVault() {}

    /** 60 seconds per loop. */
    public static final int LOOP_TICKS = 20 * 60;

    private static final double RANGE = 26.0;

    /**
     * @param ticks  ticks left in this attempt
     * @param passes which pass of the loop this is, starting at 1
     */
    private record Attempt(BlockPos door, int ticks, int passes) {}

    /** Per-player loop state. Not saved. */
    private static final Map<UUID, Attempt> INSIDE = new HashMap<>();

    /**
     * Runs once per server tick for every online player. The tick a player first comes in range
     * only records the entry point, so the countdown starts on the next tick.
     */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            BlockPos altar = altarNear(p);
            UUID id = p.getUUID();
            // Leaving range drops the state, so coming back records a new entry point and the pass
            // count starts again at 1.
            if (altar == null) {
                INSIDE.remove(id);
                continue;
            }
            Attempt a = INSIDE.get(id);
            if (a == null) {
                INSIDE.put(id, new Attempt(p.blockPosition(), LOOP_TICKS, 1));
                p.displayClientMessage(Component.translatable("power.galriria.time_vault.begins"), false);
                continue;
            }
            int left = a.ticks() - 1;
            // This is reached 1200 ticks after entry, and on every later pass 1200 ticks after the
            // last rewind.
            if (left <= 0) {
                rewind(p, a);
                continue;
            }
            INSIDE.put(id, new Attempt(a.door(), left, a.passes()));
            // The last ten seconds tick audibly, once per second.
            if (left <= 200 && left % 20 == 0) {
                p.serverLevel().playSound(null, p.blockPosition(),
                        SoundEvents.NOTE_BLOCK_BASEDRUM.value(), SoundSource.BLOCKS, 0.6F, 0.5F + (200 - left) / 260F);
                p.displayClientMessage(Component.translatable("power.galriria.time_vault.countdown", left / 20), true);
            }
        }
    }

    /** Time ran out: send the player back to where they entered and restart the loop. */
    private static void rewind(ServerPlayer p, Attempt a) {
        ServerLevel level = p.serverLevel();
        Vec3 door = Vec3.atBottomCenterOf(a.door());
        // An empty relative-movement set makes the coordinates absolute. The current yaw and pitch
        // are kept.
        p.teleportTo(level, door.x, door.y, door.z, java.util.Set.of(), p.getYRot(), p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        // Marks the zeroed motion to be sent to the client.
        p.hurtMarked = true;
        // Without this, a fall under way before the rewind would hurt the player on arrival.
        p.resetFallDistance();

        // Back to the top, with one more pass counted.
        INSIDE.put(p.getUUID(), new Attempt(a.door(), LOOP_TICKS, a.passes() + 1));
        p.displayClientMessage(Component.translatable("power.galriria.time_vault.again", a.passes() + 1), false);
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.8F, 0.6F);
    }

    /** An altar within range, or null if there is none. */
    private static BlockPos altarNear(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        BlockPos here = p.blockPosition();
        // dx and dz run -26, -25 … 26 (53 values each) over 19 heights. That is 53371 block reads
        // per player per tick. The first hit in scan order wins.
        for (int dy = -14; dy <= 4; dy++) {
            for (int dx = -(int) RANGE; dx <= RANGE; dx++) {
                for (int dz = -(int) RANGE; dz <= RANGE; dz++) {
                    BlockPos q = here.offset(dx, dy, dz);
                    if (level.getBlockState(q).is(GalririaBlocks.AGAMOTTO_ALTAR.get())) return q;
                }
            }
        }
        return null;
    }

    /** Solving the lock frees you mid-loop. */
    public static void solved(ServerPlayer p) {
        // The message goes only to a player who was actually inside a loop.
        if (INSIDE.remove(p.getUUID()) != null) {
            p.displayClientMessage(Component.translatable("power.galriria.time_vault.solved"), false);
        }
    }

    /** Clears every loop. */
    public static void forget() {
        // State lives only in memory, so this ends every loop without any message.
        INSIDE.clear();
    }
}
