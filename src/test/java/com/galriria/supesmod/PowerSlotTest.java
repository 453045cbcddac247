/*
 * Checks PowerManager.canOwnAlongside, which decides whether a power may join the ones already
 * owned, and how a command grant replaces an owned power. Each step grants another power to the
 * same player, so every later check is made against all the grants before it.
 */
package com.galriria.supesmod;

import static com.galriria.supesmod.power.PowerManager.canOwnAlongside;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.Power;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The power slots the grants rest on: one primary, one secondary, the ring-and-suit pair, no-slot powers. */
class PowerSlotTest extends HostTest {

    @Test
    void onePowerASlot() {
        assertTrue(canOwnAlongside(player(), Power.HULK));
        play("/galriria power add kryptonian");
        assertFalse(canOwnAlongside(player(), Power.HULK));
        // Symbiote is allowed because Kryptonian takes the primary slot, as Hulk's refusal shows,
        // and leaves the secondary slot free.
        assertTrue(canOwnAlongside(player(), Power.SYMBIOTE));
        play("/galriria power add symbiote");
        assertFalse(canOwnAlongside(player(), Power.WORTHY));
        // The ring may join the suit, though both are secondary; the suit never doubles.
        assertTrue(canOwnAlongside(player(), Power.LANTERN));
        assertFalse(canOwnAlongside(player(), Power.SYMBIOTE));
        // Powers of no slot go beside anything, another of no slot too.
        play("/galriria power add black_panther");
        assertTrue(canOwnAlongside(player(), Power.INFINITY_GAUNTLET));
    }

    @Test
    void theRingAndSuitPairShutsOutArachnid() {
        play("/galriria power add arachnid", "/galriria power add symbiote");
        // Here Lantern is refused, though it could join Symbiote when Kryptonian held the primary
        // slot; so it is the Arachnid that closes the ring-and-suit pair.
        assertFalse(canOwnAlongside(player(), Power.LANTERN));
    }

    @Test
    void aGrantReplacesOnlyItsOwnSlot() {
        play("/galriria power add kryptonian", "/galriria power add symbiote", "/galriria power add hulk");
        // Hulk pushed Kryptonian out of the primary slot and left Symbiote alone; the ids are
        // compared as sets, so their order does not matter.
        assertEquals(Set.of(Power.SYMBIOTE.id(), Power.HULK.id()), Set.copyOf(power().ownedPowerIds()));
        play("/galriria power add lantern");
        // Lantern's grant took Symbiote's place and left Hulk where it was.
        assertEquals(Set.of(Power.HULK.id(), Power.LANTERN.id()), Set.copyOf(power().ownedPowerIds()));
    }
}
