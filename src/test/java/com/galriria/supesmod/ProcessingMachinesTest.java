/*
 * Runs the three processing machines. Each test places a machine, opens its screen, fills slots
 * with put, lets ticks pass and then reads the block entity's item handler. A craft takes 200
 * ticks, uses one of each ingredient and puts its product in an output slot that is empty or holds
 * the same item with room left. The tests cover the product appearing only at the 200th tick,
 * recipes matched whatever input slot holds each ingredient, a machine waiting when its outputs
 * are full, and an incomplete recipe making nothing.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.entity.CentrifugeBlockEntity;
import com.galriria.supesmod.block.entity.DnaAnalyserBlockEntity;
import com.galriria.supesmod.block.entity.MixerBlockEntity;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

/** Jobs 25 to 27: the centrifuge, the DNA analyser and the mixer make their product from their ingredients. */
class ProcessingMachinesTest extends MachineHostTest {

    @Test
    void centrifugeSpinsDnaIntoAnInjection() {
        // Putting in two samples leaves one after a craft, so the input count shows exactly one
        // was used.
        List<String> out = play("place centrifuge 2 64 0", "useon 2 64 0", "put 0 analysed_kryptonian_dna 2", "tick 199");
        assertPrinted(out, "[screen] CentrifugeScreen Centrifuge");
        // The handler is read again after the next tick, so later checks see the changes the ticks
        // make to it.
        ItemStackHandler items = this.<CentrifugeBlockEntity>blockEntity(2, 64, 0).getItems();
        assertTrue(items.getStackInSlot(1).isEmpty(), "not before 200 ticks");
        play("tick 1");
        // At tick 200 the craft completes and one of the two samples is used.
        assertEquals(1, items.getStackInSlot(0).getCount());
        assertPrinted(play("take 1"), "[take] 1 galriria:kryptonian_injection");
    }

    @Test
    void centrifugeTurnsABloodSampleIntoSerum() {
        // The player draws his own blood, then shift-clicks the sample into the centrifuge.
        play("use basic_injection", "place centrifuge 2 64 0", "useon 2 64 0", "shift 30", "tick 200");
        ItemStackHandler items = this.<CentrifugeBlockEntity>blockEntity(2, 64, 0).getItems();
        // The drawn sample went into input slot 0, which is empty once the serum is made.
        assertTrue(items.getStackInSlot(0).isEmpty());
        assertTrue(items.getStackInSlot(1).is(GalririaItems.SUPER_SOLDIER_SERUM.get()));
    }

    @Test
    void dnaAnalyserDecodesAFossil() {
        List<String> out = play("place dna_analyser 2 64 0", "useon 2 64 0", "put 0 viltrumite_fossil", "tick 200");
        assertPrinted(out, "[screen] DnaAnalyserScreen DNA Analyser");
        assertTrue(this.<DnaAnalyserBlockEntity>blockEntity(2, 64, 0).getItems().getStackInSlot(0).isEmpty());
        assertPrinted(play("take 1"), "[take] 1 galriria:analysed_viltrumite_dna");
    }

    @Test
    void mixerMixesAPairOfMatrixVials() {
        // The ingredients match whatever input slot each is in.
        List<String> out = play("place mixer 2 64 0", "useon 2 64 0", "put 0 minecraft:lava_bucket",
                "put 1 gamma_bomb 2", "put 2 minecraft:redstone", "tick 200");
        assertPrinted(out, "[screen] MixerScreen Mixer");
        ItemStackHandler items = this.<MixerBlockEntity>blockEntity(2, 64, 0).getItems();
        assertTrue(items.getStackInSlot(0).isEmpty());
        // Two bombs went in and one remains, so a single mix uses one of each ingredient.
        assertEquals(1, items.getStackInSlot(1).getCount());
        assertTrue(items.getStackInSlot(2).isEmpty());
        // The output in slot 3 holds two vials, so one mix makes a pair.
        assertPrinted(play("take 3"), "[take] 2 galriria:matrix_vial");
    }

    @Test
    void resultsGoOnlyWhereThereIsRoom() {
        // The centrifuge's first output holds something else: the injection goes to the second.
        play("place centrifuge 2 64 0", "useon 2 64 0", "put 0 analysed_kryptonian_dna 2", "put 1 minecraft:diamond",
                "tick 200");
        ItemStackHandler spun = this.<CentrifugeBlockEntity>blockEntity(2, 64, 0).getItems();
        assertTrue(spun.getStackInSlot(2).is(GalririaItems.KRYPTONIAN_INJECTION.get()));
        // Both outputs taken up: the second sample waits, and no progress is kept.
        play("take 2", "put 2 minecraft:diamond", "tick 200");
        // After a full 200 ticks the second sample is still waiting in the input.
        assertEquals(1, spun.getStackInSlot(0).getCount());
        assertEquals(0f, this.<CentrifugeBlockEntity>blockEntity(2, 64, 0).progressFraction());

        // The mixer's pair needs room for two: 15 vials of 16 stop it, 14 take it.
        play("place mixer 4 64 0", "useon 4 64 0", "put 0 gamma_bomb", "put 1 minecraft:redstone",
                "put 2 minecraft:lava_bucket", "put 3 matrix_vial 15", "tick 200");
        ItemStackHandler mixed = this.<MixerBlockEntity>blockEntity(4, 64, 0).getItems();
        // Fifteen vials plus a pair would make 17, past the stack limit of 16, so nothing is made
        // and 15 remain.
        assertEquals(15, mixed.getStackInSlot(3).getCount());
        play("put 3 matrix_vial 14", "tick 200");
        // With 14 vials, the pair fills the stack to exactly 16 and the ingredients are used.
        assertEquals(16, mixed.getStackInSlot(3).getCount());
        assertTrue(mixed.getStackInSlot(0).isEmpty());
    }

    @Test
    void mixerMakesNothingFromAnIncompleteRecipe() {
        play("place mixer 2 64 0", "useon 2 64 0", "put 0 super_soldier_serum", "put 1 minecraft:glowstone_dust",
                "tick 200");
        ItemStackHandler items = this.<MixerBlockEntity>blockEntity(2, 64, 0).getItems();
        // Two of the three ingredients produce no potion in slot 3, even after a full cycle.
        assertTrue(items.getStackInSlot(3).isEmpty());
        // The third ingredient completes the gamma potion.
        play("put 2 minecraft:fermented_spider_eye", "tick 200");
        assertTrue(items.getStackInSlot(3).is(GalririaItems.GAMMA_POTION.get()));
        // The serum in slot 0 is used up only once the recipe is complete.
        assertTrue(items.getStackInSlot(0).isEmpty());
    }
}
