/*
 * Drives three suit machines through their screens with fixed click coordinates and checks the
 * player's armour, the inventory and the block entities' state. The cradle charges its materials
 * when Craft is pressed, prints for 600 ticks and hands the suit out on the next use. The tailor
 * stamps a SUIT_ALT cut on every piece of a whole carried suit. On a sneaking use, the stand's
 * slots swap with the player's worn armour. carry fills inventory slots in order, so later checks
 * index them by position.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.entity.SuitCradleBlockEntity;
import com.galriria.supesmod.block.entity.SuitStandBlockEntity;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Job 33: the suit cradle prints a suit, the tailor re-cuts a carried one, the stand wears and swaps one. */
class SuitMachinesTest extends MachineHostTest {

    /** The cradle's prints, five a row from (211, 34), and its craft button, at 427 × 240. */
    private static final String PRINT_0 = "click 219 42";
    /**
     * Cells are 17 pixels apart, so the second print sits at 236 and the third, clicked directly
     * in the first test, at 253.
     */
    private static final String PRINT_1 = "click 236 42";
    private static final String CRAFT = "click 225 125";
    /** The tailor's Superman case (third of the heroes from (211, 34)), its first two cuts from (211, 80), and its cut button. */
    private static final String SUPERMAN = "click 253 42";
    /**
     * The cuts use the same 17-pixel spacing on the row below, at y 88.
     */
    private static final String CUT_0 = "click 219 88";
    private static final String CUT_1 = "click 236 88";
    private static final String TAILOR = "click 225 123";

    /** Puts the items into the player's inventory, from slot 0 on (with no menu open). */
    private static void carry(String... items) {
        // Item i goes to inventory slot i, so tests can find each carried stack by its place in
        // the arguments.
        for (int i = 0; i < items.length; i++) play("put " + i + " " + items[i]);
    }

    private static ItemStack carried(Item item) {
        // Only the main inventory is searched, not worn armour. EMPTY stands for none carried, so
        // callers test isEmpty.
        return player().getInventory().items.stream().filter(s -> s.is(item)).findFirst().orElse(ItemStack.EMPTY);
    }

    @Test
    void cradlePrintsTheChosenSuit() {
        carry("minecraft:netherite_chestplate", "minecraft:netherite_leggings", "minecraft:netherite_boots",
                "minecraft:blue_wool 6", "minecraft:red_wool 5", "minecraft:yellow_wool");
        assertPrinted(play("place suit_cradle 2 64 0", "useon 2 64 0"), "[screen] SuitCradleScreen Suit Cradle");
        // The third print, Superman's, one cell to the right of the second.
        play("click 253 42", CRAFT);
        // An empty inventory means every carried stack, the netherite pieces and all the wool, was
        // used by the print.
        assertTrue(player().getInventory().isEmpty(), "the materials are charged");
        // 600 ticks is the print time, and the next use on the cradle collects the finished suit.
        play("tick 600");
        assertPrinted(play("useon 2 64 0"), "[actionbar] Collected Superman.");
        // A print without a helmet is worn piece by piece in each piece's own slot.
        assertTrue(player().getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertTrue(player().getItemBySlot(EquipmentSlot.CHEST).is(GalririaItems.SUPERMAN_CHESTPLATE.get()));
        assertTrue(player().getItemBySlot(EquipmentSlot.LEGS).is(GalririaItems.SUPERMAN_LEGGINGS.get()));
        assertTrue(player().getItemBySlot(EquipmentSlot.FEET).is(GalririaItems.SUPERMAN_BOOTS.get()));
    }

    @Test
    void cradleRules() {
        // The materials of the second print only: the first is refused and nothing is charged.
        carry("minecraft:iron_helmet", "minecraft:iron_chestplate", "minecraft:iron_leggings", "minecraft:iron_boots",
                "minecraft:red_wool 6", "minecraft:blue_wool 3", "minecraft:black_wool", "minecraft:string 4");
        // Craft with the default first print selected fails for lack of that print's materials.
        play("place suit_cradle 2 64 0", "useon 2 64 0", CRAFT);
        SuitCradleBlockEntity cradle = blockEntity(2, 64, 0);
        assertEquals(SuitCradleBlockEntity.IDLE, cradle.state());
        // Slot 4 still holds all six red wool, so nothing was charged.
        assertEquals(6, player().getInventory().getItem(4).getCount());
        // The choice changes while idle, not while printing; the other half opens the same cradle.
        play(PRINT_1, "useon 2 64 -1", CRAFT);
        assertEquals(SuitCradleBlockEntity.PRINTING, cradle.state());
        // Picking another print while printing is ignored, so the selection stays at index 1.
        play(PRINT_0);
        assertEquals(1, cradle.selected());
        // Someone already wearing armour gets the suit in the inventory.
        play("use minecraft:iron_helmet", "tick 600", "useon 2 64 0");
        assertTrue(player().getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        assertFalse(carried(GalririaItems.SPIDER_MAN_HELMET.get()).isEmpty());
    }

    @Test
    void tailorRecutsTheCarriedSuit() {
        // Slots 0 to 3 hold the whole four-piece suit the tailor can cut.
        carry("captain_america_helmet", "captain_america_chestplate", "captain_america_leggings", "captain_america_boots");
        assertPrinted(play("place suit_tailor 2 64 0", "useon 2 64 0"), "[screen] SuitTailorScreen Suit Tailor");
        // The hero's first cut heads the shelf under the hero cases; the cut button is below it.
        assertPrinted(play(CUT_0, TAILOR), "[actionbar] Cut Captain America (2012).");
        for (int i = 0; i < 4; i++) {
            // Each of the four pieces carries the cut's id in SUIT_ALT.
            assertEquals("captain_america_2012", player().getInventory().getItem(i).get(GalririaDataComponents.SUIT_ALT.get()));
        }
    }

    @Test
    void tailorRules() {
        // Without the whole suit nothing is cut.
        carry("captain_america_chestplate", "captain_america_leggings", "superman_chestplate", "superman_leggings",
                "superman_boots");
        play("place suit_tailor 2 64 0", "useon 2 64 0");
        assertNotPrinted(play(CUT_0, TAILOR), "[actionbar] Cut");
        assertFalse(player().getInventory().getItem(0).has(GalririaDataComponents.SUIT_ALT.get()));

        // A helmetless suit gains a helmet with a cut that has one, and loses it with one that has none.
        play(SUPERMAN, CUT_1, TAILOR);
        ItemStack helmet = carried(GalririaItems.SUPERMAN_HELMET.get());
        assertEquals("superman_cyborg", helmet.get(GalririaDataComponents.SUIT_ALT.get()));
        // His first cut, superman_bizarro, has no helmet, so the added helmet is taken away. Slot
        // 4 holds his boots, now tagged with the new cut.
        play(CUT_0, TAILOR);
        assertTrue(carried(GalririaItems.SUPERMAN_HELMET.get()).isEmpty());
        assertEquals("superman_bizarro", player().getInventory().getItem(4).get(GalririaDataComponents.SUIT_ALT.get()));
    }

    @Test
    void standWearsASuitAndSwapsIt() {
        // Inventory slot 38 is the chest armour slot, so the player starts out wearing a diamond
        // chestplate.
        play("put 38 minecraft:diamond_chestplate");
        // Using the block above the stand's base at 2 64 0 opens the same menu. Stand slots 0 and
        // 3 take the helmet and boots, and then sneak is held for the swap.
        List<String> out = play("place suit_stand 2 64 0", "useon 2 65 0", "put 0 minecraft:iron_helmet",
                "put 3 minecraft:iron_boots", "key key.sneak down");
        assertPrinted(out, "[screen] SuitStandScreen Suit Stand");
        // Worn and stand pieces trade places slot for slot. The player's empty head and feet take
        // the stand's pieces, and the stand's empty chest slot takes the chestplate.
        assertPrinted(play("useon 2 64 0"), "[actionbar] Suit swapped with the stand.");
        assertTrue(player().getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        assertTrue(player().getItemBySlot(EquipmentSlot.FEET).is(Items.IRON_BOOTS));
        assertTrue(player().getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        SuitStandBlockEntity stand = blockEntity(2, 64, 0);
        assertTrue(stand.get(1).is(Items.DIAMOND_CHESTPLATE));
        assertTrue(stand.get(0).isEmpty());
    }

    @Test
    void standSlotRules() {
        play("place suit_stand 2 64 0", "useon 2 64 0");
        // Each armour slot takes only its own piece, a trinket slot only a trinket, a hand slot no lantern construct.
        assertPrinted(play("put 0 minecraft:iron_boots"), "[error] slot 0 does not take");
        assertPrinted(play("put 4 minecraft:diamond"), "[error] slot 4 does not take");
        assertPrinted(play("put 6 lantern_sword"), "[error] slot 6 does not take");
        // A lantern ring keeps armour off and refuses the swap.
        play("put 4 lantern_ring");
        // With the ring on the stand, the boots slot refuses even its own piece.
        assertPrinted(play("put 3 minecraft:iron_boots"), "[error] slot 3 does not take");
        play("use minecraft:iron_helmet", "key key.sneak down");
        assertPrinted(play("useon 2 64 0"), "[actionbar] A lantern ring sits on the stand; armour cannot be swapped.");
        assertTrue(player().getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        // A shift-click finds the slot a piece belongs in; armour then keeps a lantern ring off.
        play("key key.sneak up", "useon 2 64 0", "take 4", "put 36 minecraft:iron_boots", "shift 36");
        SuitStandBlockEntity stand = blockEntity(2, 64, 0);
        assertTrue(stand.get(3).is(Items.IRON_BOOTS));
        assertPrinted(play("put 4 lantern_ring"), "[error] slot 4 does not take");
    }

    @Test
    void theStandsMenuClosesWhenThePlayerWalksAwayOrTheStandIsReplaced() {
        // Teleporting 12 blocks away and ticking once must close both the screen and the menu.
        play("place suit_stand 2 64 0", "useon 2 64 0", "/tp 12 64 0", "tick");
        assertPrinted(play("status"), "[status] screen none, menu none");
        // Back in reach, the menu is reopened and the stand replaced by stone, which must also
        // close it.
        play("/tp 0 64 0", "useon 2 64 0", "place minecraft:stone 2 64 0", "tick");
        assertPrinted(play("status"), "[status] screen none, menu none");
    }
}
