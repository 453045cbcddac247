/*
 * Drives karma and the Mephisto deal with typed verbs and reads the outcome from the player's
 * attachments and from the entities around them. Kills go through the kill helper, which swings
 * until the host reports an error. Mephisto is found by a class search in a box around the player.
 * The deal tests go spawn, right-click, button, tick, so the client-to-server payload shows in the
 * output and its effects can be read afterwards.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.MephistoEntity;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Job 12: karma from kills, Mephisto drawn by low karma at night, his deal and his contract. */
class KarmaMephistoTest extends HostTest {

    @Test
    void aMonsterKillRaisesKarmaAndACreatureKillLowersIt() {
        play("/galriria power add soldier_boy", "spawn minecraft:creeper 2 64 0", "spawn minecraft:cat 2 64 0");
        kill("minecraft:creeper");
        // The values 1 and then 0 show one step up for the monster and one step down for the
        // creature.
        assertEquals(1, player().getData(GalririaAttachments.KARMA.get()));
        kill("minecraft:cat");
        assertEquals(0, player().getData(GalririaAttachments.KARMA.get()));
        // The debug command must report the same value the attachment holds.
        assertPrinted(play("/galriria debug karma get"), "Dev has karma: 0");
    }

    @Test
    void lowKarmaAtNightDrawsMephistoAndOnlyThen() {
        // Karma is set to -25. Twenty steps of 200 ticks make 4000 ticks of daylight in which he
        // must not come.
        play("/galriria debug karma set -25");
        for (int i = 0; i < 20; i++) play("tick 200");
        assertTrue(mephistos().isEmpty(), "by day he stays away");
        play("/time set midnight");
        // At most 80 steps of 200 ticks, 16000 ticks in all. The loop stops at the first sighting,
        // so the test does not depend on a fixed spawn tick.
        for (int i = 0; i < 80 && mephistos().isEmpty(); i++) play("tick 200");
        // Exactly one must be near when the loop stops.
        assertEquals(1, mephistos().size());
    }

    @Test
    void signingHisDealGivesTheSignersContractThatMakesAGhostRider() {
        play("spawn mephisto 2 64 0");
        assertPrinted(play("useon mephisto"), "[screen] MephistoDealScreen");
        List<String> out = play("button Sign the contract", "tick");
        // The sign button reaches the server as the mephisto_deal payload.
        assertPrinted(out, "[c2s] galriria:mephisto_deal");
        assertTrue(mephistos().isEmpty(), "he leaves once the deal is made");
        assertTrue(player().getData(GalririaAttachments.GHOST_RIDER_DEALT.get()));
        // The signed contract is given into the main hand.
        ItemStack contract = player().getMainHandItem();
        assertTrue(contract.is(GalririaItems.CONTRACT.get()));

        // Using the contract grants Ghost Rider, spends it and sets the awaiting flag.
        play("use");
        assertEquals(Power.GHOST_RIDER, power().getPower().orElseThrow());
        assertTrue(player().getMainHandItem().isEmpty(), "the contract is spent");
        assertTrue(player().getData(GalririaAttachments.GHOST_RIDER_AWAITING.get()));
    }

    @Test
    void aDealSignedFromAfarOrAContractNobodySignedDoNothing() {
        // Spawned 12 blocks off, the signing is refused: he stays and the dealt flag stays false.
        play("spawn mephisto 12 64 0", "useon mephisto", "button Sign the contract", "tick");
        assertEquals(1, mephistos().size());
        assertFalse(player().getData(GalririaAttachments.GHOST_RIDER_DEALT.get()));

        // An unsigned contract grants no power when used.
        play("use contract");
        assertTrue(power().getPower().isEmpty());
        assertTrue(player().getMainHandItem().is(GalririaItems.CONTRACT.get()), "an unsigned contract is kept");
    }

    /** Hits the nearest such mob, a full swing each time, until it is dead. */
    private static void kill(String entity) {
        for (int i = 0; i < 10; i++) {
            // Returns at the first line starting with "[error]", which the helper treats as the
            // target being gone. The "tick 20" before each attack lets the attack charge refill,
            // so each hit is a full swing. After ten tries it gives up without checking the mob
            // died.
            if (play("tick 20", "attack " + entity).stream().anyMatch(l -> l.startsWith("[error]"))) return;
        }
    }

    private static List<MephistoEntity> mephistos() {
        // Counts Mephistos within 48 blocks of the player's box each way, so one further off is
        // not seen.
        return player().serverLevel().getEntitiesOfClass(MephistoEntity.class,
                player().getBoundingBox().inflate(48.0));
    }
}
