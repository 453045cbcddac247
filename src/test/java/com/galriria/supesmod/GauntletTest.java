/*
 * Puts an infinity gauntlet in slot 40, the offhand, and uses stones from the main hand. Using a
 * stone moves it into its socket and gives its power. Sneak-use opens the socket menu, where a
 * click hands the stone back, and the power is gone a tick later. Stones are read back with
 * InfinityGauntletItem.has and with stones, a bitmask of filled sockets. A raw RemoveStoneC2S for
 * an empty socket must change nothing.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.item.InfinityGauntletItem.Socket;
import com.galriria.supesmod.network.RemoveStoneC2S;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.registry.GalririaItems;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Job 15: the Infinity Gauntlet, its stones socketed and taken out through the socket menu, and their powers. */
class GauntletTest extends HostTest {

    @Test
    void aStoneSocketedGivesItsPowerAndTheSocketMenuTakesItOutAgain() {
        play("put 40 infinity_gauntlet");
        // One tick after the use is enough for the stone to be socketed and its message sent.
        assertPrinted(play("use space_stone", "tick"), "[actionbar] Space Stone set into the gauntlet.");
        assertTrue(InfinityGauntletItem.has(player().getOffhandItem(), Socket.SPACE));
        assertTrue(player().getMainHandItem().isEmpty(), "the stone goes into the glove");
        assertTrue(power().hasPowerId(Power.SPACE_STONE.id()));

        assertPrinted(play("key key.sneak down", "use", "key key.sneak up"), "[screen] SocketMenuScreen");
        // The sockets ring the screen's centre, the first (the Space Stone's) at the top.
        play("click 213 42", "tick");
        assertFalse(InfinityGauntletItem.has(player().getOffhandItem(), Socket.SPACE));
        assertTrue(player().getMainHandItem().is(GalririaItems.SPACE_STONE.get()));
        // The stone is back in hand at once, but the power is only checked after a further tick.
        play("tick");
        assertFalse(power().hasPowerId(Power.SPACE_STONE.id()), "the power leaves with the stone");
    }

    @Test
    void aFilledSocketKeepsTheSecondStoneAndAnEmptySocketGivesNothing() {
        play("put 40 infinity_gauntlet", "use mind_stone");
        // A second mind stone finds its socket full, so it stays in the main hand, as the next
        // check shows.
        assertPrinted(play("use mind_stone"), "[actionbar] That socket already holds a stone.");
        assertTrue(player().getMainHandItem().is(GalririaItems.MIND_STONE.get()));

        // The menu offers only filled sockets; a client asking for an empty one gets nothing.
        play("put 0 minecraft:air");
        // The packet is sent directly, skipping the menu, for the time socket, which was never
        // filled.
        PacketDistributor.sendToServer(new RemoveStoneC2S(Socket.TIME.name()));
        play("tick");
        assertTrue(player().getInventory().items.stream().allMatch(s -> s.isEmpty()), "no stone from an empty socket");
        // stones equals the MIND bit alone, so the empty-socket request took nothing from the
        // socket that was filled.
        assertEquals(Socket.MIND.bit(), InfinityGauntletItem.stones(player().getOffhandItem()));
    }

    @Test
    void withoutTheGauntletNoMenuOpens() {
        assertNotPrinted(play("key key.sneak down", "use", "key key.sneak up"), "[screen] SocketMenuScreen");
    }
}
