/*
 * Builds items at the Stark workbench by laying a 3×3 grid through its menu and reading the block
 * entity's item handler. Slots 0 to 8 are the grid in row order and slot 9 shows the result.
 * Taking the result must use up one item from each filled cell, a recipe may leave a listed item
 * in place, and the result slot accepts nothing put into it.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.entity.StarkWorkbenchBlockEntity;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

/** Job 32: the Stark workbench builds what its grid shows, and its result slot's rules. */
class StarkWorkbenchTest extends MachineHostTest {

    /** Opens a bench at 2 64 0 and lays the nine items (null for an empty cell) in its grid. */
    private static List<String> lay(String... grid) {
        // The bench is placed and opened first, so each following put addresses a slot of its
        // menu.
        List<String> verbs = new ArrayList<>(List.of("place stark_workbench 2 64 0", "useon 2 64 0"));
        for (int i = 0; i < grid.length; i++) {
            // Null cells are skipped but keep their index, so argument i always fills grid cell i.
            if (grid[i] != null) verbs.add("put " + i + " " + grid[i]);
        }
        return play(verbs.toArray(String[]::new));
    }

    private static ItemStackHandler bench() {
        // Cast with Class.cast, so a block entity of another type at 2 64 0 fails with a
        // ClassCastException.
        return StarkWorkbenchBlockEntity.class.cast(blockEntity(2, 64, 0)).getItems();
    }

    @Test
    void workbenchBuildsTheMarkFiveCase() {
        String b = "minecraft:redstone_block";
        String j = "minecraft:iron_block";
        String d = "minecraft:diamond";
        // The rows read redstone block, iron block, redstone block; then diamond, arc reactor,
        // diamond; then the first row again.
        List<String> out = lay(b, j, b, d, "arc_reactor", d, b, j, b);
        assertPrinted(out, "[screen] StarkWorkbenchScreen Stark Workbench");
        assertPrinted(play("take 9"), "[take] 1 galriria:mark_5_case");
        for (int i = 0; i < 10; i++) assertTrue(bench().getStackInSlot(i).isEmpty(), "slot " + i + " used up");
    }

    @Test
    void resultSlotRules() {
        String g = "minecraft:gold_ingot";
        String r = "minecraft:redstone";
        // The last cell holds two gold ingots, so one remains after a craft and shows how many are
        // used.
        lay(g, r, g, r, "minecraft:diamond", r, g, r, g + " 2");
        assertTrue(bench().getStackInSlot(9).is(GalririaItems.JARVIS_CHIP.get()));
        // A grid that no longer matches shows nothing, and nothing goes into the result slot.
        play("take 4");
        assertTrue(bench().getStackInSlot(9).isEmpty());
        assertPrinted(play("put 9 minecraft:diamond"), "[error] slot 9 does not take minecraft:diamond");
        play("put 4 minecraft:diamond");

        // A shift-click takes the result into the inventory and uses up one of each piece.
        play("shift 9");
        assertTrue(player().getInventory().items.stream().anyMatch(s -> s.is(GalririaItems.JARVIS_CHIP.get())));
        assertTrue(bench().getStackInSlot(0).isEmpty());
        // Slot 8 falls from 2 to 1, so one was used. Slot 0's single gold is gone, so the grid no
        // longer matches and the result slot stays empty.
        assertEquals(1, bench().getStackInSlot(8).getCount());
        assertTrue(bench().getStackInSlot(9).isEmpty());
    }

    @Test
    void ultronChipKeepsTheJarvisChip() {
        String o = "minecraft:obsidian";
        lay(o, "minecraft:wither_skeleton_skull", o, o, "jarvis_chip", o, o, o, o);
        assertPrinted(play("take 9"), "[take] 1 galriria:ultron_chip");
        // The Jarvis chip in the centre cell is kept while the obsidian around it is used up.
        assertTrue(bench().getStackInSlot(4).is(GalririaItems.JARVIS_CHIP.get()));
        assertTrue(bench().getStackInSlot(0).isEmpty());
    }
}
