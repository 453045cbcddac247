/*
 * Forces a crash event with the debug command and counts the wreck's crater blocks in the
 * overworld. The first test checks that nothing lands before the fall is over, and that the wreck
 * and a screen-shake packet arrive on the next tick. The second test forces the event while the
 * player is in the oa dimension. It then checks that no wreck appears in either level. Both tests
 * rely on wreckBlocks, so nothing else in its box may be blackstone, basalt or magma.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/** Job 16: a ship or meteor crash, forced by the debug command, falls for its ticks and lands as a structure. */
class CrashEventTest extends HostTest {

    @Test
    void aForcedCrashFallsForItsTicksThenLandsAsBlocks() {
        List<String> out = play("/galriria debug event kryptonian");
        assertPrinted(out, "[chat] Incoming: kryptonian - look to the sky.");
        assertPrinted(out, "[s2c] galriria:crash_event");
        // After 139 ticks the count is still zero, and the single tick after that brings both the
        // shake packet and the wreck. So the landing falls on the 140th tick after the command.
        play("tick 139");
        assertEquals(0, wreckBlocks(overworld()), "still falling");

        assertPrinted(play("tick"), "[s2c] galriria:screen_shake");
        assertTrue(wreckBlocks(overworld()) > 20, "the wreck is in the level");
    }

    @Test
    void aPlayerAwayFromTheOverworldBringsNothingDown() {
        play("/galriria debug lantern_world oa");
        ServerLevel oa = player().serverLevel();
        // This is counted before the event, so the later check compares against what the oa level
        // already holds in the box rather than against zero.
        int landingSite = wreckBlocks(oa);
        assertPrinted(play("/galriria debug event meteor"), "[chat] Couldn't find somewhere for it to land.");
        // 141 ticks runs past the 140 the first test needs for a landing, so any wreck would
        // already be in place.
        play("tick 141");
        assertEquals(0, wreckBlocks(overworld()));
        assertEquals(landingSite, wreckBlocks(oa));
    }

    private static ServerLevel overworld() {
        return GameHost.server().overworld();
    }

    /**
     * The wreck's own blocks (the burnt rock of its crater: blackstone, basalt and magma) near the
     * ground, as far out as a crash can land (twelve chunks and its structure's reach).
     */
    private static int wreckBlocks(ServerLevel level) {
        int count = 0;
        // The box is y 56 to 71 and x, z from -240 to 240 inclusive. That is 16 layers of 481 by
        // 481 columns, about 3.7 million block lookups per call.
        for (int y = 56; y < 72; y++) {
            for (int x = -240; x <= 240; x++) {
                for (int z = -240; z <= 240; z++) {
                    var state = level.getBlockState(new BlockPos(x, y, z));
                    if (state.is(Blocks.BLACKSTONE) || state.is(Blocks.BASALT) || state.is(Blocks.MAGMA_BLOCK)) count++;
                }
            }
        }
        return count;
    }
}
