/*
 * Checks the adamantium tank block through scripted play. It builds the tank with glass walls,
 * feeds ingots by clicking it, and starts and finishes the Wolverine bonding. build(), click() and
 * fill() are the shared steps. fill() reads the block's FILL state, so the count is checked on the
 * block itself, not only in chat.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.AdamantiumTankBlock;
import com.galriria.supesmod.power.Wolverine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 34: the adamantium tank fills with eight ingots, then bonds the player standing in it. */
class AdamantiumTankTest extends MachineHostTest {

    /** The tank under the player's feet at 0 63 0, walled with glass two blocks high, and the ingots in hand. */
    private static void build(int ingots) {
        List<String> verbs = new ArrayList<>(List.of("place adamantium_tank 0 63 0"));
        for (int y = 64; y <= 65; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    // Skipping only the centre column leaves the player's two-block space open and
                    // gives eight glass blocks per layer.
                    if (x != 0 || z != 0) verbs.add("place minecraft:glass " + x + " " + y + " " + z);
                }
            }
        }
        // ingots is the stack size in slot 0, so build(9) would leave one spare after a full fill.
        verbs.add("put 0 adamantium_ingot " + ingots);
        play(verbs.toArray(String[]::new));
    }

    private static List<String> click(int times) {
        List<String> out = new ArrayList<>();
        // Each click is its own useon verb, and the printed lines of every click are gathered for
        // one assertPrinted.
        for (int i = 0; i < times; i++) out.addAll(play("useon 0 63 0"));
        return out;
    }

    private static int fill() {
        return block(0, 63, 0).getValue(AdamantiumTankBlock.FILL);
    }

    @Test
    void tankFillsWithEightIngotsAndBonds() {
        play("/galriria power add bone_claws");
        build(8);
        // One ingot per click, so eight clicks reach 8 of 8 and empty the hand.
        assertPrinted(click(8), "[actionbar] Tank filled to 8 of 8.");
        assertTrue(player().getMainHandItem().isEmpty());
        // A ninth click on the full tank with an empty hand starts the bonding.
        assertPrinted(click(1), "[actionbar] Adamantium is bonding to your bones.");
        assertTrue(Wolverine.bonding(player()));
        assertEquals(0, fill(), "the ingots are spent");
        // A Wolverine lives through the bonding and comes out with an adamantium skeleton.
        assertPrinted(play("tick " + Wolverine.BOND_TICKS), "[actionbar] Adamantium bonds to your bones.");
        assertTrue(Wolverine.adamantium(player()));
        assertFalse(Wolverine.bonding(player()));
    }

    @Test
    void tankRules() {
        // Not full: it says how far it is.
        build(9);
        // The hand is cleared at once, so the first click finds the tank at 0.
        play("put 0 minecraft:air");
        assertPrinted(click(1), "[actionbar] The tank is not full yet (0 of 8).");
        // A full tank takes no ninth ingot.
        play("put 0 adamantium_ingot 9");
        // Nine clicks with nine ingots leave one in hand: the click past full takes nothing.
        click(9);
        assertEquals(1, player().getMainHandItem().getCount());
        play("put 0 minecraft:air");
        // The player must stand in it, and its walls must hold.
        play("/tp 3.5 64 3.5");
        assertPrinted(click(1), "[actionbar] Step into the tank to begin.");
        play("/tp 0.5 64 0.5");
        // Three wall blocks are removed; one is put back below, so three gaps fail and two pass.
        play("place minecraft:air 1 64 1", "place minecraft:air 1 65 1", "place minecraft:air -1 65 1");
        assertPrinted(click(1), "[actionbar] The tank's walls are broken; it cannot hold the bonding.");
        play("place minecraft:glass -1 65 1");
        // Two gaps are allowed; someone already bonding is refused and the tank keeps its ingots.
        assertPrinted(click(1), "[actionbar] Adamantium is bonding to your bones.");
        // The tank is refilled while the bonding above is still running.
        play("put 0 adamantium_ingot 8");
        click(8);
        play("put 0 minecraft:air");
        assertPrinted(click(1), "[actionbar] Your skeleton already carries adamantium.");
        assertEquals(8, fill());
        // Still false because the earlier bonding was never ticked to its end.
        assertFalse(Wolverine.adamantium(player()));
    }
}
