/*
 * Exercises the emotional spectrum end to end. Debug commands set a colour's strength or offer a
 * ring, screen buttons answer the offer, and the player's attachments, Curios ring slots, effects
 * and power record the outcome. A pending offer lives in the RING_OFFER attachment as a colour
 * name and is emptied once answered; a second offer made meanwhile waits behind it. The last tests
 * show which gameplay events feed which colour.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.SpectrumManager;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

/** Job 13: the emotional spectrum, lantern rings offered and bound, and the constructs a ring makes. */
class SpectrumRingTest extends HostTest {

    @Test
    void aRingOfferedAndAcceptedIsBoundAndItsOathFollows() {
        assertPrinted(play("/galriria debug spectrum set hope 80", "/galriria debug spectrum get"), "hope 80%");
        // The inventory carries the spectrum meter's button, beside the codex's.
        List<String> out = play("key key.inventory", "click 280 105");
        assertPrinted(out, "[screen] InventoryScreen");
        assertPrinted(out, "[screen] SpectrumScreen");

        assertPrinted(play("/galriria debug spectrum ring hope"), "[screen] RingOfferScreen");
        // The open offer is held as the colour's name, and the blindness keeps the player still
        // until it is answered.
        assertEquals("hope", player().getData(GalririaAttachments.RING_OFFER.get()));
        assertTrue(player().hasEffect(MobEffects.BLINDNESS), "held still while the offer is open");

        out = play("button Accept", "tick 40");
        assertPrinted(out, "[chat] The Hope ring chooses you.");
        assertPrinted(out, "[chat] When all is lost, I remain.");
        assertEquals("hope", ring("power_ring"));
        assertEquals("", player().getData(GalririaAttachments.RING_OFFER.get()));
        assertFalse(player().hasEffect(MobEffects.BLINDNESS));
        assertEquals(Power.LANTERN, power().getPower().orElseThrow());
        assertEquals("hope", power().getVariant().orElseThrow());
    }

    @Test
    void theConstructKeyOpensTheWheelAndASlotMakesItsConstruct() {
        // Two ticks let the accepted Will ring bind before its energy is read as the baseline.
        play("/galriria debug spectrum ring will", "button Accept", "tick 2");
        float energy = power().getLanternEnergy(true);
        assertPrinted(play("key key.galriria.ability_2"), "[screen] LanternConstructScreen");
        // With the wheel open, the first hotbar key picks its first slot, whose construct is the
        // lantern sword looked for in the inventory.
        play("key key.hotbar.1");
        assertTrue(player().getInventory().items.stream().anyMatch(s -> s.is(GalririaItems.LANTERN_SWORD.get())));
        assertTrue(power().getLanternEnergy(true) < energy, "a construct costs the ring's energy");
    }

    @Test
    void rageIsBoundWithoutAsking() {
        // Rage skips the offer screen entirely and is bound by the same command.
        assertNotPrinted(play("/galriria debug spectrum ring rage"), "[screen] RingOfferScreen");
        assertEquals("rage", ring("power_ring"));
    }

    @Test
    void anOfferDeclinedOrLeftUnansweredLeavesNoRingAndASecondOfferWaitsItsTurn() {
        play("/galriria debug spectrum ring hope", "/galriria debug spectrum ring fear");
        // The fear offer made while hope is pending does not replace it.
        assertEquals("hope", player().getData(GalririaAttachments.RING_OFFER.get()));
        assertPrinted(play("button Decline", "tick"), "[chat] You decline the ring.");
        assertTrue(CuriosCompat.inSlot(player(), "power_ring").isEmpty());

        // A fresh offer still stands after 399 ticks. The next tick, the 400th, declines it as if
        // Decline had been pressed and lifts the blindness.
        play("/galriria debug spectrum ring fear", "tick 399");
        assertEquals("fear", player().getData(GalririaAttachments.RING_OFFER.get()));
        assertPrinted(play("tick"), "[chat] You decline the ring.");
        assertTrue(CuriosCompat.inSlot(player(), "power_ring").isEmpty());
        assertFalse(player().hasEffect(MobEffects.BLINDNESS));
    }

    @Test
    void twoEmotionsTiedForDaysBondBothRingsUntilOneFalters() {
        // Both emotions at 90 for 200 ticks make a tie. /time set 72000 then moves the clock three
        // Minecraft days of 24000 ticks each, so the next 200 ticks treat the tie as lasting and
        // send the pair offer.
        play("/galriria debug spectrum set hope 90", "/galriria debug spectrum set will 90", "tick 200");
        play("/time set 72000");
        assertPrinted(play("tick 200"), "[s2c] galriria:ring_pair");
        assertPrinted(play("button Take both", "tick"), "[chat] Bonded: Hope and Will.");
        assertEquals("hope", ring("power_ring"));
        // With both taken, the first colour goes to the power_ring slot and the second to
        // power_ring_left.
        assertEquals("will", ring("power_ring_left"));

        play("tick 200");
        assertEquals("will", ring("power_ring_left"), "the bond holds while both stay strong");
        // Dropping Will to 50 against Hope's 90 ends the tie, and only the weaker ring leaves.
        assertPrinted(play("/galriria debug spectrum set will 50", "tick 200"),
                "[chat] The Will ring is outshone and leaves you.");
        assertEquals("hope", ring("power_ring"));
        assertTrue(CuriosCompat.inSlot(player(), "power_ring_left").isEmpty());
    }

    @Test
    void tamingBreedingAndTradingEachRaiseLove() {
        play("/galriria debug spectrum set love 0", "spawn minecraft:wolf 3 64 0", "put 0 minecraft:bone 64");
        // Taming with a bone is a random roll, so up to 40 tries are made, stopping as soon as
        // love rises above zero.
        for (int i = 0; i < 40 && love() == 0f; i++) play("useon minecraft:wolf");
        assertTrue(love() > 0f, "the tamed wolf");

        // Each of the two cows is fed one wheat so they breed, and 60 ticks give the calf time to
        // spawn.
        play("/galriria debug spectrum set love 0", "spawn minecraft:cow 4 64 0", "put 0 minecraft:wheat 2",
                "useon minecraft:cow", "spawn minecraft:cow 2 64 0", "useon minecraft:cow");
        assertPrinted(play("tick 60"), "[spawn] minecraft:cow");
        assertTrue(love() > 0f, "the calf");

        play("/galriria debug spectrum set love 0", "spawn minecraft:villager 0 64 3");
        assertPrinted(play("useon minecraft:villager"), "[screen] MerchantScreen");
        // Twenty wheat in the first payment slot buy an emerald, taken from slot 2, the merchant
        // menu's result slot.
        assertPrinted(play("put 0 minecraft:wheat 20", "take 2"), "[take] 1 minecraft:emerald");
        assertTrue(love() > 0f, "the trade");
    }

    @Test
    void aWonRaidsHeroOfTheVillageRaisesHopeByItsLevel() {
        // Amplifier 2 is level III of the effect, and the expected 9% is three times that level.
        play("/galriria debug spectrum set hope 0", "/effect give Dev minecraft:hero_of_the_village 60 2");
        assertPrinted(play("/galriria debug spectrum get"), "hope 9%");
    }

    @Test
    void aLongFallRaisesFearUnlessItKills() {
        // A drop from y 77 onto the ground at 64 is the 13-block fall, and 40 ticks let it land.
        play("/galriria debug spectrum set fear 0", "/tp @s 0 77 0", "tick 40");
        assertTrue(SpectrumManager.of(player()).get(LanternColor.FEAR) > 0f, "a 13-block fall survived");
        // No latent X-Gene (a one-in-twenty birth roll), which the lethal landing would wake instead.
        player().setData(GalririaAttachments.XGENE_PENDING.get(), "");
        // A drop from y 120 is 56 blocks, enough to kill, and 80 ticks cover both the fall and the
        // death.
        play("/galriria debug spectrum set fear 0", "/tp @s 0 120 0", "tick 80");
        assertEquals(0f, SpectrumManager.of(player()).get(LanternColor.FEAR), "a fatal fall is not credited");
    }

    @Test
    void thePilotRemainsHandOutTheirOneRingAcrossARestart() {
        // The same remains are used before and after the restart. Only one ring reaching the
        // inventory shows that the handed-out state survives the reload.
        play("place pilot_remains 2 64 0", "useon 2 64 0", "restart", "useon 2 64 0");
        assertEquals(1, player().getInventory().items.stream().filter(s -> s.is(GalririaItems.LANTERN_RING.get())).count());
    }

    /**
     * Reads the love colour's current strength, the value each interaction in the love test must
     * lift from zero.
     */
    private static float love() {
        return SpectrumManager.of(player()).get(LanternColor.LOVE);
    }

    /** The colour of the lantern ring in that Curios slot, or null. */
    private static String ring(String slot) {
        return LanternRingItem.colorOf(CuriosCompat.inSlot(player(), slot));
    }
}
