/*
 * Crafts two special recipes through a crafting table's menu and checks both the result and what
 * stays in the grid. It then repeats each craft on its own output to show the recipe refuses it.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.registry.GalririaDataComponents;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/**
 * Job 38: the special crafting recipes, read from the mod's recipe files, crafted at the crafting
 * table (result in slot 0, the grid in 1-9, the hotbar's first slot at 37).
 */
class SpecialRecipesTest extends MachineHostTest {

    @Test
    void webWingsGoOnASpiderManChestplateInTheirColour() {
        // The dyed_color value 1193046 is 0x123456 in decimal, the same number read back from the
        // WEB_WINGS component below. shift 37 moves the wings from the hotbar into the grid beside
        // the chestplate.
        play("/give @s galriria:web_wings[dyed_color=1193046]", "place minecraft:crafting_table 2 64 0", "useon 2 64 0",
                "put 1 spider_man_chestplate", "shift 37");
        assertPrinted(play("take 0"), "[take] 1 galriria:spider_man_chestplate");
        ItemStack winged = player().getInventory().getItem(0);
        assertEquals(0x123456, winged.get(GalririaDataComponents.WEB_WINGS.get()));

        // A chestplate that already wears wings takes no second pair.
        play("shift 37", "put 2 web_wings");
        // Slot 0 is the result slot, so an empty one means the grid matched no recipe.
        assertTrue(slot(0).isEmpty());
    }

    @Test
    void shieldWashLeavesThePlainVibraniumShieldWithItsName() {
        play("/give @s galriria:captain_shield[custom_name='\"Sentinel\"']", "place minecraft:crafting_table 2 64 0",
                "useon 2 64 0", "put 1 minecraft:water_bucket", "shift 37");
        assertPrinted(play("take 0"), "[take] 1 galriria:vibranium_shield");
        assertEquals("Sentinel", player().getInventory().getItem(0).getHoverName().getString());
        // Grid slot 1 is where the water bucket was laid, and the emptied bucket is handed back
        // there.
        assertTrue(slot(1).is(Items.BUCKET), "the bucket comes back empty");

        // The plain shield has no paint to wash.
        play("put 1 minecraft:water_bucket", "shift 37");
        assertTrue(slot(0).isEmpty());
    }
}
