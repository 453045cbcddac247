/*
 * Uses each usable item and checks its effect on the player's power, mob effects and held stack,
 * along with the printed action-bar, screen, sound and packet lines. A use with an item name acts
 * on that item, and a bare use acts on whatever is already held. Several steps therefore depend on
 * the stack the previous step left in hand. The last test grants a power first, then walks through
 * each item's refusal for an owner or for a player on dry land.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.item.InjectionContents;
import com.galriria.supesmod.power.Firestorm;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerCategory;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;
import com.galriria.supesmod.registry.GalririaMobEffects;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Job 35: what each usable item does when right-clicked, and the gates before a grant. */
class UsableItemsTest extends HostTest {

    private static ItemStack held() {
        return player().getMainHandItem();
    }

    @Test
    void injectionAndGrantItems() {
        // An empty syringe draws the user's blood, once.
        assertPrinted(play("use basic_injection"), "[actionbar] You draw a sample of your own blood.");
        // The drawn blood is stored as an injection-contents data component on the syringe in
        // hand.
        assertEquals(InjectionContents.ofBlood(), held().get(GalririaDataComponents.INJECTION_CONTENTS.get()));
        // A second use on the now-filled syringe is refused and changes nothing.
        assertPrinted(play("use"), "[actionbar] The injection already holds blood.");
        // A serum goes through the genetic chamber, not the hand.
        assertPrinted(play("use super_soldier_serum"), "[actionbar] Use a genetic chamber to fill this.");
        // The serum's use grants no power at all.
        assertTrue(PowerManager.get(player()).isEmpty());
        // A brew is drunk and leaves its bowl.
        play("use heart_brew");
        assertEquals(Power.HEART_HERB, power().getPower().orElseThrow());
        // The brew stack is replaced in hand by a bowl.
        assertTrue(held().is(Items.BOWL));
    }

    @Test
    void scannerAndCodexOpenTheirScreens() {
        // key.use on the held codex opens its screen, which is printed with the screen class and
        // its title.
        assertPrinted(play("put 0 hero_codex", "key key.use"), "[screen] CodexScreen Hero Codex");
        // Searched, the codex lists the Gamma section's Hulk and Red Hulk alone: a fourth row is nothing to turn to.
        play("click 50 34", "type hulk");
        // After the filter, the click at y 88 hits an empty row and plays no page-turn sound; the
        // click at y 76 hits a listed entry and does.
        assertNotPrinted(play("click 50 88"), "[sound] minecraft:book_page_turn");
        assertPrinted(play("click 50 76"), "[sound] minecraft:book_page_turn");
        // The scanner both sends the open-stability packet and shows the screen.
        List<String> out = play("use genetic_stability_scanner");
        assertPrinted(out, "[s2c] galriria:open_stability");
        assertPrinted(out, "[screen] StabilityScreen Genetic Stability");
    }

    @Test
    void cosmicBottleGivesTheOpenerACosmicPower() {
        assertPrinted(play("use bottle_of_cosmic_energy"), "[actionbar] The cosmic energy grants you ");
        // Only the category is asserted, which leaves open exactly which cosmic power is granted.
        assertEquals(PowerCategory.COSMIC_STORM, power().getPower().orElseThrow().category());
        assertTrue(held().is(Items.GLASS_BOTTLE));
        // Spent even when no one in reach can take it.
        Power had = power().getPower().orElseThrow();
        // The second bottle finds no taker, yet it is still emptied, and the power the player
        // already had is kept.
        assertPrinted(play("use bottle_of_cosmic_energy"), "[actionbar] No one nearby can take the cosmic energy.");
        assertEquals(had, power().getPower().orElseThrow());
        assertTrue(held().is(Items.GLASS_BOTTLE));
    }

    @Test
    void potionAndVialsChangeTheUser() {
        // Let go before it is drunk, the potion is kept.
        play("put 0 gamma_potion", "key key.use 3", "tick 40");
        assertFalse(player().hasEffect(GalririaMobEffects.GAMMA_INFUSED));
        // A full use drinks the potion, applies the effect and leaves a glass bottle.
        play("use gamma_potion");
        assertTrue(player().hasEffect(GalririaMobEffects.GAMMA_INFUSED));
        assertTrue(held().is(Items.GLASS_BOTTLE));

        play("use matrix_vial");
        assertEquals(Power.FIRE_STORM, power().getPower().orElseThrow());
        // As well as the power, Firestorm records that the player carries the matrix, and the vial
        // stack is used up, leaving an empty hand.
        assertTrue(Firestorm.carries(player()), "the vial implants the matrix");
        assertTrue(held().isEmpty());
    }

    @Test
    void grantsAreRefusedWhereThePowerCannotBeOwned() {
        // Kryptonian is granted first, so every item that follows meets a player who already owns
        // a power.
        play("/galriria power add kryptonian");
        // A second primary power: the drink is refused and kept.
        assertPrinted(play("use heart_brew"), "[actionbar] Your body cannot hold another power.");
        assertEquals(Power.KRYPTONIAN, power().getPower().orElseThrow());
        assertTrue(held().is(GalririaItems.HEART_BREW.get()));
        // A syringe does not draw the blood of someone who has a power.
        assertPrinted(play("use basic_injection"), "[actionbar] Use a genetic chamber to fill this.");
        // The refused syringe carries no contents component at all.
        assertFalse(held().has(GalririaDataComponents.INJECTION_CONTENTS.get()));
        // The emblem awakens no one who holds a power, nor anyone on dry land.
        assertPrinted(play("use atlantean_emblem"), "[actionbar] You already hold a power.");
        // With the power removed, the emblem's remaining gate is depth, and the player is standing
        // on land.
        play("/galriria power remove");
        assertPrinted(play("use atlantean_emblem"), "[actionbar] Only deep under the ocean can this be done.");
        // Neither refusal uses up the single emblem in hand.
        assertEquals(1, held().getCount());
    }
}
