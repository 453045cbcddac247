/*
 * Covers screens that the server asks the client to open with an s2c payload, and the c2s answer
 * each screen sends back. The answer goes out when a button, a number key, a pointer release or a
 * use closes the screen. Each test checks both packets in the output and then the result on the
 * server: a power traded away, a wheel choice applied, a transfer choice stored or cleared, a menu
 * opened through the visor, or an ingot reshaped. The entry chosen is named by a button label, a
 * hotbar key or a pointer position on a ring.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Job 41: a screen the server opens with its payload, and the answer its buttons send back. */
class ServerScreensTest extends HostTest {

    @Test
    void theSoulBargainTakesThePowerChosenOnItsScreen() {
        List<String> out = play("/galriria power add kryptonian", "place soul_altar 2 64 0", "useon 2 64 0");
        assertPrinted(out, "[s2c] galriria:open_soul_bargain");
        assertPrinted(out, "[screen] SoulBargainScreen");

        out = play("button Kryptonian", "button Confirm");
        assertPrinted(out, "[c2s] galriria:soul_pay");
        assertPrinted(out, "[chat] You gave up Kryptonian for the stone.");
        // Confirming pays the chosen power, so the owned list empties and the stone ends up in the
        // main hand.
        assertTrue(power().ownedPowerIds().isEmpty());
        assertTrue(player().getMainHandItem().is(GalririaItems.SOUL_STONE.get()));
    }

    @Test
    void theGammaWheelAnswersWithTheNumberKeyPressedOnIt() {
        List<String> out = play("/galriria power add thor", "key key.galriria.ability_4");
        assertPrinted(out, "[s2c] galriria:open_gamma_wheel");
        assertPrinted(out, "[screen] GammaWheelScreen God of Thunder");
        out = play("key key.hotbar.1");
        // The number key pressed is sent back as the answer, and the server's response shows on
        // the action bar.
        assertPrinted(out, "[c2s] galriria:gamma_wheel");
        assertPrinted(out, "[actionbar] You awaken.");
    }

    @Test
    void theTransferPickerAnswersWithThePickOrWithNone() {
        // The first ability key is held down, and after 20 ticks the server opens the menu and
        // marks it as open.
        play("/galriria power add transference", "key key.galriria.ability_1 down");
        List<String> out = play("tick 20");
        assertPrinted(out, "[s2c] galriria:open_transfer_menu");
        assertPrinted(out, "[screen] TransferMenuScreen");
        assertTrue(power().isTransferMenuOpen());

        out = play("button Transference");
        assertPrinted(out, "[c2s] galriria:transfer_select");
        // Picking the Transference button stores the id transference and marks the menu closed.
        assertEquals("transference", power().getTransferChoice());
        assertFalse(power().isTransferMenuOpen());

        // Opened again and left without a pick: the empty answer clears the last one.
        play("key key.galriria.ability_1 up", "key key.galriria.ability_1 down", "tick 20");
        assertTrue(power().isTransferMenuOpen());
        // A use closes the screen without a pick but still sends transfer_select.
        assertPrinted(play("use"), "[c2s] galriria:transfer_select");
        assertEquals("", power().getTransferChoice());
        assertFalse(power().isTransferMenuOpen());
    }

    @Test
    void holdingCyclopsFirstKeyWithTheVisorOpensTheOpticRing() {
        // Slot 39 is the head armour slot, so the visor is worn.
        play("/galriria power add cyclops", "put 39 visor");
        // A 30-tick hold with the visor on makes the client ask for the optic menu instead of
        // using the ability.
        List<String> out = play("key key.galriria.ability_1 30");
        assertPrinted(out, "[c2s] galriria:request_optic_menu");
        assertPrinted(out, "[screen] CyclopsOutputScreen Optic Output");
    }

    @Test
    void theMetalShapeChosenOnItsRingIsNamedWhenMade() {
        // Two iron ingots go in slot 0, the selected hotbar slot, and holding the third ability
        // key for 20 ticks opens the ring.
        play("/galriria power add magneto", "put 0 minecraft:iron_ingot 2", "key key.galriria.ability_3 down");
        assertPrinted(play("tick 20"), "[screen] MetalShapeScreen");
        // Ten iron forms round the ring from the top, clockwise: the chestplate is the eighth.
        List<String> out = play("point 137 145", "key key.galriria.ability_3 up");
        assertPrinted(out, "[actionbar] Reshaped into item.minecraft.iron_chestplate.");
        // One of the two ingots is used for the chestplate, which leaves one in hand.
        assertEquals(1, player().getMainHandItem().getCount());
        assertTrue(player().getInventory().items.stream().anyMatch(s -> s.is(Items.IRON_CHESTPLATE)));
    }
}
