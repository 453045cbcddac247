/*
 * Drives the power ring Curios slots with chat and inventory commands. The first test raises hope
 * and will together, moves the clock on and takes both rings. The bonded ring then refuses to
 * leave power_ring until will is lowered and the bond ends. The second test checks that
 * power_ring_left turns a lantern ring away from a wearer without the bond, while power_ring
 * accepts it.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 40: the ring slots the mod's Curios data gives a player, and the rule that keeps a bonded ring on. */
class CuriosSlotsTest extends HostTest {

    @Test
    void aBondedRingCannotBeTakenOffButALooseOneCan() {
        // Two emotions tied for days: both rings go on, bonded.
        play("/galriria debug spectrum set hope 90", "/galriria debug spectrum set will 90", "tick 200");
        // 72000 ticks is three in-game days at 24000 ticks a day, so the tie between the two
        // emotions has lasted days by the time the rings are taken.
        play("/time set 72000");
        play("tick 200", "button Take both", "tick");
        List<String> out = play("take power_ring");
        assertPrinted(out, "[actionbar] The bond holds the ring in place.");
        assertPrinted(out, "[error] curio slot power_ring cannot be taken from");
        // The refused take leaves the lantern ring in the slot, not just reported as kept.
        assertTrue(CuriosCompat.inSlot(player(), CuriosCompat.SLOT_POWER_RING).is(GalririaItems.LANTERN_RING.get()));

        // The will ring falters and leaves: the bond is over and the hope ring comes off.
        play("/galriria debug spectrum set will 50", "tick 200");
        // Will drops from 90 to 50, so the two emotions are no longer tied, and the same take
        // command now succeeds.
        assertPrinted(play("take power_ring"), "[take] 1 galriria:lantern_ring");
        assertTrue(CuriosCompat.inSlot(player(), CuriosCompat.SLOT_POWER_RING).isEmpty());
    }

    @Test
    void theSecondRingSlotTakesNoLanternRingFromAWearerWithoutTheBond() {
        assertPrinted(play("put power_ring_left lantern_ring"),
                "[error] curio slot power_ring_left does not take lantern_ring");
        play("put power_ring lantern_ring");
        assertTrue(CuriosCompat.inSlot(player(), CuriosCompat.SLOT_POWER_RING).is(GalririaItems.LANTERN_RING.get()));
    }
}
