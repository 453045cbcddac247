/*
 * Places coal generators and chargers, feeds their slots by command and reads their block entities
 * after a set number of ticks. Energy comes at 24 FE per tick, starting on the tick after the fuel
 * lights. The FE made is always found in the generator, the charger or the item being charged.
 * Other tests cover fuel that leaves its container behind, a full buffer that leaves the fuel
 * alone, and items that do not burn.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.CoalGeneratorBlock;
import com.galriria.supesmod.block.entity.ChargerBlockEntity;
import com.galriria.supesmod.block.entity.CoalGeneratorBlockEntity;
import com.galriria.supesmod.item.ArcReactorItem;

import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Jobs 23 and 24: the coal generator burns fuel into FE and pushes it on; the charger fills an item. */
class GeneratorAndChargerTest extends MachineHostTest {

    @Test
    void coalGeneratorBurnsFuelAndStoresEnergy() {
        List<String> out = play("place coal_generator 2 64 0", "useon 2 64 0", "put 0 minecraft:coal_block 2", "tick 10");
        assertPrinted(out, "[screen] CoalGeneratorScreen Coal Generator");
        CoalGeneratorBlockEntity generator = blockEntity(2, 64, 0);
        // Two coal blocks were put in: one was taken up and is burning, and one is still in the
        // slot.
        assertEquals(1, generator.getItems().getStackInSlot(0).getCount(), "one block is burning, one waits");
        // Lit on the first of 10 ticks, it produces on the other 9, so 9 * 24 = 216 FE.
        assertEquals(9 * 24, generator.getEnergy().getEnergyStored(), "24 FE each tick after the one it lit on");
        assertTrue(block(2, 64, 0).getValue(CoalGeneratorBlock.LIT));
    }

    @Test
    void chargerChargesAnItemFromTheGeneratorBesideIt() {
        List<String> out = play("place coal_generator 2 64 0", "place charger 3 64 0", "useon 2 64 0",
                "put 0 minecraft:coal_block", "tick 40", "useon 3 64 0", "put 0 arc_reactor", "tick 5");
        assertPrinted(out, "[screen] ChargerScreen Charger");
        ChargerBlockEntity charger = blockEntity(3, 64, 0);
        int charged = ArcReactorItem.energy(charger.getItems().getStackInSlot(0)).getEnergyStored();
        assertTrue(charged > 0, "the reactor took charge");
        CoalGeneratorBlockEntity generator = blockEntity(2, 64, 0);
        // The three stores add up to exactly 46 ticks of output at 24 FE, so moving energy between
        // them neither loses it nor makes any.
        assertEquals(46 * 24, generator.getEnergy().getEnergyStored() + charger.getEnergy().getEnergyStored() + charged,
                "every FE made is in the generator, the charger or the reactor");
        // The charged reactor can still be taken back out of slot 0.
        assertPrinted(play("take 0"), "[take] 1 galriria:arc_reactor");
    }

    @Test
    void fuelRules() {
        // A lava bucket burns and leaves its bucket in the slot.
        play("place coal_generator 2 64 0", "useon 2 64 0", "put 0 minecraft:lava_bucket", "tick 1");
        CoalGeneratorBlockEntity generator = blockEntity(2, 64, 0);
        // After one tick the empty bucket has replaced the lava bucket, and the fuel is burning.
        assertTrue(generator.getItems().getStackInSlot(0).is(Items.BUCKET));
        assertTrue(generator.burning());

        // A full generator keeps its fuel and stays cold.
        play("place coal_generator 4 64 0", "useon 4 64 0");
        CoalGeneratorBlockEntity full = blockEntity(4, 64, 0);
        // Each call offers 512 FE and commits it, since simulate is false. The loop runs until
        // nothing is accepted, which fills the buffer whatever its capacity.
        while (full.getEnergy().receiveEnergy(512, false) > 0) {
            // fills the buffer
        }
        play("put 0 minecraft:oak_log", "tick 3");
        // The log was neither taken up nor burned while the buffer was full.
        assertEquals(1, full.getItems().getStackInSlot(0).getCount());
        assertFalse(block(4, 64, 0).getValue(CoalGeneratorBlock.LIT));

        // Something that does not burn stays where it is.
        play("place coal_generator 6 64 0", "useon 6 64 0", "put 0 minecraft:diamond", "tick 3");
        CoalGeneratorBlockEntity cold = blockEntity(6, 64, 0);
        assertTrue(cold.getItems().getStackInSlot(0).is(Items.DIAMOND));
        // The diamond never lights, so no FE is made.
        assertEquals(0, cold.getEnergy().getEnergyStored());
    }

    @Test
    void chargerPassesOverAnItemWithoutEnergy() {
        play("place coal_generator 2 64 0", "place charger 3 64 0", "useon 2 64 0", "put 0 minecraft:coal_block",
                "tick 10", "useon 3 64 0", "put 0 minecraft:diamond", "tick 5");
        ChargerBlockEntity charger = blockEntity(3, 64, 0);
        CoalGeneratorBlockEntity generator = blockEntity(2, 64, 0);
        assertEquals(16 * 24, generator.getEnergy().getEnergyStored() + charger.getEnergy().getEnergyStored());
        // The charger's own store is above zero, so the generator pushes to it even when the item
        // in the charger takes no energy.
        assertTrue(charger.getEnergy().getEnergyStored() > 0, "the generator pushed its FE into the charger");
        // The diamond stays in the charger's slot instead of being moved or used up.
        assertTrue(charger.getItems().getStackInSlot(0).is(Items.DIAMOND));
    }
}
