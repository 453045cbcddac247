/*
 * Drives a scripted player through the symbiote meteor, the symbiote container and bonding. Each
 * test checks the printed spawn and packet lines that play returns, and also the hand item and the
 * power state. The verbs run in order, so a bottle must be filled before the use that empties it.
 * The symbiotes helper counts loose symbiote entities near the player, which is how a test tells
 * bottled or bonded symbiotes from free ones.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.SymbioteEntity;
import com.galriria.supesmod.item.SymbioteContainerItem;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 19: the symbiote meteor, the symbiote container, and bonding. */
class SymbioteTest extends HostTest {

    @Test
    void aMeteorsSymbioteIsBottledAndTheBottleBondsIt() {
        // A single tick after the meteor is placed is enough for its first symbiote to be printed
        // as spawned.
        assertPrinted(play("place symbiote_meteor 3 64 0", "tick"), "[spawn] galriria:symbiote");
        play("put 0 symbiote_container", "useon symbiote");
        assertTrue(symbiotes().isEmpty(), "the symbiote went into the bottle");
        // The colour is read before bonding so it can be compared with the host's colour
        // afterwards; null here would mean the bottle took nothing.
        String colour = SymbioteContainerItem.storedColor(player().getMainHandItem());
        assertNotNull(colour);

        play("use");
        assertEquals(Power.SYMBIOTE, power().getPower().orElseThrow());
        assertEquals(colour, PowerManager.symbioteColor(player()));
        // Bonding empties the bottle rather than using it up, so the same stack in hand now
        // reports no stored colour.
        assertNull(SymbioteContainerItem.storedColor(player().getMainHandItem()), "the bottle is empty again");
    }

    @Test
    void theHostsRightButtonHeldIsSentForItsBulwark() {
        List<String> out = play("/galriria power add symbiote", "use");
        // One bulwark packet is sent on press and one on release, hence exactly two.
        assertEquals(2, out.stream().filter("[c2s] galriria:bulwark_use"::equals).count(), "pressed, then let go");
    }

    @Test
    void aLooseSymbioteBondsOnContactAndTheMeteorReleasesThreeAtMost() {
        // 400 ticks lets the meteor release all it will; a count of three checks its cap.
        List<String> out = play("place symbiote_meteor 2 64 0", "tick 400");
        assertEquals(3, out.stream().filter(l -> l.startsWith("[spawn] galriria:symbiote")).count());
        assertTrue(PowerManager.hasSymbiote(player()));
        // Of the three released, only one bonds, so two stay loose inside the 32-block search.
        assertEquals(2, symbiotes().size(), "one bonded; a bonded player takes no second");
    }

    @Test
    void aFullBottleTakesNoSecondSymbioteAndAnEmptyOneDrawsItBackOutOfItsHost() {
        // Two loose symbiotes are spawned so that one is still free to click after the first is
        // bottled.
        play("spawn symbiote 3 64 0", "spawn symbiote 8 64 0", "put 0 symbiote_container", "useon symbiote");
        String colour = SymbioteContainerItem.storedColor(player().getMainHandItem());
        // The full bottle must leave the second symbiote loose and keep the colour it already
        // stored.
        play("useon symbiote");
        assertEquals(1, symbiotes().size());
        assertEquals(colour, SymbioteContainerItem.storedColor(player().getMainHandItem()));

        // The filled bottle bonds the player and empties; a fresh container is then put in slot 0
        // and used with the host holding the symbiote, which draws it back out.
        play("use", "put 0 symbiote_container", "use");
        assertTrue(power().getPower().isEmpty(), "drawn out of its host");
        assertEquals(colour, SymbioteContainerItem.storedColor(player().getMainHandItem()));
    }

    @Test
    void aStackOfFilledBottlesBondsOneAndTheOthersKeepTheirSymbiote() {
        play("spawn symbiote 3 64 0", "put 0 symbiote_container", "useon symbiote");
        String colour = SymbioteContainerItem.storedColor(player().getMainHandItem());
        // The filled stack is raised to three, so one use should bond a single symbiote and leave
        // two bottles still holding the colour.
        player().getMainHandItem().setCount(3);
        play("use");
        assertTrue(PowerManager.hasSymbiote(player()));
        assertEquals(2, player().getMainHandItem().getCount());
        assertEquals(colour, SymbioteContainerItem.storedColor(player().getMainHandItem()));
    }

    private static List<SymbioteEntity> symbiotes() {
        // Loose symbiotes are searched in the player's box grown by 32 blocks on every side.
        return player().serverLevel().getEntitiesOfClass(SymbioteEntity.class, player().getBoundingBox().inflate(32));
    }
}
