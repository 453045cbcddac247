/*
 * Checks machine menu slot rules by opening a machine, filling menu slots with "put" and
 * shift-clicking with "shift". It then reads the block entity's item handler and the player's
 * inventory. Menu indices follow the open menu, not the inventory. In the chamber's menu, slot 28
 * holds what ends in inventory slot 0; in the analyser's menu, slot 2 is inventory slot 9.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.entity.DnaAnalyserBlockEntity;
import com.galriria.supesmod.block.entity.GeneticChamberBlockEntity;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The machine menus' slot rules: shift-clicks both ways, slot limits, and what a broken machine spills. */
class MachineSlotsTest extends MachineHostTest {

    @Test
    void shiftClickMovesOutputsOutAndInputsIn() {
        play("place dna_analyser 2 64 0", "useon 2 64 0", "put 1 analysed_viltrumite_dna 3", "put 2 kryptonian_fossil 4");
        DnaAnalyserBlockEntity analyser = blockEntity(2, 64, 0);
        // The output goes to the inventory, the hotbar's last slot first.
        play("shift 1");
        assertTrue(analyser.getItems().getStackInSlot(1).isEmpty());
        // The output lands in inventory index 8, the last hotbar slot, with all 3 items.
        assertTrue(player().getInventory().getItem(8).is(GalririaItems.ANALYSED_VILTRUMITE_DNA.get()));
        assertEquals(3, player().getInventory().getItem(8).getCount());
        // A stack from the inventory goes into the first machine slot that takes it.
        play("shift 2");
        assertEquals(4, analyser.getItems().getStackInSlot(0).getCount());
        assertTrue(player().getInventory().getItem(9).isEmpty());
    }

    @Test
    void chamberTakesOneSampleAtATime() {
        // Five injections go into menu slot 28, which maps to hotbar slot 0.
        play("place genetic_chamber 2 64 0", "useon 2 64 0", "put 28 basic_injection 5", "shift 28");
        GeneticChamberBlockEntity chamber = blockEntity(2, 64, 0);
        // The sample slot accepts one, leaving the other 4 in the hotbar.
        assertEquals(1, chamber.getItems().getStackInSlot(0).getCount());
        assertEquals(4, player().getInventory().getItem(0).getCount());
    }

    @Test
    void aBrokenMachineSpillsItsSlotsButNotAPreview() {
        String g = "minecraft:gold_ingot";
        String r = "minecraft:redstone";
        // One item in each of the nine grid slots, so nine drops are expected when the block
        // breaks.
        play("place stark_workbench 2 64 0", "useon 2 64 0", "put 0 " + g, "put 1 " + r, "put 2 " + g, "put 3 " + r,
                "put 4 minecraft:diamond", "put 5 " + r, "put 6 " + g, "put 7 " + r, "put 8 " + g);
        BlockPos pos = new BlockPos(2, 64, 0);
        play("break 2 64 0");
        // Collects item entities within one block of the broken position.
        List<ItemStack> spilled = player().level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1))
                .stream().map(ItemEntity::getItem).toList();
        assertEquals(9, spilled.size());
        // Nine drops exactly and no JARVIS chip among them, so only the grid's own stacks spill.
        assertTrue(spilled.stream().noneMatch(s -> s.is(GalririaItems.JARVIS_CHIP.get())));
    }
}
