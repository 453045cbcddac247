/*
 * Exercises three machines through scripted play. The genetic chamber acts on the player sealed in
 * it: it gives a serum, draws a power into a blank vial, or refuses. The quirk and X-gene chambers
 * hold the player on their pad for 600 ticks and then grant a power from Quirks.ALL or XGenes.ALL.
 * sealWith() and vial() are the shared steps. vial() reads slot 0 of the chamber's item handler,
 * so tests can see what the chamber kept. GameHost.fresh() starts a new host between scenarios
 * within one test.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.entity.GeneticChamberBlockEntity;
import com.galriria.supesmod.item.InjectionContents;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.Quirks;
import com.galriria.supesmod.power.XGenes;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/**
 * Jobs 28 to 30: the genetic chamber gives its serum to the player sealed in it; the quirk and
 * X-gene chambers awaken the player standing in them. Then the genetic chamber's rules.
 */
class ChamberTest extends MachineHostTest {

    /** The player stands in the chamber at 0 64 0, loads it and seals it by a crouching click. */
    private static List<String> sealWith(String item) {
        // The first useon opens the chamber; the item goes into the hand and the crouching useon
        // seals it, so the sneak must be down only for the second click.
        return play("place genetic_chamber 0 64 0", "useon 0 64 0", "put 0 " + item, "key key.sneak down",
                "useon 0 64 0", "key key.sneak up");
    }

    private static ItemStack vial() {
        // Class.cast throws ClassCastException if the block entity at 0 64 0 is not a genetic
        // chamber.
        return GeneticChamberBlockEntity.class.cast(blockEntity(0, 64, 0)).getItems().getStackInSlot(0);
    }

    @Test
    void geneticChamberGivesTheSerumToThePlayerSealedInIt() {
        List<String> out = sealWith("super_soldier_serum");
        assertPrinted(out, "[screen] GeneticChamberScreen Genetic Chamber");
        assertPrinted(out, "[s2c] galriria:chamber_fade");
        // Within 25 ticks of the seal, the chamber announces the grant.
        assertPrinted(play("tick 25"), "[actionbar] The chamber gave you Super Soldier.");
        assertEquals(Power.SUPER_SOLDIER, power().getPower().orElseThrow());
        // The serum is used up, leaving slot 0 empty.
        assertTrue(vial().isEmpty());
    }

    @Test
    void quirkChamberAwakensThePlayerOnItsPad() {
        play("place quirk_chamber 2 64 0", "useon 2 64 0");
        // The click moves the player onto the pad's centre, x 2.5.
        assertEquals(2.5, player().getX());
        // The click and its release took two of the 600 ticks.
        assertNotPrinted(play("tick 597"), "awakens");
        // 597 plus the two click ticks plus this one make 600, so the awakening lands on exactly
        // this tick.
        assertPrinted(play("tick 1"), "[actionbar] Your quirk awakens: ");
        assertTrue(Quirks.ALL.contains(power().getPower().orElseThrow()));
        assertTrue(block(2, 64, 0).isAir(), "the chamber dissolves");
    }

    @Test
    void xGeneChamberAwakensThePlayerSealedInIt() {
        play("place xgene_chamber 2 64 0", "useon 2 64 0");
        assertEquals(2.5, player().getX());
        // A single tick 600 runs past the 598 still left, so only the outcome is checked.
        assertPrinted(play("tick 600"), "[actionbar] Your X-gene awakens: ");
        assertTrue(XGenes.ALL.contains(power().getPower().orElseThrow()));
        assertTrue(block(2, 64, 0).isAir(), "the chamber breaks apart");
    }

    @Test
    void awakeningHoldsThePlayerOnThePad() {
        play("place quirk_chamber 2 64 0", "useon 2 64 0");
        play("/tp 6.5 64 6.5");
        play("tick 1");
        // One tick after being teleported away, the player is back at the pad centre 2.5, 0.5 and
        // slowed.
        assertEquals(2.5, player().getX());
        assertEquals(0.5, player().getZ());
        assertTrue(player().hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void geneticChamberRefusesWhatItCannotDo() {
        // Nobody in the bay: the one who seals it is told.
        play("place genetic_chamber 3 64 0", "useon 3 64 0", "put 0 super_soldier_serum", "key key.sneak down");
        // The sneak is still down, so this click is the seal attempt on an empty bay.
        assertPrinted(play("useon 3 64 0"), "[actionbar] The chamber is empty.");
        play("key key.sneak up");

        // A brew that is drunk is no vial for the chamber.
        assertPrinted(sealWith("heart_brew"), "[actionbar] Put a readable vial in the chamber first.");

        // A second primary power cannot be held: the serum stays in the chamber.
        GameHost.fresh();
        play("/galriria power add kryptonian");
        List<String> out = sealWith("super_soldier_serum");
        // The refusal comes before any fade packet.
        assertPrinted(out, "[actionbar] Your body cannot hold another power.");
        assertNotPrinted(out, "chamber_fade");
        play("tick 30");
        // After 30 ticks the existing power stays and the serum is still in the chamber.
        assertEquals(Power.KRYPTONIAN, power().getPower().orElseThrow());
        assertTrue(vial().is(GalririaItems.SUPER_SOLDIER_SERUM.get()));

        // A symbiote is not drawn into a blank vial.
        GameHost.fresh();
        play("/galriria power add symbiote");
        // basic_injection is the blank vial; drawing a symbiote into it is refused.
        assertPrinted(sealWith("basic_injection"), "[actionbar] A symbiote cannot be drawn into a syringe.");
    }

    @Test
    void blankVialDrawsThePowerAndAFilledOneGivesItBack() {
        play("/galriria power add kryptonian");
        sealWith("basic_injection");
        // A blank vial sealed with a power holder draws the power out of him.
        assertPrinted(play("tick 25"), "[actionbar] The chamber drew Kryptonian into the vial.");
        assertTrue(PowerManager.get(player()).isEmpty());
        InjectionContents drawn = vial().get(GalririaDataComponents.INJECTION_CONTENTS.get());
        // The drawn power is stored as an id string in the vial's INJECTION_CONTENTS component.
        assertEquals("kryptonian", drawn.powerId().orElseThrow());

        // After 25 more ticks, a second crouching click seals the chamber again with the filled
        // vial still inside.
        play("tick 25", "key key.sneak down", "useon 0 64 0", "key key.sneak up");
        assertPrinted(play("tick 25"), "[actionbar] The chamber gave you Kryptonian.");
        assertEquals(Power.KRYPTONIAN, power().getPower().orElseThrow());
        // Giving the power back removes the component, so the same vial is blank again.
        assertFalse(vial().has(GalririaDataComponents.INJECTION_CONTENTS.get()), "the vial is blank again");
    }

    @Test
    void nothingIsGivenToASubjectWhoLeftTheBay() {
        sealWith("super_soldier_serum");
        play("/tp 5.5 64 5.5");
        // The player left before the 25 ticks ran out, so no power is given and the serum stays in
        // slot 0.
        play("tick 30");
        assertTrue(PowerManager.get(player()).isEmpty());
        assertTrue(vial().is(GalririaItems.SUPER_SOLDIER_SERUM.get()));
    }
}
