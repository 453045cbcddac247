/*
 * Runs the debug subcommands through chat and checks both the printed replies and the stored
 * values. Karma set, add and get end up in the KARMA attachment. Spectrum changes are typed as
 * percents but stored in SpectrumManager as fractions, and each change sends a sync packet to the
 * client. The second test gives each subcommand an unknown name and checks that each one is
 * refused with its own message, with no crash event or spawn.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.SpectrumManager;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 5: /galriria debug reads and sets karma and the spectrum, forces an event, spawns an inheritor. */
class DebugCommandTest extends HostTest {

    @Test
    void debugCommandsReadSetAndMake() {
        List<String> out = play("/galriria debug karma set 7", "/galriria debug karma add -3", "/galriria debug karma get");
        assertPrinted(out, "[chat] Set Dev's karma to 7");
        // 7 plus -3 leaves 4, which the get line and the attachment both show.
        assertPrinted(out, "[chat] Dev's karma is now 4");
        assertPrinted(out, "[chat] Dev has karma: 4");
        assertPrinted(out, "[s2c] galriria:sync_karma");
        assertEquals(4, player().getData(GalririaAttachments.KARMA.get()));

        out = play("/galriria debug spectrum set rage 90", "/galriria debug spectrum add rage 5", "/galriria debug spectrum get");
        // 90 plus 5 gives 95 percent, which SpectrumManager holds as 0.95.
        assertPrinted(out, "[chat] Dev's rage is now 95%");
        // Strongest first.
        assertPrinted(out, "[chat] Dev: rage 95% ");
        assertEquals(0.95f, SpectrumManager.of(player()).get(LanternColor.RAGE), 1e-6f);

        // A negative amount cools the emotion off, and the client is told.
        out = play("/galriria debug spectrum add rage -20");
        // 95 minus 20 leaves 75 percent, so a negative amount subtracts rather than being refused.
        assertPrinted(out, "[chat] Dev's rage is now 75%");
        assertPrinted(out, "[s2c] galriria:sync_spectrum");
        assertEquals(0.75f, SpectrumManager.of(player()).get(LanternColor.RAGE), 1e-6f);
    }

    @Test
    void unknownNamesAreRefused() {
        List<String> out = play("/galriria debug event nope", "/galriria debug inheritor bogus",
                "/galriria debug spectrum set nope 3", "/galriria debug oneforall_tolerance 40");
        assertPrinted(out, "[chat] Unknown event: nope");
        assertPrinted(out, "[chat] Unknown titan: bogus");
        assertPrinted(out, "[chat] No such emotion: nope");
        // The tolerance command is refused because the player carries no One For All, before the
        // value 40 matters.
        assertPrinted(out, "[chat] Dev does not carry One For All");
        assertNotPrinted(out, "[s2c] galriria:crash_event");
        assertNotPrinted(out, "[spawn]");
    }
}
